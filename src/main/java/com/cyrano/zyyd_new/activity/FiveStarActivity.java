/*
 * Paged, pull-to-refresh list of five-star magazines loaded from the module.app.push.list API.
 * Pulling down reloads page 1. Pulling up asks for the next page only while the adapter holds
 * fewer items than the server's total; otherwise it reports "no more" after a one-second delay.
 * Each response replaces modulePageInfo, which drives the next page request. Tapping a row opens
 * the magazine directory for a result, and a returned itemId updates the adapter.
 */
package com.cyrano.zyyd_new.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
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
import com.cyrano.zyyd_new.adapter.MagazineListAdapter;
import com.cyrano.zyyd_new.common.BaseActivity;
import com.cyrano.zyyd_new.info.MagazineListInfo;
import com.cyrano.zyyd_new.info.ModulePageInfo;
import com.cyrano.zyyd_new.info.StatusInfo;
import com.cyrano.zyyd_new.info.params.ParamsFactory;
import com.cyrano.zyyd_new.magazine.activtity.MagazineDirectoryActivity;
import com.cyrano.zyyd_new.utils.Global;
import com.cyrano.zyyd_new.utils.HttpClient;
import com.cyrano.zyyd_new.utils.PersonUtil;
import com.cyrano.zyyd_new.utils.Utils;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 优质期刊
 * 
 */
public class FiveStarActivity extends BaseActivity {

	protected static final String TAG = "FiveStarActivity";
	private static final int REQUEST_G = 0;
	private static final String PAGE_LIMIT_COUNT = "10";
	/**
	 * Set to true on pull-down and to false on pull-up, then passed to mAdapter.addAll with each
	 * page. loadData leaves it unchanged, so the first load sees false.
	 */
	private boolean down;

	/**
	 * Starts as an empty instance so an early pull-up reads default totals. Each successful
	 * response replaces it.
	 */
	private ModulePageInfo modulePageInfo;
	private MagazineListAdapter mAdapter;

	private PullToRefreshListView mListView;

	@Override
	protected int getContentViewId() {
		return R.layout.activity_picked_article;
	}

	@Override
	protected void initView() {
		modulePageInfo = new ModulePageInfo();
		setTitle("五星名刊");
		mListView = (PullToRefreshListView) normalView;
		mAdapter = new MagazineListAdapter(this);

		// BOTH enables the pull-down and pull-up gestures, each handled by its own listener
		// method.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void initEvent() {
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if (!Utils.isNetworkAvailable(FiveStarActivity.this)) {
					mListView.onRefreshComplete();
					Toast.makeText(FiveStarActivity.this, "网络异常，请检查网络",
							Toast.LENGTH_SHORT).show();
				} else {
					down = true;
					getFiveStarDataFromNet(1);
				}
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if (!Utils.isNetworkAvailable(FiveStarActivity.this)) {
					mListView.onRefreshComplete();
					Toast.makeText(FiveStarActivity.this, "网络异常，请检查网络",
							Toast.LENGTH_SHORT).show();
				} else {
					down = false;
					// Example: with total_item_num 25 and 20 rows loaded after page 2, this
					// requests page 3. With 25 rows loaded, it goes to the delayed "no more"
					// message instead.
					if (mAdapter.getCount() < modulePageInfo
							.getTotal_item_num()) {
						getFiveStarDataFromNet(modulePageInfo
								.getCurrent_page_num() + 1);
					} else {
						// The refresh indicator is closed by mHandler one second later, not here.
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
						// 点击之后进入期刊的目录页
						Intent intent = new Intent(FiveStarActivity.this,
								MagazineDirectoryActivity.class).putExtra(
								"magazineListInfo", mAdapter.getItem(position-1));
						startActivityForResult(intent, REQUEST_G);
					}
				});
	}

	@Override
	protected void loadData() {
		getFiveStarDataFromNet(1);
	}

	/**
	 * Handles only message 1, the "no more items" notice, which also ends the pull-up refresh.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(FiveStarActivity.this, "已经没有更多",
						Toast.LENGTH_SHORT).show();
				mListView.onRefreshComplete();
				break;
			}
		};
	};

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Page numbers start at 1 and are sent as strings with a limit of 10 per page. The user id is
	 * sent only when someone is logged in; otherwise null is passed.
	 */
	private void getFiveStarDataFromNet(int page) {
		RequestParams params = new RequestParams();
		params.add("act", "module.app.push.list");

		String userId = null;
		if (PersonUtil.isLogin(this)) {
			userId = PersonUtil.getCurrentUserId(this);
		}
		params.add("param", mGson.toJson(ParamsFactory.getFiveStarParam(userId,
				page + "", PAGE_LIMIT_COUNT)));
		HttpClient.post(this, "http://api.magazines.example/open_api/rest2.php", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				if (Global.DEBUG)
					Log.i(TAG, responseBody);
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(responseBody);

					StatusInfo statusInfo = mGson.fromJson(jsonObject
							.getJSONObject("result").getString("status_info"),
							StatusInfo.class);

					// Status 100 is the only success code. Any other code shows the error view and
					// stops the refresh.
					if (statusInfo.getStatus_code() == 100
							) {
						modulePageInfo = mGson.fromJson(jsonObject
								.getJSONObject("result")
								.getString("page_info"),
								ModulePageInfo.class);

						List<MagazineListInfo> firestarinfomations = mGson
								.fromJson(jsonObject.getJSONObject("result")
										.getJSONObject("column_info")
										.getString("columndetail"),
										new TypeToken<List<MagazineListInfo>>() {
										}.getType());

						for (int i = 0; i < firestarinfomations.size(); i++) {
							MagazineListInfo item = firestarinfomations.get(i);
							Log.i(TAG, item.toString());
							// Entries from this push list carry their id and name as item fields,
							// so they are copied into the magazine id and name fields of
							// MagazineListInfo.
							item.setMagazine_id(item.getItem_id());
							item.setMagazine_name(item.getItem_name());
						}
						mAdapter.addAll(firestarinfomations, down);
						tryToShowNormalView();
						mListView.onRefreshComplete();
					} else {
						showErrorView();
						mListView.onRefreshComplete();
					}
				} catch (JsonSyntaxException | JSONException e) {
					e.printStackTrace();
					showErrorView();
					mListView.onRefreshComplete();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody,
					Throwable throwable) {
				showErrorView();
				mListView.onRefreshComplete();
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK reply to the directory request is handled, and its itemId extra is
		// passed to the adapter's update.
		if (requestCode == REQUEST_G && resultCode == Activity.RESULT_OK) {
			Log.i("李华", data.getStringExtra("itemId"));
			mAdapter.update(data.getStringExtra("itemId"));
		}
	}

}
