/*
 * Loads the picked or health article list from the server ten rows at a time into a
 * pull-to-refresh list. initView chooses the kind from the intent and wires the adapter and the
 * broadcast receiver. loadData and pull-down request page 1, and pull-up requests the page after
 * modulePageInfo's current one until the adapter holds total_item_num rows. Each good response
 * replaces modulePageInfo and hands its articles to the adapter, with the down flag marking which
 * gesture started the request. Tapping a row opens the reader with the whole loaded list.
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
import com.cyrano.zyyd_new.info.StatusInfo;
import com.cyrano.zyyd_new.info.params.ParamsFactory;
import com.cyrano.zyyd_new.magazine.activtity.MagazineArticleReadActivity;
import com.cyrano.zyyd_new.utils.Global;
import com.cyrano.zyyd_new.utils.HttpClient;
import com.cyrano.zyyd_new.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 列表--精选文章 / 养生（extra "isHealthArticle"）
 * 
 */
public class MagazinePickedArticleActivity extends BaseActivity {

	protected static final String TAG = "MagazinePickedArticleActivity";
	private static final String PAGE_LIMIT_COUNT = "10";
	/**
	 * Set just before each request and read in its response: true for page-1 loads (first load or
	 * pull-down), false for pull-up paging.
	 */
	private boolean down;
	/** 文章类别："1" 精选，"2" 养生 */
	private String kind;

	/**
	 * Paging state from the last successful response; starts as a fresh instance and is kept as is
	 * when a response has no page_info.
	 */
	private ModulePageInfo modulePageInfo;
	private MagazineArticlesListAdapter mAdapter;
	private NotifyBroadcastReceiver mNotifyBroadcastReceiver;

	private PullToRefreshListView mListView;

	@Override
	protected int getContentViewId() {
		return R.layout.activity_picked_article;
	}

	@Override
	protected void initView() {
		modulePageInfo = new ModulePageInfo();
		if (getIntent().getBooleanExtra("isHealthArticle", false)) {
			setTitle("养生");
			kind = "2";
		} else {
			setTitle("精选文章");
			kind = "1";
		}
		// The cast needs BaseActivity's normalView for this layout to be a PullToRefreshListView.
		mListView = (PullToRefreshListView) normalView;
		mAdapter = new MagazineArticlesListAdapter(this);
		// 点赞、评论后由阅读界面发出的广播更新列表
		mNotifyBroadcastReceiver = new NotifyBroadcastReceiver(mAdapter);
		// Unregistered in onDestroy, whose null check covers a destroy before initView ran.
		registerReceiver(mNotifyBroadcastReceiver, NotifyBroadcastReceiver.getIntentFilter());

		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void initEvent() {
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Without network the refresh indicator is stopped at once, so the list is not
				// left spinning.
				if (!Utils.isNetworkAvailable(MagazinePickedArticleActivity.this)) {
					mListView.onRefreshComplete();
					Toast.makeText(MagazinePickedArticleActivity.this, "网络异常，请检查网络",
							Toast.LENGTH_SHORT).show();
				} else {
					down = true;
					getPickedArticleDataFromNet(1);
				}
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if (!Utils.isNetworkAvailable(MagazinePickedArticleActivity.this)) {
					mListView.onRefreshComplete();
					Toast.makeText(MagazinePickedArticleActivity.this, "网络异常，请检查网络",
							Toast.LENGTH_SHORT).show();
				} else {
					down = false;
					// Example: total 25, 20 rows loaded, current page 2, so page 3 is requested;
					// with 25 rows loaded no request is made.
					if (mAdapter.getCount() < modulePageInfo
							.getTotal_item_num()) {
						getPickedArticleDataFromNet(modulePageInfo
								.getCurrent_page_num() + 1);
					} else {
						// Nothing left to load: message 1 shows the no-more toast and ends the
						// refresh a second later instead of sending a request.
						mHandler.sendEmptyMessageDelayed(1, 1000);
					}
				}
			}
		});
		mListView.getRefreshableView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {

					// PullToRefreshListView counts its header row in position, so position - 1 is
					// the adapter index; the reader gets the current page number and the full
					// loaded list.
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// 点击之后进入文章阅读页；点赞数由广播更新，故无需等待结果
						startActivity(new Intent(MagazinePickedArticleActivity.this,
								MagazineArticleReadActivity.class)
								.putExtra("wherefrom", "picked")
								.putExtra("page_num", modulePageInfo.getCurrent_page_num())
								.putExtra("position", position - 1)
								.putExtra("magazine_articles", mAdapter.getData()));
					}
				});
	}

	@Override
	protected void loadData() {
		// The first load takes the pull-down path: page 1 with down set.
		down = true;
		getPickedArticleDataFromNet(1);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(MagazinePickedArticleActivity.this, "已经没有更多",
						Toast.LENGTH_SHORT).show();
				mListView.onRefreshComplete();
				break;
			}
		};
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a pending delayed message 1, so it cannot touch the list after the activity is
		// gone.
		mHandler.removeCallbacksAndMessages(null);
		if (mNotifyBroadcastReceiver != null) {
			unregisterReceiver(mNotifyBroadcastReceiver);
		}
	}

	private void getPickedArticleDataFromNet(int page) {
		RequestParams params = new RequestParams();
		params.add("act", "magazine.item.article.recommend.list");
		// The null user id is left out of the JSON; the page number goes out as text, e.g. 3
		// becomes "3".
		params.add("param", mGson.toJson(ParamsFactory.getRecommendArticle(null, kind,
				"1", PAGE_LIMIT_COUNT, page + "", "0")));
		HttpClient.post(this, "http://api.reader.example/open_api/rest2.php", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				if (Global.DEBUG)
					Log.i(TAG, responseBody);
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(responseBody).getJSONObject("result");

					StatusInfo statusInfo = mGson.fromJson(
							jsonObject.getString("status_info"), StatusInfo.class);

					// Only status 100 counts as success; any other code goes through
					// showLoadError.
					if (statusInfo.getStatus_code() == 100) {
						// The "null" default makes Gson return null when page_info is absent,
						// which keeps the earlier paging state.
						ModulePageInfo pageInfo = mGson.fromJson(
								jsonObject.optString("page_info", "null"),
								ModulePageInfo.class);
						if (pageInfo != null) {
							modulePageInfo = pageInfo;
						}

						// An absent list becomes an empty one, so the adapter is still called and
						// the normal view still shown.
						List<MagazineArticleListInfo> articles = mGson.fromJson(
								jsonObject.optString("magazine_article_list", "null"),
								new TypeToken<List<MagazineArticleListInfo>>() {
								}.getType());
						if (articles == null) {
							articles = new ArrayList<MagazineArticleListInfo>();
						}

						mAdapter.add(articles, down);
						tryToShowNormalView();
					} else {
						showLoadError();
					}
				} catch (JsonSyntaxException | JSONException e) {
					e.printStackTrace();
					showLoadError();
				}
				// Reached after success and after handled parse errors, so the refresh indicator
				// stops in both cases.
				mListView.onRefreshComplete();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody,
					Throwable throwable) {
				showLoadError();
				mListView.onRefreshComplete();
			}
		});

	}

	/**
	 * 没有数据时显示错误界面，已有数据时只提示，保留列表
	 */
	private void showLoadError() {
		if (mAdapter.getCount() == 0) {
			showErrorView();
		} else {
			dismissDialog();
			Toast.makeText(this, "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
		}
	}

}
