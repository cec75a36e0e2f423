/*
 * Shows the audiobooks of one class, fetched page by page from a remote API, with pull down to
 * reload and pull up to load the next page. The class comes from the launching intent, and
 * mListPageInfo holds the page numbers returned by the last response; each request asks for the
 * page after its current one. A response for page 1 replaces the rows, and any later page is
 * appended. isSuccess_listen records whether the last load worked, and the normal view is shown
 * only while it is true.
 */
package com.cyrano.zyyd_new.listen.activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.cyrano.read1.R;
import com.cyrano.zyyd_new.common.BaseActivity;
import com.cyrano.zyyd_new.info.ListenClassListInfo;
import com.cyrano.zyyd_new.info.ListenItemInfo;
import com.cyrano.zyyd_new.info.ModulePageInfo;
import com.cyrano.zyyd_new.info.params.ParamsFactory;
import com.cyrano.zyyd_new.listen.adapter.ListenListAdapter;
import com.cyrano.zyyd_new.utils.HttpClient;
import com.cyrano.zyyd_new.utils.Utils;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ListenListActivity extends BaseActivity {

	private PullToRefreshListView mListView;
	private ListenListAdapter mAdapter;
	private ModulePageInfo mListPageInfo;
	private ListenClassListInfo mClassInfo;
	/**
	 * Set true when a page is parsed or rows are already present and false on a network failure;
	 * tryToShowNormalView reads it.
	 */
	private boolean isSuccess_listen;
	protected static final String TAG = "ListenListActivity";
	/**
	 * Kept as a string because it is passed as is into the request parameters.
	 */
	private String PAGE_LIMIT_COUNT = "10";

	@Override
	protected int getContentViewId() {
		return R.layout.activity_listen_list;
	}

	@Override
	protected void initView() {
		// Must run first: the title and every request read mClassInfo and mListPageInfo, which are
		// set there.
		getParamsFromIntent();
		setTitle(mClassInfo.getClass_name());
		mListView = (PullToRefreshListView) findViewById(R.id.listview_listen_list);
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mAdapter = new ListenListAdapter(ListenListActivity.this);
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void initEvent() {

		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A fresh page info makes the next request start from the first page, whose
				// response then clears the old rows.
				mListPageInfo = new ModulePageInfo();
				// Without a network the pull is only closed, and the rows already shown stay.
				if (!Utils.isNetworkAvailable(ListenListActivity.this)) {
					mListView.onRefreshComplete();
				} else {
					getDataFromNet();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// With current page 3 of 3, no request is sent; the toast shows and the pull
				// closes after one second.
				if (mListPageInfo.getCurrent_page_num() < mListPageInfo.getTotal_page_num()) {
					getDataFromNet();
				} else {
					Toast.makeText(ListenListActivity.this, "已结没有更多了", Toast.LENGTH_SHORT).show();
					mListView.postDelayed(new Runnable() {

						@Override
						public void run() {
							mListView.onRefreshComplete();
						}
					}, 1000);
				}
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position - 1 maps the list position to the adapter index, so position 1 opens
				// item 0.
				startActivity(new Intent(ListenListActivity.this, ListenDirectoryActivity.class).putExtra(
						"ListenItemInfo", mAdapter.getItem(position - 1)));
			}
		});
	}

	private void getParamsFromIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			mClassInfo = (ListenClassListInfo) intent.getSerializableExtra("class_info");
			mListPageInfo = new ModulePageInfo();
		}
	}

	// 获取听书列表数据
	private void getDataFromNet() {
		RequestParams params = new RequestParams();
		// act names the API method, and param carries the JSON request for this class with the
		// page limit and page number current + 1, e.g. 2 once page 1 has loaded.
		params.add("act", "audio.class.items.get");
		params.add(
				"param",
				mGson.toJson(ParamsFactory.getAudioClassItems("", mClassInfo.getClass_id(), PAGE_LIMIT_COUNT,
						mListPageInfo.getCurrent_page_num() + 1)));

		HttpClient.post(this, "http://api.audiobooks.example/open_api/rest2.php", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				Log.i(TAG, responseString);
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(responseString);
					// Page info from the response replaces the local one, so the next pull up
					// compares the server's current and total page numbers.
					mListPageInfo = mGson.fromJson(jsonObject.getJSONObject("result").getString("page_info"),
							ModulePageInfo.class);
					List<ListenItemInfo> infos = mGson.fromJson(jsonObject.getJSONObject("result").getString(
							"audio_list"), new TypeToken<List<ListenItemInfo>>() {
					}.getType());
					// Page 1 (also after a pull down) replaces the rows; later pages are appended.
					if (mListPageInfo.getCurrent_page_num() == 1) {
						mAdapter.clean();
					}
					mAdapter.addAll(infos);
					mListView.onRefreshComplete();
					isSuccess_listen = true;
					tryToShowNormalView();
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
					mListView.onRefreshComplete();
					showErrorView();
				} catch (JSONException e) {
					e.printStackTrace();
					mListView.onRefreshComplete();
					showErrorView();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				mListView.onRefreshComplete();
				// Any HTTP or connection failure closes the pull and switches to the error view.
				isSuccess_listen = false;
				showErrorView();
			}
		});
	}

	@Override
	protected void loadData() {
		// Fetches only when the adapter is empty; rows it already holds are shown again without a
		// request.
		if (mAdapter.getCount() <= 0) {
			getDataFromNet();
		} else {
			isSuccess_listen = true;
			tryToShowNormalView();
		}
	}

	@Override
	public void tryToShowNormalView() {
		// After a failed load the base class is not asked to show the normal view, so the error
		// view stays up.
		if (isSuccess_listen) {
			super.tryToShowNormalView();
		}
	}
}
