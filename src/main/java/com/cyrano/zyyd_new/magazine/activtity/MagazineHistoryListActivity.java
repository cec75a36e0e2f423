/*
 * Shows one magazine's past issues grouped by year, in a pull-to-refresh list backed by
 * MagazineHistoryListAdapter. initView reads the "magazinelistinfo" extra and attaches the
 * adapter, and loadData then fetches from the network only while that adapter is empty. The
 * response callback fills the adapter and sets isSuccess_history, which gates tryToShowNormalView,
 * while a failed request or unparsable body shows the error view. onNewIntent re-reads the extra,
 * empties the adapter and loads again, so a new magazine replaces the old one's years.
 */
package com.cyrano.zyyd_new.magazine.activtity;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.cyrano.read1.R;
import com.cyrano.zyyd_new.common.BaseActivity;
import com.cyrano.zyyd_new.info.MagazineListInfo;
import com.cyrano.zyyd_new.info.params.ParamsFactory;
import com.cyrano.zyyd_new.magazine.adapter.MagazineHistoryListAdapter;
import com.cyrano.zyyd_new.magazine.info.HistoryListItemInfo;
import com.cyrano.zyyd_new.utils.HttpClient;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MagazineHistoryListActivity extends BaseActivity {
	protected static final String TAG = "MagazineHistoryListActivity";
	private MagazineListInfo info;
	private PullToRefreshListView mListView;
	private MagazineHistoryListAdapter mAdapter;
	private static final String PAGE_LIMIT_COUNT = "1000";
	/**
	 * Gates tryToShowNormalView: set true after a parsed response or when rows already exist,
	 * false on HTTP failure; a parse error leaves it unchanged.
	 */
	private boolean isSuccess_history;
	@Override
	protected int getContentViewId() {
		return R.layout.activity_magazine_history_list;
	}

	@Override
	protected void initView() {
		getValueFromIntent(getIntent());
		mListView = (PullToRefreshListView) findViewById(R.id.listview);
		mAdapter = new MagazineHistoryListAdapter(this);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Stores the magazine info that getDataFromNet later reads for its id; the title changes only
	 * when the name is non-empty, otherwise the previous title stays.
	 */
	protected void getValueFromIntent(Intent intent) {
		if (null != intent) {
			info = (MagazineListInfo) intent.getSerializableExtra("magazinelistinfo");
			String magazine_name = info.getMagazine_name();
			System.out.println("magazine_list_info"+magazine_name);
			if (!TextUtils.isEmpty(magazine_name)) {
				setTitle(info.getMagazine_name());
			}
		}
	}

	@Override
	protected void initEvent() {

	}

	/**
	 * Posts the year-history request for the current magazine id, then reads
	 * result.history_item_list as a list of HistoryListItemInfo and hands it to the adapter, which
	 * replaces its rows rather than adding to them.
	 */
	private void getDataFromNet() {
		RequestParams params = new RequestParams();
		params.add("act", "magazine.history.items.year.get");
		params.add("param", mGson.toJson(ParamsFactory
				.getMagazineHistoryList(info.getMagazine_id(), "1", "s")));
		HttpClient.post(this, "https://service.example/open_api/rest2.php", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				try {
					Log.i(TAG, responseString);
					JSONObject jsonObject = new JSONObject(responseString);
					String dataListStr = jsonObject.getJSONObject("result").getString(
							"history_item_list");
					List<HistoryListItemInfo> listInfos = mGson.fromJson(dataListStr,
							new TypeToken<List<HistoryListItemInfo>>() {
							}.getType());
					mAdapter.addAll(listInfos);
					isSuccess_history  = true;
					tryToShowNormalView();
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
					showErrorView();
				} catch (JSONException e) {
					e.printStackTrace();
					showErrorView();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				isSuccess_history = false;
				showErrorView();
			}

		});

	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		getValueFromIntent(intent);
		// Clearing first makes loadData see a count of 0 and request again; without it the old
		// magazine's years would stay and no request would be made.
		mAdapter.clear();
		loadData();
		dismissAllViews();
	}
	
	@Override
	protected void loadData() {
		// With 0 rows a request goes out; with rows already present, or before initView has
		// created the adapter, no request is made and the normal view is shown directly.
		if(null != mAdapter && mAdapter.getCount() <= 0){
			getDataFromNet();	
		}else {
			isSuccess_history = true;
			tryToShowNormalView();
		}
	}
	
	@Override
	public void tryToShowNormalView() {
		if(isSuccess_history){
			super.tryToShowNormalView();
		}
	}
}
