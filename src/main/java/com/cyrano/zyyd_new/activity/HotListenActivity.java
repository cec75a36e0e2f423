/*
 * Paged, pull-to-refresh list of popular audiobooks loaded from the module.app.push.list API.
 * Pulling down or the first load fetches page 1, which clears the adapter before the new rows are
 * added. Pulling up fetches the next page only while fewer items are shown than the server's
 * total; otherwise "no more" is reported after one second. modulePageInfo, replaced by each
 * successful response, holds the paging state. Tapping a row opens the listen directory for that
 * item.
 */
package com.cyrano.zyyd_new.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.cyrano.read1.R;
import com.cyrano.zyyd_new.common.BaseActivity;
import com.cyrano.zyyd_new.info.ListenItemInfo;
import com.cyrano.zyyd_new.info.ModulePageInfo;
import com.cyrano.zyyd_new.info.StatusInfo;
import com.cyrano.zyyd_new.info.params.ParamsFactory;
import com.cyrano.zyyd_new.listen.activity.ListenDirectoryActivity;
import com.cyrano.zyyd_new.listen.adapter.ListenListAdapter;
import com.cyrano.zyyd_new.utils.Global;
import com.cyrano.zyyd_new.utils.HttpClient;
import com.cyrano.zyyd_new.utils.Utils;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 列表--听书
 * 
 */
public class HotListenActivity extends BaseActivity {

	protected static final String TAG = "MagazinePickedArticleActivity";
	private static final String PAGE_LIMIT_COUNT = null;

	/**
	 * Holds the latest page_info from the server. The initial empty instance is what an early
	 * pull-up compares against.
	 */
	private ModulePageInfo modulePageInfo;
	private ListenListAdapter mAdapter;

	private PullToRefreshListView mListView;

	@Override
	protected int getContentViewId() {
		return R.layout.activity_listen_list;
	}

	@Override
	protected void initView() {
		modulePageInfo = new ModulePageInfo();
		setTitle("热门听书");
		mListView = (PullToRefreshListView) findViewById(R.id.listview_listen_list);
		mAdapter = new ListenListAdapter(this);

		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void initEvent() {
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if (!Utils.isNetworkAvailable(HotListenActivity.this)) {
					mListView.onRefreshComplete();
					Toast.makeText(HotListenActivity.this, "网络异常，请检查网络",
							Toast.LENGTH_SHORT).show();
				} else {
					getListenDataFromNet(1);
				}
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if (!Utils.isNetworkAvailable(HotListenActivity.this)) {
					mListView.onRefreshComplete();
					Toast.makeText(HotListenActivity.this, "网络异常，请检查网络",
							Toast.LENGTH_SHORT).show();
				} else {
					// Example: with 10 rows loaded from page 1 and a total of 30, this requests
					// page 2. With all 30 shown, it goes to the delayed notice instead.
					if (mAdapter.getCount() < modulePageInfo
							.getTotal_item_num()) {
						getListenDataFromNet(modulePageInfo
								.getCurrent_page_num() + 1);
					} else {
						// mHandler shows "no more" and closes the refresh indicator one second
						// later.
						mHandler.sendEmptyMessageDelayed(1, 1000);
					}
				}
			}
		});
		mListView.getRefreshableView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Position 0 is the pull-to-refresh header row, so position-1 is the
						// adapter index of the tapped item.
						startActivity(new Intent(HotListenActivity.this,
								ListenDirectoryActivity.class).putExtra(
								"ListenItemInfo", mAdapter.getItem(position-1)));
					}
				});
	}

	@Override
	protected void loadData() {
		getListenDataFromNet(1);
	}

	/**
	 * Only message 1 is handled: a "no more" toast, then the pull-up refresh ends.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(HotListenActivity.this, "已经没有更多",
						Toast.LENGTH_SHORT).show();
				mListView.onRefreshComplete();
				break;
			}
		};
	};

	/**
	 * Requests a fixed 10 items per page. The first argument to getHotListenList is always 1.
	 */
	private void getListenDataFromNet(int page) {
		RequestParams params = new RequestParams();
		params.add("act", "module.app.push.list");
		params.add(
				"param",
				mGson.toJson(ParamsFactory.getHotListenList(1, page,
						10)));
		HttpClient.post(this, "http://api.magazines.example/open_api/rest2.php", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				if (Global.DEBUG)
					Log.i(TAG, responseString);
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(responseString);
					// From here on every lookup is relative to the "result" object.
					jsonObject = jsonObject.getJSONObject("result");
					StatusInfo statusInfo = mGson.fromJson(
							jsonObject.getString("status_info"),
							StatusInfo.class);
					if (statusInfo.getStatus_code() != 100) {
						showErrorView();
					} else {
						List<ListenItemInfo> mList = mGson.fromJson(
								jsonObject.getJSONObject("column_info")
										.getString("columndetail"),
								new TypeToken<List<ListenItemInfo>>() {
								}.getType());
						// Replaced before the rows are added, so the next pull-up compares against
						// this response's total and page number.
						modulePageInfo = mGson.fromJson(
								jsonObject.getString("page_info"),
								ModulePageInfo.class);
						// Example: after three pages (30 rows), a pull-down leaves only the 10
						// rows of the new page 1. Later pages are appended.
						if (page == 1) { // 下拉刷新重新加载第一页，替换原有数据
							mAdapter.clean();
						}
						mAdapter.addAll(mList);
						mListView.onRefreshComplete();
						tryToShowNormalView();
					}

				} catch (JSONException e) {
					e.printStackTrace();
					showErrorView();
					mListView.onRefreshComplete();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				// A failed request shows the error view and always ends the refresh, so the
				// indicator never stays open.
				showErrorView();
				mListView.onRefreshComplete();
			}
		});

	}

}
