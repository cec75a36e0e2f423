/*
 * Pages through the magazines of one class, ten per request, from the REST endpoint and shows them
 * in a list that loads more when pulled past its end. mListPageInfo is replaced by each response's
 * page_info, so the next request asks for the page after the one last loaded, and pulling stops
 * requesting once the current page reaches the total. A progress dialog shown in initView is
 * dismissed by whichever response arrives first. Tapping a row opens MagazineDirectoryActivity for
 * a result, and an OK result's "itemId" is passed to the adapter's update.
 */
package com.cyrano.zyyd_new.magazine.activtity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.cyrano.read1.R;
import com.cyrano.zyyd_new.adapter.MagazineListAdapter;
import com.cyrano.zyyd_new.info.MagazineClassInfo;
import com.cyrano.zyyd_new.info.MagazineListInfo;
import com.cyrano.zyyd_new.info.ModulePageInfo;
import com.cyrano.zyyd_new.info.params.ParamsFactory;
import com.cyrano.zyyd_new.utils.Global;
import com.cyrano.zyyd_new.utils.HttpClient;
import com.cyrano.zyyd_new.utils.PersonUtil;
import com.cyrano.zyyd_new.view.CustomProgressDialog;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MagazineListActivity extends FragmentActivity {

	private PullToRefreshListView mListView;
	protected static final String TAG = "MagazineListActivity";
	private MagazineListAdapter mAdapter;
	private Gson mGson;
	private static final int PAGE_LIMIT_COUNT = 10;
	/**
	 * Paging state from the server; read for the next page number and, in onRefresh, compared
	 * against the total page count.
	 */
	private ModulePageInfo mListPageInfo;
	private CustomProgressDialog mProgressDialog;
	private MagazineClassInfo class_info;
	/**
	 * Request code that onActivityResult matches to know the result came from the directory
	 * screen.
	 */
	private static final int REQUEST_G = 7;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_magazine_list);
		mGson = new GsonBuilder().create();
		Intent intent = getIntent();
		if (null == intent) {
			finish();
		}
		class_info = (MagazineClassInfo) intent.getSerializableExtra("class_info");
		// initView must run before initEvent, which attaches listeners to the list view created
		// there.
		initView();
		initEvent();

		// Must exist before getDataFromNet, which reads its current page number to build the
		// request.
		mListPageInfo = new ModulePageInfo();
		getDataFromNet();

	}

	private void initView() {
		mProgressDialog = new CustomProgressDialog(this, null);
		mProgressDialog.show();
		TextView txt_title = (TextView) findViewById(R.id.txt_title);
		if (!TextUtils.isEmpty(class_info.getClass_name())) {
			txt_title.setText(class_info.getClass_name());
		}
		mListView = (PullToRefreshListView) findViewById(R.id.listview_magzine_list);
		// Only pulling past the bottom triggers onRefresh, which here means loading the next page
		// rather than reloading.
		mListView.setMode(Mode.PULL_FROM_END);
		mAdapter = new MagazineListAdapter(this);
		mListView.setAdapter(mAdapter);
	}

	private void getDataFromNet() {
		RequestParams params = new RequestParams();
		params.add("act", "magazine.class.items.get");
		// Stays null when nobody is logged in and is passed to the params factory as is.
		String user_id = null;
		if (PersonUtil.isLogin(this)) {
			user_id = PersonUtil.getCurrentUserId(this);
		}
		// Asks for the page after the current one; after page 2 of 5 has loaded, this requests
		// page 3 with up to 10 magazines.
		params.add("param", mGson.toJson(ParamsFactory.getMagazineClassResources(
				user_id, class_info.getClass_id(), mListPageInfo.getCurrent_page_num() + 1,
				PAGE_LIMIT_COUNT)));
		if (Global.DEBUG) {
			Log.i(TAG, params.toString());
		}
		HttpClient.post(this, "https://service.example/open_api/rest2.php", params, new TextHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				dismissDialog();
				mListView.onRefreshComplete();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				if (Global.DEBUG) {
					Log.i(TAG, responseString);
					System.out.println("TAG" + responseString);
				}
				try {
					JSONObject jsonObject = new JSONObject(responseString);
					// Page info is stored before the list is parsed, so if the list then fails to
					// parse the page count has still moved on.
					mListPageInfo = mGson.fromJson(jsonObject.getJSONObject("result").getString(
							"page_info"), ModulePageInfo.class);
					if (Global.DEBUG) {
						Log.i(TAG, mListPageInfo.toString());
					}
					List<MagazineListInfo> mList = mGson.fromJson(jsonObject.getJSONObject("result")
							.getString("magazine_list"), new TypeToken<List<MagazineListInfo>>() {
					}.getType());
					mAdapter.addAll(mList);
					// Every response path, success, failure and both parse errors, ends the
					// refresh and dismisses the dialog so neither the pull indicator nor the
					// spinner stays up.
					mListView.onRefreshComplete();
					dismissDialog();
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
					dismissDialog();
					mListView.onRefreshComplete();
				} catch (JSONException e) {
					e.printStackTrace();
					dismissDialog();
					mListView.onRefreshComplete();
				}

			}

		});

	}

	/**
	 * Dismisses only a dialog that is still showing, so the several response paths can all call
	 * this.
	 */
	private void dismissDialog() {
		if (null != mProgressDialog && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	private void initEvent() {
		mListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// With current 3 and total 3 no request is sent; completion and the toast are
				// posted to the view's queue so they run after onRefresh returns instead of inside
				// it.
				if (mListPageInfo.getCurrent_page_num() < mListPageInfo.getTotal_page_num()) {
					getDataFromNet();
				} else {
					mListView.post(new Runnable() {
						@Override
						public void run() {
							mListView.onRefreshComplete();
							Toast.makeText(MagazineListActivity.this, "已经没有更多", Toast.LENGTH_SHORT)
									.show();
						}
					});

				}

			}
		});
		mListView.getRefreshableView().setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position is offset by one for the pull-to-refresh header
				startActivityForResult(new Intent(MagazineListActivity.this, MagazineDirectoryActivity.class)
				.putExtra("magazineListInfo", mAdapter.getItem(position - 1)),REQUEST_G);
			}
		});

	}

	public void onBack(View view) {
		onBackPressed();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Acts only on this screen's request code with RESULT_OK, and expects the returned intent
		// to carry an "itemId" string.
		if(requestCode == REQUEST_G && resultCode == RESULT_OK){
			Log.i("Tester",data.getStringExtra("itemId"));
			mAdapter.update(data.getStringExtra("itemId"));
		}
	}
}
