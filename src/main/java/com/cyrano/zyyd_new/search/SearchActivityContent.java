/*
 * Runs a three-way search for one keyword and shows the results in a tabbed pager. The keyword
 * comes from the launching intent, or from the edit text when the search button is pressed.
 * getSearchContent clears the shared result lists and fires the article, magazine and audio
 * requests together. Each callback stores its list and page info, sets its own done flag and calls
 * tryToShowNormalView. Only the call that finds all three flags set builds the four fragments, so
 * the pager is built once per search, whatever order the responses arrive in.
 */
package com.cyrano.zyyd_new.search;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.cyrano.read1.R;
import com.cyrano.zyyd_new.adapter.FragmentViewPagerAdapter;
import com.cyrano.zyyd_new.common.BaseActivity;
import com.cyrano.zyyd_new.info.ListenItemInfo;
import com.cyrano.zyyd_new.info.MagazineArticleListInfo;
import com.cyrano.zyyd_new.info.MagazineListInfo;
import com.cyrano.zyyd_new.info.ModulePageInfo;
import com.cyrano.zyyd_new.info.StatusInfo;
import com.cyrano.zyyd_new.info.params.Param;
import com.cyrano.zyyd_new.info.params.ParamsFactory;
import com.cyrano.zyyd_new.search.fragment.SearchArticleFragment;
import com.cyrano.zyyd_new.search.fragment.SearchContentFragment;
import com.cyrano.zyyd_new.search.fragment.SearchContentFragment.OnLoadAllButtonClickedListener;
import com.cyrano.zyyd_new.search.fragment.SearchListenFragment;
import com.cyrano.zyyd_new.search.fragment.SearchMagazineFragment;
import com.cyrano.zyyd_new.utils.HttpClient;
import com.cyrano.zyyd_new.utils.PersonUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also listens to its own buttons and to the "view all" callback from SearchContentFragment, which
 * it turns into a page change.
 */
public class SearchActivityContent extends BaseActivity implements
		OnClickListener, OnLoadAllButtonClickedListener {
	private TextView search_button;
	private RadioGroup mRadioGroup;
	private ViewPager mViewPager;
	private ImageView search_back, search_cancle;
	private EditText search_edittext;
	private FragmentViewPagerAdapter adapter;
	/**
	 * isSearch stays true after the first build, so later builds know to drop the old fragments;
	 * isListenOk is one of the three per-request done flags.
	 */
	private boolean isSearch, isListenOk;// 记录是否进行过搜索
	private ArrayList<Fragment> list;
	/**
	 * These lists are handed to the fragments by reference; getSearchContent sets them to null
	 * before each search, and the callbacks replace them.
	 */
	private ArrayList<ListenItemInfo> searchAudioListInfos = new ArrayList<ListenItemInfo>();
	private ArrayList<MagazineListInfo> searchMagazineListInfos = new ArrayList<MagazineListInfo>();
	private ArrayList<MagazineArticleListInfo> searchMagazineArticleListInfos = new ArrayList<MagazineArticleListInfo>();
	/**
	 * Paging data for each category; null until a successful response, then passed to
	 * SearchContentFragment in article, magazine, listen order.
	 */
	private ModulePageInfo articleModulePageInfo, magazineModulePageInfo,
			listenModulePageInfo;
	private StatusInfo statusInfo;
	protected boolean isArticleOk;
	private boolean isMagazineOk;
	protected String TAG = "SearchActivityContent";
	private String keyword;
	private String currentUserId;

	@Override
	protected int getContentViewId() {
		return R.layout.activity_search_content;
	}

	@Override
	protected void initView() {
		currentUserId = PersonUtil.getCurrentUserId(SearchActivityContent.this);

		Intent intent = getIntent();
		// The extra may be absent, in which case the first search runs with a null keyword.
		keyword = intent.getStringExtra("keyword");

		search_back = (ImageView) findViewById(R.id.search_back);
		search_cancle = (ImageView) findViewById(R.id.search_cancle);
		search_edittext = (EditText) findViewById(R.id.search_edittext);
		search_edittext.setText(keyword);
		search_button = (TextView) findViewById(R.id.search_button);
		search_button.setOnClickListener(this);
		mViewPager = (ViewPager) findViewById(R.id.viewpager_search);

		// Looked up through normalView, not the activity root like the other views.
		mRadioGroup = (RadioGroup) normalView.findViewById(R.id.radiogroup);

		// Holds the fragments for the first build; later builds replace it with a new list.
		list = new ArrayList<Fragment>();
	}

	@Override
	protected void initEvent() {
		search_back.setOnClickListener(this);
		search_cancle.setOnClickListener(this);
		search_button.setOnClickListener(this);

		// Keeps the radio buttons in step with the pager; radio child i stands for page i.
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Loops over the adapter's page count, currently four, and skips any index with no
				// radio child.
				for (int i = 0; i < adapter.getCount(); i++) {
					RadioButton rb = (RadioButton) mRadioGroup.getChildAt(i);
					if (rb != null) {
						if (position == i) {
							rb.setChecked(true);
						} else {
							Log.i(TAG, i + "");
							rb.setChecked(false);
						}
					}
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		mRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Moves the pager to the checked button's index; when onPageSelected did
						// the checking, this just sets the page already shown.
						for (int i = 0; i < group.getChildCount(); i++) {
							if (((RadioButton) mRadioGroup.getChildAt(i))
									.isChecked()) {
								mViewPager.setCurrentItem(i);
							}
						}
					}
				});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_back:
			finish();
			break;
		case R.id.search_cancle:
			// Only clears the text; results already shown stay until the next search.
			search_edittext.setText(null);
			break;
		case R.id.search_button:
			// 重新搜索之前先清空数据集合
			articleModulePageInfo = null;
			magazineModulePageInfo = null;
			listenModulePageInfo = null;
			// The new keyword is used by all three requests and by the fragments built afterwards.
			keyword = search_edittext.getText().toString();
			showDialog();
			loadData();
			break;
		default:
			break;
		}
	}

	@Override
	protected void loadData() {
		getSearchContent(keyword);
	}

	@Override
	public void tryToShowNormalView() {
		// Gate for the three async callbacks. For example, if audio returns first and then
		// article, neither passes; when magazine returns, all three flags are true and the build
		// runs. The flags are cleared at once, so another call does nothing until the next search.
		if (isArticleOk && isMagazineOk && isListenOk) {
			isArticleOk = false;
			isMagazineOk = false;
			isListenOk = false;
			if (searchMagazineArticleListInfos == null) {
				searchMagazineArticleListInfos = new ArrayList<MagazineArticleListInfo>();
			}
			if (articleModulePageInfo == null) {
				articleModulePageInfo = new ModulePageInfo();
			}
			if (searchMagazineListInfos == null) {
				searchMagazineListInfos = new ArrayList<MagazineListInfo>();
			}
			if (magazineModulePageInfo == null) {
				magazineModulePageInfo = new ModulePageInfo();
			}
			if (searchAudioListInfos == null) {
				searchAudioListInfos = new ArrayList<ListenItemInfo>();
			}
			if (listenModulePageInfo == null) {
				listenModulePageInfo = new ModulePageInfo();
			}
			// The order must match the fragments' page order after the overview page: article at
			// 1, magazine at 2, listen at 3.
			ArrayList<ModulePageInfo> modulePageInfos = new ArrayList<ModulePageInfo>();
			modulePageInfos.add(articleModulePageInfo);
			modulePageInfos.add(magazineModulePageInfo);
			modulePageInfos.add(listenModulePageInfo);
			// 之前进行过搜索就要刷新
			if (isSearch) {
				// Before a rebuild, the old fragments are removed through the previous adapter and
				// a fresh list is used. Without this, fragments from the last search would pile
				// up.
				list = new ArrayList<Fragment>();
				adapter.removeFragmentsList(getSupportFragmentManager());
			}
			// Page 0 is the combined overview. It gets this activity as its "view all" listener,
			// whose position maps straight to a pager page.
			list.add(new SearchContentFragment(searchMagazineArticleListInfos,
					searchMagazineListInfos, searchAudioListInfos,
					modulePageInfos, SearchActivityContent.this));
			list.add(new SearchArticleFragment(keyword,
					searchMagazineArticleListInfos));
			list.add(new SearchMagazineFragment(keyword, searchMagazineListInfos));
			list.add(new SearchListenFragment(keyword, searchAudioListInfos));
			adapter = new FragmentViewPagerAdapter(getSupportFragmentManager(),
					list);
			mViewPager.setAdapter(adapter);
			isSearch = true;
			super.tryToShowNormalView();
		}
	}

	/**
	 * 点击了查看全部按钮
	 * 
	 * @param position
	 */
	@Override
	public void onClicked(int position) {
		// The position is used unchecked as a pager index, so it must be 0–3.
		mViewPager.setCurrentItem(position);
	}

	/**
	 * 获取得到搜索数据
	 * 
	 */
	private void getSearchContent(String keyword) {
		// Nulling here lets tryToShowNormalView tell which categories got no list back.
		searchMagazineArticleListInfos = null;
		searchMagazineListInfos = null;
		searchAudioListInfos = null;
		isArticleOk = isMagazineOk = isListenOk = false;
		// 搜索时将展示的View重置为第一页
		mViewPager.setCurrentItem(0);
		// The three calls return at once; their callbacks may arrive in any order, and the flags
		// reconcile them.
		getSearchArticle();
		getSearchMagazine();
		getSearchListen();
	}

	/**
	 * 搜索文章的结果
	 */
	private void getSearchArticle() {
		RequestParams params = new RequestParams();
		Param param = ParamsFactory.getSearchArticleList(currentUserId, keyword,
				"1", "10", "1");
		params.put("act", "magazine.article.search.list");
		params.put("param", mGson.toJson(param));
		HttpClient.post(this, "http://api.magazine.example/open_api/rest2.php", params,
				new TextHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String respondBody) {
						Log.i(TAG + "搜索文章结果", respondBody);
						try {
							JSONObject jo = new JSONObject(respondBody);

							// statusInfo is one field shared by all three callbacks, so it holds
							// whichever response was parsed last.
							statusInfo = mGson.fromJson(
									jo.getJSONObject("result").getString(
											"status_info"), StatusInfo.class);
							// Only code 100 reads the list and page_info; any other code gives an
							// empty list and keeps the previous page info, which the button
							// handler cleared to null.
							if (statusInfo.getStatus_code() == 100) {
								searchMagazineArticleListInfos = mGson
										.fromJson(
												jo.getJSONObject("result")
														.getString(
																"magazine_article_list"),
												new TypeToken<List<MagazineArticleListInfo>>() {
												}.getType());
								articleModulePageInfo = mGson.fromJson(jo
										.getJSONObject("result").getString(
												"page_info"),
										ModulePageInfo.class);
							} else {
								searchMagazineArticleListInfos = new ArrayList<MagazineArticleListInfo>();
							}
							// The flag is set even when the category has no results, so an empty
							// result still lets the pager build.
							isArticleOk = true;
							tryToShowNormalView();
						} catch (JSONException e) {
							e.printStackTrace();
							// A parse error leaves isArticleOk false, so the gate never opens for
							// this search.
							showErrorView();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// An HTTP failure also leaves the flag unset, so one failed category keeps
						// all results hidden.
						showErrorView();
					}
				});
	}

	/**
	 * 搜索期刊的结果
	 */
	private void getSearchMagazine() {
		RequestParams params = new RequestParams();
		Param param = ParamsFactory.getSearchMagazineList(currentUserId,
				keyword, "0", "1", "10");
		params.put("act", "magazine.item.search.list");
		params.put("param", mGson.toJson(param));
		HttpClient.post(this, "http://api.magazine.example/open_api/rest2.php", params,
				new TextHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String respondBody) {
						Log.i(TAG + "搜索期刊结果", respondBody);
						try {
							JSONObject jo = new JSONObject(respondBody);
							Log.i(TAG, respondBody);
							statusInfo = mGson.fromJson(
									jo.getJSONObject("result").getString(
											"status_info"), StatusInfo.class);
							// Same status rule as the article request; a non-100 code gives an
							// empty magazine list.
							if (statusInfo.getStatus_code() == 100) {
								searchMagazineListInfos = mGson
										.fromJson(
												jo.getJSONObject("result")
														.getString(
																"magazine_list"),
												new TypeToken<List<MagazineListInfo>>() {
												}.getType());
								magazineModulePageInfo = mGson.fromJson(jo
										.getJSONObject("result").getString(
												"page_info"),
										ModulePageInfo.class);
							} else {
								searchMagazineListInfos = new ArrayList<MagazineListInfo>();
							}
							isMagazineOk = true;
							tryToShowNormalView();
						} catch (JSONException e) {
							e.printStackTrace();
							// Like the article request, a parse error leaves isMagazineOk false
							// and no pager is built.
							showErrorView();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						showErrorView();
					}
				});
	}

	/**
	 * 搜索听书的结果
	 */
	private void getSearchListen() {
		RequestParams params = new RequestParams();
		Param param = ParamsFactory.getSearchAudioList(currentUserId, keyword,
				"1", "10");
		params.put("act", "audio.item.search.list");
		params.put("param", mGson.toJson(param));
		HttpClient.post(this, "http://api.magazine.example/open_api/rest2.php", params,
				new TextHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String respondBody) {
						Log.i(TAG + "搜索听书结果", respondBody);
						try {
							JSONObject jo = new JSONObject(respondBody);

							statusInfo = mGson.fromJson(
									jo.getJSONObject("result").getString(
											"status_info"), StatusInfo.class);
							// Unlike the other two, a non-100 code does not set a list here; it
							// stays null and tryToShowNormalView substitutes an empty one.
							if (statusInfo.getStatus_code() == 100) {
								searchAudioListInfos = mGson.fromJson(
										jo.getJSONObject("result").getString(
												"audio_list"),
										new TypeToken<List<ListenItemInfo>>() {
										}.getType());
								listenModulePageInfo = mGson.fromJson(jo
										.getJSONObject("result").getString(
												"page_info"),
										ModulePageInfo.class);
							}
							// Set on any parsed reply, so a non-100 audio status still counts as
							// done.
							isListenOk = true;
							tryToShowNormalView();
						} catch (JSONException e) {
							e.printStackTrace();
							showErrorView();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// Leaves isListenOk false, so the other two categories' results are not
						// shown either.
						showErrorView();
					}
				});
	}
}
