/*
 * Builds the magazine home page inside a pull-to-refresh scroll view from three independent
 * requests to the open API: five-star magazines as ViewPager pages, a horizontal list of magazine
 * classes, and a paged list of picked articles. Each request sets its own success flag, and the
 * overridden tryToShowNormalView lets the base class show the content only when all three are
 * true; failures show the error view. Pulling at the bottom loads the next article page. A
 * broadcast receiver registered on the activity is bound to the article adapter, and
 * onActivityResult broadcasts the ids returned from the article reader.
 */
package com.cyrano.zyyd_new.fragment.child;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.cyrano.read1.R;
import com.cyrano.zyyd_new.adapter.FiveStarModuleAdapter;
import com.cyrano.zyyd_new.adapter.MagazineArticlesListAdapter;
import com.cyrano.zyyd_new.adapter.MagazineClassAdapter;
import com.cyrano.zyyd_new.common.BaseFragment;
import com.cyrano.zyyd_new.common.NotifyBroadcastReceiver;
import com.cyrano.zyyd_new.fivestar.fragment.FiveStarViewFragment;
import com.cyrano.zyyd_new.info.MagazineArticleListInfo;
import com.cyrano.zyyd_new.info.MagazineClassInfo;
import com.cyrano.zyyd_new.info.ModulePageInfo;
import com.cyrano.zyyd_new.info.StatusInfo;
import com.cyrano.zyyd_new.info.params.ParamsFactory;
import com.cyrano.zyyd_new.magazine.activtity.MagazineArticleReadActivity;
import com.cyrano.zyyd_new.magazine.activtity.MagazineListActivity;
import com.cyrano.zyyd_new.utils.Global;
import com.cyrano.zyyd_new.utils.HttpClient;
import com.cyrano.zyyd_new.utils.Utils;
import com.cyrano.zyyd_new.view.HorizontalListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * inner fragment
 *
 * 显示杂志首页
 */
public class MagazineFirstPagerFragmentChild extends BaseFragment {

    private static final String TAG = "MagazineFirstPagerFragmentChild";

    //精选文章一页多少条
    private static final int PAGE_LIMIT_COUNT = 10;

    /**
     * Request code that marks results from the article reader, so onActivityResult acts only on
     * those.
     */
    protected static final int REQUEST_A = 0;

    private PullToRefreshScrollView mScrollView;
    private ListView mListView;

    private MagazineArticlesListAdapter mAdapter;
    /**
     * Registered on the hosting activity rather than the fragment, so it must be unregistered
     * explicitly: initPickedArticlesListView replaces it and onDestroy removes the last one.
     */
    private NotifyBroadcastReceiver mNotifyBroadcastReceiver;
    /**
     * Holds the page info from the last article response. Each request asks for its current page
     * plus one, and loadData resets it to a fresh instance.
     */
    private ModulePageInfo mPageInfo;

    private HorizontalListView mHorizontalListView;
    private View include_fivestar;
    private View include_pickmagazine;
    private TextView tx_fs;
    private TextView tx_pm;
    private TextView text_more_fs;
    private TextView text_more_pm;
    //五星名刊
    private ViewPager viewpager_fivestar;
    private FiveStarModuleAdapter mFiveStarModuleAdapter;

    //杂志分类
    private MagazineClassAdapter magazineClassAdapter;
    private List<MagazineClassInfo> magazineClassInfoList;


    //是否请求成功
    private boolean isSuccess_fivestar = true;
    /**
     * These two start false, while the five-star flag starts true, so the page can appear once
     * classes and articles succeed, before any five-star response arrives.
     */
    private boolean isSuccess_class;
    private boolean isSuccess_article;


    @Override
    protected int getRootViewResId() {
        return R.layout.fragment_magazine_first_pager;
    }

    @Override
    public void initView() {
        mScrollView = (PullToRefreshScrollView) findViewById(R.id.layout_normal);
        //设置模式为在底部的时候可以刷新
        mScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

        // These assign mListView, mHorizontalListView and the text_more views that the listeners
        // in initEvent use, so they must have run before initEvent.
        initFiveStarMagazine();
        initPickedArticlesListView();
        initMagazineClassListView();
        setupModuleLabel();
    }

    @Override
    public void initEvent() {
        //查看更多五星名刊
        text_more_fs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        //查看更多精选文章
        text_more_pm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


            }
        });

        //加载更多精选内容
        mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                //只有刷新模式是在底部才可以请求下一页
                if (mScrollView.getMode() == PullToRefreshBase.Mode.PULL_FROM_END)
                    getPickedArticleDataFromNet();
            }
        });

        //点击精选文章进入详情页面
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Sends the reader the adapter's whole current article list, the tapped position
                // and the current page number, tagged as coming from "picked". The result comes
                // back under REQUEST_A.
                startActivityForResult(new Intent(getActivity(), MagazineArticleReadActivity.class)
                                .putExtra("wherefrom", "picked")
                                .putExtra("page_num", mPageInfo.getCurrent_page_num())
                                .putExtra("position", position)
                                .putExtra("magazine_articles", mAdapter.getData()), REQUEST_A
                );
            }
        });

        //点击进入杂志列表页面
        mHorizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions map directly onto the class adapter, so the tapped class is sent
                // as class_info.
                startActivity(new Intent(getActivity(), MagazineListActivity.class)
                        .putExtra("class_info", magazineClassAdapter.getItem(position)));
            }
        });
    }

    @Override
    public void loadData() {
        //请求五星名刊数据
        getFiveStarMagazineDataFromNet();

        // A fresh page info restarts paging, so the following request asks for the page after its
        // initial current page.
        mPageInfo = new ModulePageInfo();
        // When offline, the article request is skipped and isSuccess_article keeps its previous
        // value. On a first load that leaves tryToShowNormalView unable to pass.
        if (Utils.isNetworkAvailable(getActivity())) {
            // Rebuilding gives a new empty adapter and re-registers the receiver for it before the
            // first page is fetched.
            initPickedArticlesListView();
            getPickedArticleDataFromNet();
        }

        // Classes are fetched only while the class adapter is empty; otherwise they count as
        // loaded at once.
        if (magazineClassAdapter != null && magazineClassAdapter.getCount() <= 0)
            getMagazineClassDataFromNetWork();
        else {
            isSuccess_class = true;
            tryToShowNormalView();
        }

    }

    /**
     * 设置模块label
     */
    private void setupModuleLabel() {
        include_fivestar = findViewById(R.id.include_module_fivestar);
        tx_fs = (TextView) include_fivestar.findViewById(R.id.module_name);
        tx_fs.setText("五星名刊");
        text_more_fs = (TextView) include_fivestar.findViewById(R.id.text_more);

        include_pickmagazine = findViewById(R.id.include_module_pickedmagazine);
        tx_pm = (TextView) include_pickmagazine.findViewById(R.id.module_name);
        tx_pm.setText("精选文章");
        text_more_pm = (TextView) include_pickmagazine.findViewById(R.id.text_more);

        //隐藏查看更多
        text_more_fs.setVisibility(View.GONE);
        text_more_pm.setVisibility(View.GONE);
    }

    /**
     * 五星名刊
     */
    private void initFiveStarMagazine() {
        viewpager_fivestar = (ViewPager) findViewById(R.id.viewpager_magazine_star);
        // The pager starts with no pages, and fragments are added once the five-star response
        // gives the page count. Using the child fragment manager keeps those pages nested under
        // this fragment.
        mFiveStarModuleAdapter = new FiveStarModuleAdapter(getChildFragmentManager(), new ArrayList<FiveStarViewFragment>());
        viewpager_fivestar.setAdapter(mFiveStarModuleAdapter);
        // Keeps one page on each side of the visible page alive.
        viewpager_fivestar.setOffscreenPageLimit(1);
    }

    /**
     * 从网络获得五星名刊数据
     */
    private void getFiveStarMagazineDataFromNet() {
        //实例化requesParams
        RequestParams params = new RequestParams();
        params.put("act", "module.app.push.list");
        params.put("param", mGson.toJson(ParamsFactory.getFiveStarParam(null, "1")));

        //请求网络
        HttpClient.post("http://api.reader.example/open_api/rest2.php", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    //禁用HTML转义
                    mGson = new GsonBuilder().disableHtmlEscaping().create();

                    //得到status_info
                    StatusInfo statusInfo = mGson.fromJson(jsonObject.getJSONObject("result").getString("status_info"), StatusInfo.class);
                    // Only status code 100 counts as success. Any other code leaves both the pager
                    // and isSuccess_fivestar unchanged.
                    if (statusInfo.getStatus_code() == 100) {
                        //得到page_info
                        ModulePageInfo modulePageInfo = mGson.fromJson(jsonObject.getJSONObject("result").getString("page_info"), ModulePageInfo.class);

                        List<FiveStarViewFragment> fragments = new ArrayList<FiveStarViewFragment>();
                        //有多少页，就有多少个fragment
                        for (int i = modulePageInfo.getCurrent_page_num(); i <= modulePageInfo.getTotal_page_num(); i++) {
                            fragments.add(new FiveStarViewFragment(String.valueOf(i)));
                        }
                        mFiveStarModuleAdapter.addAll(fragments);

                        isSuccess_fivestar = true;
                        tryToShowNormalView();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                isSuccess_fivestar = false;
                // A five-star failure shows the error view and blocks tryToShowNormalView until a
                // later success sets the flag again.
                showErrorView();
            }
        });
    }

    /**
     * 杂志分类，横向列表
     */
    private void initMagazineClassListView() {
        mHorizontalListView = (HorizontalListView) findViewById(R.id.horizontalListView_magazine_class);
        magazineClassAdapter = new MagazineClassAdapter(getActivity());
        mHorizontalListView.setAdapter(magazineClassAdapter);
    }

    /**
     * 从网络获得杂志分类数据
     */
    private void getMagazineClassDataFromNetWork() {
        //实例化请求数据对象
        RequestParams params = new RequestParams();
        params.add("act", "magazine.class.get");
        params.add("param", mGson.toJson(ParamsFactory.getMagazineClass("")));

        HttpClient.post(getActivity(), "http://api.reader.example/open_api/rest2.php", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable throwable) {
                isSuccess_class = false;
                showErrorView();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                if (Global.DEBUG)
                    Log.e(TAG, responseBody);

                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    StatusInfo statusInfo = mGson.fromJson(jsonObject.getJSONObject("result").getString("status_info"), StatusInfo.class);
                    // Unlike the five-star request, a code other than 100 here is reported as an
                    // error.
                    if (statusInfo.getStatus_code() != 100) {
                        isSuccess_class = false;
                        showErrorView();
                    } else {
                        // The classes are under result.class; the list is kept in
                        // magazineClassInfoList and also added to the adapter.
                        magazineClassInfoList = mGson.fromJson(jsonObject.getJSONObject("result").getString("class"),
                                new TypeToken<List<MagazineClassInfo>>() {
                                }.getType());
                        magazineClassAdapter.add(magazineClassInfoList);

                        isSuccess_class = true;
                        tryToShowNormalView();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 精选文章，列表显示文章
     */
    private void initPickedArticlesListView() {
        mListView = (ListView) findViewById(R.id.listView_artcles_picked);
        // A list nested in a scroll view that cannot take focus does not make the scroll view jump
        // to it when rows arrive.
        mListView.setFocusable(false);
        // Each call creates a new, empty adapter. The receiver below is bound to this exact
        // instance, so the adapter and the receiver are replaced together.
        mAdapter = new MagazineArticlesListAdapter(getActivity(), null, 4);

        //注册广播接收器；initView 和 loadData 都调用本方法，先注销上一个，免得它一直注册着
        if (mNotifyBroadcastReceiver != null)
            getActivity().unregisterReceiver(mNotifyBroadcastReceiver);
        mNotifyBroadcastReceiver = new NotifyBroadcastReceiver(mAdapter);
        getActivity().registerReceiver(mNotifyBroadcastReceiver, NotifyBroadcastReceiver.getIntentFilter());

        mListView.setAdapter(mAdapter);
    }

    /**
     * 从网络获得列表文章数据
     */
    private void getPickedArticleDataFromNet() {
        //实例化请求数据对象
        RequestParams params = new RequestParams();
        params.add("act", "magazine.item.article.recommend.list");
        // The arguments include PAGE_LIMIT_COUNT as the page size and the page after mPageInfo's
        // current one: after page 2 has loaded, the next pull asks for page "3" with limit "10".
        params.add("param", mGson.toJson(ParamsFactory.getRecommendArticle(null,
                "1", "1", "" + PAGE_LIMIT_COUNT,
                "" + (mPageInfo.getCurrent_page_num() + 1), "0")));

        HttpClient.post(getActivity(), "http://api.reader.example/open_api/rest2.php", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {

                Log.i("精选文章", responseBody);

                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    List<MagazineArticleListInfo> mList = mGson.fromJson(jsonObject.getJSONObject("result").getString("magazine_article_list"),
                            new TypeToken<List<MagazineArticleListInfo>>() {
                            }.getType());

                    //更新当前页信息
                    mPageInfo = mGson.fromJson(jsonObject.getJSONObject("result").getString("page_info"),
                            ModulePageInfo.class);

                    //加载listView数据
                    mAdapter.add(mList, mPageInfo.getCurrent_page_num() * PAGE_LIMIT_COUNT - 5);

                    // The refresh footer is reset on success, on parse errors and on network
                    // failure.
                    mScrollView.onRefreshComplete();
                    isSuccess_article = true;
                    tryToShowNormalView();

                } catch (JSONException e) {
                    e.printStackTrace();
                    mScrollView.onRefreshComplete();
                    isSuccess_article = false;
                    showErrorView();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                mScrollView.onRefreshComplete();
                isSuccess_article = false;
                showErrorView();
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        //取消广播接收器的注册
        if (getActivity() != null && mNotifyBroadcastReceiver != null)
            getActivity().unregisterReceiver(mNotifyBroadcastReceiver);

    }

    @Override
    public void tryToShowNormalView() {
        // This runs after each response, so the content appears when the last of the three flags
        // becomes true.
        if (isSuccess_article && isSuccess_class && isSuccess_fivestar)
            super.tryToShowNormalView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_A && resultCode == Activity.RESULT_OK) {
            // The ids come back under the key "supporedIds" and are forwarded under that same key.
            ArrayList<Integer> supportedIds = data.getIntegerArrayListExtra("supporedIds");
            if (supportedIds != null && supportedIds.size() > 0) {
                //发送更新的广播
                getActivity().sendBroadcast(new Intent("updatePicked")
                        .putExtra("supporedIds", supportedIds));
                getActivity().sendBroadcast(new Intent("updatePicked2")
                        .putExtra("supporedIds", supportedIds));

                //更新自己的点赞数
                mAdapter.update(supportedIds);
            }
        }
    }
}
