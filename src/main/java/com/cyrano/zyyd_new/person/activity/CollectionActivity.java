/*
 * Lists the current user's collected magazine articles in a pull-to-refresh list that is filled
 * ten at a time from a REST endpoint. The BaseActivity hooks split the work: initView builds the
 * list, adapter and broadcast receiver, initEvent wires pull-down (clear and reload), pull-up
 * (next page while more remain) and item taps, and loadData starts the first fetch. Each response
 * appends to the shared adapter and replaces modulePageInfo. Tapping an article opens
 * MagazineArticleReadActivity for a result, and the ids it reports as cancelled are handed back to
 * the adapter before the empty view is re-evaluated.
 */
package com.cyrano.zyyd_new.person.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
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
import com.cyrano.zyyd_new.adapter.MagazineArticlesListAdapter;
import com.cyrano.zyyd_new.common.BaseActivity;
import com.cyrano.zyyd_new.common.NotifyBroadcastReceiver;
import com.cyrano.zyyd_new.info.MagazineArticleListInfo;
import com.cyrano.zyyd_new.info.ModulePageInfo;
import com.cyrano.zyyd_new.info.params.ParamsFactory;
import com.cyrano.zyyd_new.magazine.activtity.MagazineArticleReadActivity;
import com.cyrano.zyyd_new.utils.Global;
import com.cyrano.zyyd_new.utils.HttpClient;
import com.cyrano.zyyd_new.utils.PersonUtil;
import com.cyrano.zyyd_new.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionActivity extends BaseActivity {

	protected static final String TAG = "CollectionActivity";

	private PullToRefreshListView mListView;
	private MagazineArticlesListAdapter mAdapter;
	/**
	 * Replaced by the page_info of each successful response; pull-up compares its total against
	 * the adapter count, and item taps pass its current page number on.
	 */
	private ModulePageInfo modulePageInfo;
	private View layout_empty;

	/**
	 * Request code that lets onActivityResult recognise results coming back from the reading
	 * screen.
	 */
	private static final int REQUEST_D = 0x0004;
	private NotifyBroadcastReceiver mNotifyBroadcastReceiver;

	@Override
	protected int getContentViewId() {
		return R.layout.activity_collection;
	}

	@Override
	protected void initView() {
		setTitle("我的收藏");
		mListView = (PullToRefreshListView) findViewById(R.id.listview);
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mAdapter = new MagazineArticlesListAdapter(this);
		// The receiver wraps the adapter and is registered here and unregistered in onDestroy, so
		// the two calls must stay paired.
		mNotifyBroadcastReceiver = new NotifyBroadcastReceiver(mAdapter);
		registerReceiver(mNotifyBroadcastReceiver, NotifyBroadcastReceiver.getIntentFilter());
		mListView.setAdapter(mAdapter);

		layout_empty = findViewById(R.id.layout_empty);
	}

	@Override
	protected void initEvent() {
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (!Utils.isNetworkAvailable(CollectionActivity.this)) {
					Toast.makeText(CollectionActivity.this, "网络异常，请检查网络!", Toast.LENGTH_SHORT).show();
					// Message 1 shows the "no more" toast and ends the refresh after 1000 ms, so
					// the pull indicator is closed even though no request is made.
					mHandler.sendEmptyMessageDelayed(1, 1000);
				} else {
					// Clearing first makes the offset sent by getCollectionArticlesFromNet zero,
					// so a pull-down reloads from the first item.
					mAdapter.clean();
					getCollectionArticlesFromNet();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (!Utils.isNetworkAvailable(CollectionActivity.this)) {
					Toast.makeText(CollectionActivity.this, "网络异常，请检查网络!", Toast.LENGTH_SHORT).show();
					mHandler.sendEmptyMessageDelayed(1, 1000);
				} else if (mAdapter.getCount() < modulePageInfo.getTotal_item_num()) {
					getCollectionArticlesFromNet();
				} else {
					mHandler.sendEmptyMessageDelayed(1, 1000);
				}
			}
		});
		mListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps open the reader only in the default CHOICE_MODE_NONE.
				if (mListView.getRefreshableView().getChoiceMode() == AbsListView.CHOICE_MODE_NONE) { // 默认是NONE
					startActivityForResult(
							new Intent(CollectionActivity.this, MagazineArticleReadActivity.class)
									.putExtra("wherefrom", "collection")
									.putExtra("page_num", modulePageInfo.getCurrent_page_num())
									.putExtra("position", position - 1)
									.putExtra("magazine_articles", mAdapter.getData()),
							REQUEST_D);
				}
			}
		});
	}

	@Override
	protected void loadData() {
		modulePageInfo = new ModulePageInfo();
		getCollectionArticlesFromNet();
	}

	/**
	 * The offset is the adapter's current row count and the page size is "10", so with 20 rows
	 * loaded the next request asks for items from offset 20.
	 */
	protected void getCollectionArticlesFromNet() {

		RequestParams params = new RequestParams();
		params.add("act", "member.user.favorites.list");
		params.add("param",
				mGson.toJson(ParamsFactory.getMagazineCollectionList(PersonUtil.getCurrentUserId(this),
						mAdapter.getCount() + "", "10")));

		Log.i(TAG, "收藏文章" + params.toString());

		HttpClient.post(this, "http://api.magazine-app.example/open_api/rest2.php", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				if (Global.DEBUG) {
					Log.i(TAG, responseBody);
				}

				try {
					JSONObject jsonObject = new JSONObject(responseBody);
					// Both the article list and page_info are read from the "result" object; a
					// missing key or bad JSON goes to the catch below.
					List<MagazineArticleListInfo> mList = mGson.fromJson(
							jsonObject.getJSONObject("result").getString("magazine_article_list"),
							new TypeToken<List<MagazineArticleListInfo>>() {
							}.getType());
					Log.i(TAG, "收藏文章信息" + mList);
					modulePageInfo = mGson.fromJson(jsonObject.getJSONObject("result").getString("page_info"), ModulePageInfo.class);
					// A null or empty page leaves the adapter unchanged; onRefreshComplete runs on
					// every path so the indicator never stays spinning.
					if (mList != null && mList.size() != 0) {
						mAdapter.add(mList);
					}
					mListView.onRefreshComplete();
					tryToShowNormalView();

				} catch (JsonSyntaxException | JSONException e) {
					e.printStackTrace();
					mListView.onRefreshComplete();
					showErrorView();
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
				mListView.onRefreshComplete();
				showErrorView();
			}
		});
	}

	/**
	 * After the base behaviour, the empty layout shows only when the adapter has no rows, and the
	 * list is hidden in that case.
	 */
	@Override
	public void tryToShowNormalView() {
		super.tryToShowNormalView();
		if (mAdapter.getCount() > 0) {
			layout_empty.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		} else {
			layout_empty.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}
	}

	/**
	 * Its pending messages are removed in onDestroy, so no delayed toast or refresh call runs
	 * after the activity is gone.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(CollectionActivity.this, "已经没有更多", Toast.LENGTH_SHORT).show();
				mListView.onRefreshComplete();
				break;

			default:
				break;
			}
		};
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacksAndMessages(null);
		if (mNotifyBroadcastReceiver != null) {
			unregisterReceiver(mNotifyBroadcastReceiver);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 更新数据
		if (requestCode == REQUEST_D && resultCode == Activity.RESULT_OK) {
			// The cancelled ids go to the adapter's update, and the view check then shows the
			// empty layout if no rows are left.
			ArrayList<Integer> canceledIds = data.getIntegerArrayListExtra("cancel");
			mAdapter.update(null, canceledIds);
			tryToShowNormalView();
		}
	}

}
