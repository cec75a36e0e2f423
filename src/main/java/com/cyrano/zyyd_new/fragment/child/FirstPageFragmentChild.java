/*
 * Builds a home screen of five sections: an auto-rotating ad pager, a five-star magazine pager, a
 * picked-article list, a health-article list and a hot-listen grid. Each is filled by its own POST
 * to one endpoint, carrying an "act" name and a Gson-serialised "param". initView binds views and
 * adapters and registers two receivers; initEvent wires clicks, creates the five-star adapter and
 * starts the ad timer; loadData fires the requests. Success callbacks set their isSuccess flag and
 * call tryToShowNormalView, while failures call showErrorView. The five-star callback needs
 * initEvent to have run first, since it fills mFiveStarModuleAdapter.
 */
package com.cyrano.zyyd_new.fragment.child;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.BitmapUtils;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.cyrano.read1.R;
import com.cyrano.zyyd_new.activity.FiveStarActivity;
import com.cyrano.zyyd_new.activity.HotListenActivity;
import com.cyrano.zyyd_new.activity.MagazinePickedArticleActivity;
import com.cyrano.zyyd_new.adapter.AdvertisingAdapter;
import com.cyrano.zyyd_new.adapter.FiveStarModuleAdapter;
import com.cyrano.zyyd_new.adapter.ListenGridViewAdapter;
import com.cyrano.zyyd_new.adapter.MagazineArticlesListAdapter;
import com.cyrano.zyyd_new.common.BaseFragment;
import com.cyrano.zyyd_new.common.NotifyBroadcastReceiver;
import com.cyrano.zyyd_new.fivestar.fragment.FiveStarViewFragment;
import com.cyrano.zyyd_new.info.AdvertisingInfo;
import com.cyrano.zyyd_new.info.AdvertisingListInfo;
import com.cyrano.zyyd_new.info.ListenItemInfo;
import com.cyrano.zyyd_new.info.MagazineArticleListInfo;
import com.cyrano.zyyd_new.info.ModulePageInfo;
import com.cyrano.zyyd_new.info.StatusInfo;
import com.cyrano.zyyd_new.info.params.Param;
import com.cyrano.zyyd_new.info.params.ParamsFactory;
import com.cyrano.zyyd_new.magazine.activtity.MagazineArticleReadActivity;
import com.cyrano.zyyd_new.utils.Global;
import com.cyrano.zyyd_new.utils.HttpClient;
import com.cyrano.zyyd_new.utils.PersonUtil;
import com.cyrano.zyyd_new.view.GridViewInScrollView;
import com.cyrano.zyyd_new.view.ListViewInScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose lifecycle hooks (getRootViewResId, initView, initEvent, loadData,
 * tryToShowNormalView) are called by BaseFragment; mGson is inherited from there and replaced
 * inside getAdvertising.
 */
public class FirstPageFragmentChild extends BaseFragment implements View.OnClickListener {
    /**
     * 精选文章显示的条数
     */
    private static final int SHOW_NUM_PICKED = 5;
    /**
     * 热门听书显示的条数
     */
    private static final int SHOW_NUM_LISTEN = 9;
    protected String TAG;
    /**
     * 文章阅读页的请求码
     */
    protected static final int REQUEST_B = 2;
    /**
     * Page size sent with both article requests, so up to 20 articles come back even though the
     * picked list passes SHOW_NUM_PICKED (5) to setData.
     */
    private static final int PAGE_LIMIT_COUNT = 20;
    private ViewPager viewPager_ad;
    private ViewPager viewpager_fivestar;
    private ListViewInScrollView listview_pickedmagazine;
    private GridViewInScrollView gridView_hotlisten;
    private ListViewInScrollView listview_health;
    private MagazineArticlesListAdapter mHealthArticlesAdapter;

    private MagazineArticlesListAdapter mPickedArticlesAdapter;
    private ListenGridViewAdapter mListenGridViewAdapter;
    private FiveStarModuleAdapter mFiveStarModuleAdapter;

    private NotifyBroadcastReceiver mNotifyBroadcastReceiver;
    private NotifyBroadcastReceiver mNotifyHealthReceiver;
    private View include_fivestar, include_pickmagazine, include_hotlisten, include_health;
    private TextView tx_fs, tx_hl, tx_pm, tx_health;
    private TextView text_more_fs, text_more_pm, text_more_hl, text_more_health;
	/**
	 * Message code that the timer thread sends to mHandler to advance the ad pager by one page.
	 */
	private final int HANDLE_AD_VIEWPAGER = 0;
    private AdvertisingInfo advertisingInfo;
    private String ad_position_num;
    private List<AdvertisingListInfo> advertisingListInfo = new ArrayList<AdvertisingListInfo>();// 广告数据列表
    /**
     * Starts at 1 so the modulo in mHandler cannot divide by zero before ads arrive; it is
     * replaced only by a non-empty list size, so it never becomes 0.
     */
    private int ad_size = 1;// 广告条数
    private AdvertisingAdapter advertisingAdapter;
    /**
     * One ImageView per ad, rebuilt by getAdImageSet and handed to AdvertisingAdapter, so the
     * adapter and this list share the same views.
     */
    private List<ImageView> imageViews = new ArrayList<ImageView>();
    /**
     * 初始化一个timer
     */
    private Timer timer = new Timer(true);
    /**
     * Grows by one on every timer tick and is reduced modulo ad_size only when the page is chosen,
     * so it need not wrap itself.
     */
    private long viewpager_ad_index = 0;// 广告viewpager的index
    private BroadcastReceiver receiver;
    /**
     * Starts true and is not changed anywhere here, so the ad request neither holds back nor
     * triggers the normal view.
     */
    private boolean isSuccess_ad = true;
    private boolean isSuccess_listen;
    private boolean isSuccess_article;
    private boolean isSuccess_health;
    private boolean isSuccess_fivestar;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_AD_VIEWPAGER:
                    viewpager_ad_index++;
                    // The cast applies before the modulo; with index 4 and ad_size 3 the pager
                    // moves to page 1, and with ad_size 1 it always stays on page 0.
                    viewPager_ad.setCurrentItem((int)viewpager_ad_index % ad_size);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Called from the Timer thread; it only queues a message, leaving the view change to mHandler.
     */
    private void handleAdViewpager() {
        Message msg = new Message();
        msg.what = HANDLE_AD_VIEWPAGER;
        mHandler.sendMessage(msg);
    }

    /*
     * 获取广告数据
     */
    private void getAdvertising() {
        // Replaces the inherited mGson; the requests made after this in loadData serialise their
        // params with whatever instance mGson holds at that moment.
        mGson = new Gson();
        RequestParams params = new RequestParams();
        // The ad list is requested for the current user's id.
        Param param = ParamsFactory.getAdvertisingParam(PersonUtil.getCurrentUserId(getActivity()));
        params.put("act", "module.app.ad.position.ad.list");
        params.put("param", mGson.toJson(param));
        HttpClient.post("http://api.magazine.example/open_api/rest2.php", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                System.out.println("广告" + responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    // Swaps mGson for an instance that leaves HTML characters such as < > & =
                    // unescaped. Every later use of mGson, including the params of later requests,
                    // uses this instance.
                    mGson = new GsonBuilder().disableHtmlEscaping().create();
                    StatusInfo statusInfo = mGson.fromJson(jsonObject.getJSONObject("result").getString("status_info"),
                            StatusInfo.class);
                    // The ads are read only when the status code in result.status_info equals 100;
                    // any other code leaves the current ads in place.
                    if (statusInfo.getStatus_code() == 100) {
                        advertisingInfo = mGson.fromJson(
                                jsonObject.getJSONObject("result").getString("ad_position_info"),
                                new TypeToken<AdvertisingInfo>() {
                                }.getType());
                        ad_position_num = advertisingInfo.getAd_position_num();
                        if (ad_position_num != null && !"".equals(ad_position_num)) {
                            if ("0".equals(ad_position_num)) {
                                // 广告位为空，什么不操作
                            }
                        }
                        // Clearing first means a repeated load replaces the ads instead of
                        // appending duplicates.
                        advertisingListInfo.clear();
                        List<AdvertisingListInfo> advertisings = mGson.fromJson(
                                jsonObject.getJSONObject("result").getString("app_ad_list"),
                                new TypeToken<List<AdvertisingListInfo>>() {
                                }.getType());

                        advertisingListInfo.addAll(advertisings);
                        if (advertisingListInfo.size() > 0) {
                            // 将解析出的数据和image设置给adapter
                            getAdImageSet(advertisingListInfo);

                            // Only updated inside the non-empty branch, so an empty ad list keeps
                            // the previous size and adapter.
                            ad_size = advertisings.size();
                            advertisingAdapter = new AdvertisingAdapter(getActivity(), imageViews, advertisingListInfo,
                                    advertisings.size());
                            viewPager_ad.setAdapter(advertisingAdapter);
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            // First creates one FIT_XY ImageView per ad, then has BitmapUtils load each ad's
            // resource path into the view at the same index, so views and ads stay matched by
            // position.
            private void getAdImageSet(List<AdvertisingListInfo> advertisingListInfo) {
                imageViews.clear();
                for (int i = 0; i < advertisingListInfo.size(); i++) {
                    ImageView imageView = new ImageView(getActivity());
                    imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageViews.add(imageView);
                }
                for (int j = 0; j < advertisingListInfo.size(); j++) {
                    BitmapUtils bitmapUtils = new BitmapUtils(getActivity());
                    bitmapUtils.display(imageViews.get(j), advertisingListInfo.get(j).getAd_resource_path());
                }
            }

            // A failed ad request changes nothing and does not call showErrorView.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }
        });

    }

    /**
     * Always returns false. The outcome is reported only through isSuccess_article (isSuccess_health
     * for the health list) and the view callbacks.
     */
    private boolean getPickedArticleDataFromNet(final boolean isHealth) {
        RequestParams params = new RequestParams();
        params.add("act", "magazine.item.article.recommend.list");
        // The health and picked requests differ only in the second argument to
        // getRecommendArticle, "2" for health and "1" for picked; the other arguments are the
        // same.
        if (isHealth) {
            params.add(
                    "param",
                    mGson.toJson(ParamsFactory.getRecommendArticle(null, "2", "1", String.valueOf(PAGE_LIMIT_COUNT),
                            "1", "0")));
        } else {
            params.add(
                    "param",
                    mGson.toJson(ParamsFactory.getRecommendArticle(null, "1", "1", String.valueOf(PAGE_LIMIT_COUNT),
                            "1", "0")));

        }
        // The posted result goes to whichever list isHealth selected, and the callback sets that
        // list's success flag.
        HttpClient.post(getActivity(), "http://api.magazine.example/open_api/rest2.php", params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                // The raw response is logged only when Global.DEBUG is on.
                if (Global.DEBUG) {
                    Log.i(TAG, responseBody);
                }
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    // Unlike the other requests, this one does not check status_info; the article
                    // list is parsed straight from result.magazine_article_list.
                    List<MagazineArticleListInfo> mList = mGson.fromJson(jsonObject.getJSONObject("result").getString(
                            "magazine_article_list"), new TypeToken<List<MagazineArticleListInfo>>() {
                    }.getType());
                    if (isHealth) {
                        // The health list passes 1 as setData's second argument, while the picked
                        // list passes SHOW_NUM_PICKED.
                        mHealthArticlesAdapter.setData(mList, 1);
                        isSuccess_health = true;
                    } else {
                        mPickedArticlesAdapter.setData(mList, SHOW_NUM_PICKED);
                        isSuccess_article = true;
                    }
                    tryToShowNormalView();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed response shows the error view without changing either success
                    // flag.
                    showErrorView();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                isSuccess_article = false;
                showErrorView();
            }
        });
        return false;
    }

    /**
     * Requests the five-star page info and turns it into one FiveStarViewFragment per page for the
     * five-star pager.
     */
    private void getFiveStarMagazineDataFromNet() {
        RequestParams params = new RequestParams();
        params.put("act", "module.app.push.list");
        Param param = ParamsFactory.getFiveStarParam(null, "1");
        params.put("param", mGson.toJson(param));

        HttpClient.post("http://api.magazine.example/open_api/rest2.php", params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    StatusInfo statusInfo = mGson.fromJson(jsonObject.getJSONObject("result").getString("status_info"),
                            StatusInfo.class);
                    if (statusInfo.getStatus_code() == 100) {
                        ModulePageInfo modulePageInfo = mGson.fromJson(jsonObject.getJSONObject("result")
                                .getString("page_info"), ModulePageInfo.class);
                        List<FiveStarViewFragment> fragments = new ArrayList<FiveStarViewFragment>();
                        // Fragments are built for every page from the current page to the total
                        // page, both included. With current 1 and total 3 this gives pages "1",
                        // "2" and "3"; if current is above total, none are added.
                        for (int i = modulePageInfo.getCurrent_page_num(); i <= modulePageInfo.getTotal_page_num(); i++) {
                            fragments.add(new FiveStarViewFragment(String.valueOf(i)));
                        }
                        mFiveStarModuleAdapter.addAll(fragments);

                        // The flag is set only after the fragments are handed to the adapter, so
                        // the normal view never shows an empty five-star pager for a successful
                        // response.
                        isSuccess_fivestar = true;
                        tryToShowNormalView();
                    } else {
                        isSuccess_fivestar = false;
                        showErrorView();
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    isSuccess_fivestar = false;
                    showErrorView();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                isSuccess_fivestar = false;
                showErrorView();
            }
        });

    }

    /**
     * Asks for SHOW_NUM_LISTEN (9) listen items and appends them to the grid adapter.
     */
    private void getHotListenDataFromNet() {
        RequestParams params = new RequestParams();
        params.add("act", "module.app.push.list");
        params.add("param", mGson.toJson(ParamsFactory.getHotListenList(1, 1, SHOW_NUM_LISTEN)));
        HttpClient.post(getActivity(), "http://api.magazine.example/open_api/rest2.php", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                try {
                    // The "result" object is read once here and reused for both status_info and
                    // column_info.
                    JSONObject jsonObject = new JSONObject(responseBody).getJSONObject("result");
                    StatusInfo statusInfo = mGson.fromJson(jsonObject.getString("status_info"), StatusInfo.class);
                    if (statusInfo.getStatus_code() == 100) {
                        // The items come from result.column_info.columndetail and are read only
                        // when the status code is 100.
                        List<ListenItemInfo> mList = mGson.fromJson(jsonObject.getJSONObject("column_info").getString(
                                "columndetail"), new TypeToken<List<ListenItemInfo>>() {
                        }.getType());
                        mListenGridViewAdapter.addData(mList, SHOW_NUM_LISTEN);
                        isSuccess_listen = true;
                        tryToShowNormalView();
                    } else {
                        isSuccess_listen = false;
                        showErrorView();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    isSuccess_listen = false;
                    showErrorView();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                isSuccess_listen = false;
                showErrorView();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_more:
                Toast.makeText(getActivity(), "可点击，稍后完善", Toast.LENGTH_SHORT).show();
                break;

            default:
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        viewpager_ad_index = 0;
    }

    @Override
    protected int getRootViewResId() {
        return R.layout.fragment_firstpage_child;
    }

    @Override
    public void initView() {
        viewPager_ad = (ViewPager)findViewById(R.id.viewpager_ad);
        viewpager_fivestar = (ViewPager)findViewById(R.id.viewpager_magazine_star);
        listview_pickedmagazine = (ListViewInScrollView)findViewById(R.id.listview_pickedmagazine);
        mPickedArticlesAdapter = new MagazineArticlesListAdapter(getActivity());
        mHealthArticlesAdapter = new MagazineArticlesListAdapter(getActivity());
        // Each receiver is bound to its own adapter but uses the same intent filter, so one
        // broadcast reaches both lists. A retry runs initView again, so the old pair goes first.
        if (mNotifyBroadcastReceiver != null) {
            // Both receivers are always registered together, so checking one of them is enough to
            // know the pair exists.
            getActivity().unregisterReceiver(mNotifyBroadcastReceiver);
            getActivity().unregisterReceiver(mNotifyHealthReceiver);
        }
        mNotifyBroadcastReceiver = new NotifyBroadcastReceiver(mPickedArticlesAdapter);
        getActivity().registerReceiver(mNotifyBroadcastReceiver, NotifyBroadcastReceiver.getIntentFilter());
        mNotifyHealthReceiver = new NotifyBroadcastReceiver(mHealthArticlesAdapter);
        getActivity().registerReceiver(mNotifyHealthReceiver, NotifyBroadcastReceiver.getIntentFilter());
        gridView_hotlisten = (GridViewInScrollView)findViewById(R.id.listview_hotlisten);
        mListenGridViewAdapter = new ListenGridViewAdapter(getActivity());
        gridView_hotlisten.setFocusable(false);
        listview_pickedmagazine.setFocusable(false);
        listview_pickedmagazine.setAdapter(mPickedArticlesAdapter);
        gridView_hotlisten.setAdapter(mListenGridViewAdapter);

        include_fivestar = findViewById(R.id.include_module_fivestar);
        include_pickmagazine = findViewById(R.id.include_module_pickedmagazine);
        include_hotlisten = findViewById(R.id.include_module_hotlisten);
        include_health = findViewById(R.id.include_module_health);

        listview_health = (ListViewInScrollView)findViewById(R.id.listview_health_article);
        listview_health.setAdapter(mHealthArticlesAdapter);

        // Each included module layout holds its own module_name and text_more views, so they are
        // looked up inside that include rather than on the root view.
        tx_fs = (TextView)include_fivestar.findViewById(R.id.module_name);
        text_more_fs = (TextView)include_fivestar.findViewById(R.id.text_more);
        text_more_fs.setVisibility(View.VISIBLE);
        tx_pm = (TextView)include_pickmagazine.findViewById(R.id.module_name);
        text_more_pm = (TextView)include_pickmagazine.findViewById(R.id.text_more);
        text_more_pm.setVisibility(View.VISIBLE);
        tx_hl = (TextView)include_hotlisten.findViewById(R.id.module_name);
        text_more_hl = (TextView)include_hotlisten.findViewById(R.id.text_more);
        text_more_hl.setVisibility(View.VISIBLE);

        // Unlike the other three headers, the health header's "more" text is not made visible here
        // and keeps the visibility set in the layout.
        text_more_health = (TextView)include_health.findViewById(R.id.text_more);
        tx_health = (TextView)include_health.findViewById(R.id.module_name);
        tx_health.setText("养生");
        tx_fs.setText("五星名刊");
        tx_pm.setText("精选文章");
        tx_hl.setText("热门听书");

    }

    /**
     * Needs the views from initView; it also creates mFiveStarModuleAdapter, which the five-star
     * network callback fills.
     */
    @Override
    public void initEvent() {
        text_more_fs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), FiveStarActivity.class));
            }
        });
        text_more_pm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MagazinePickedArticleActivity.class));
            }
        });
        text_more_health.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MagazinePickedArticleActivity.class).putExtra(
                        "isHealthArticle", true));
            }
        });
        text_more_hl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), HotListenActivity.class));
            }
        });
        // The adapter starts with an empty list and is filled once the five-star request succeeds.
        // It uses the child fragment manager because its pages are fragments nested in this one.
        mFiveStarModuleAdapter = new FiveStarModuleAdapter(getChildFragmentManager(),
                new ArrayList<FiveStarViewFragment>());
        viewpager_fivestar.setAdapter(mFiveStarModuleAdapter);

        // 处理广告部分
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handleAdViewpager();// 定时遍历viewpager
            }
        };
        /* 表示延时0秒执行task, 每个4s执行 */
        timer.schedule(task, 0, 4000);
        viewPager_ad.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        viewpager_ad_index = 0;
                        break;
                    case 1:
                        viewpager_ad_index = 1;
                        break;
                    case 2:
                        viewpager_ad_index = 2;
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        // 精选文章item点击事件
        listview_pickedmagazine.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The reader gets the whole adapter list plus the tapped position. REQUEST_B
                // routes its result back to onActivityResult.
                startActivityForResult(
                        new Intent(getActivity(), MagazineArticleReadActivity.class).putExtra("wherefrom", "picked")
                                .putExtra("page_num", 1).putExtra("position", position)
                                .putExtra("magazine_articles", mPickedArticlesAdapter.getData()), REQUEST_B);
            }
        });
        // 养生文章item点击事件
        listview_health.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The health list opens the reader with the same "wherefrom" value, "picked", and
                // passes its own adapter's data.
                startActivityForResult(
                        new Intent(getActivity(), MagazineArticleReadActivity.class).putExtra("wherefrom", "picked")
                                .putExtra("page_num", 1).putExtra("position", position)
                                .putExtra("magazine_articles", mHealthArticlesAdapter.getData()), REQUEST_B);
            }
        });

    }

    @Override
    public void loadData() { // 加载页面数据
        getAdvertising();
        getFiveStarMagazineDataFromNet();
        // The hot-listen request is skipped when the grid already has items, or when its adapter
        // is null, and the flag is then set true right away. This keeps a reload from appending
        // the same items again.
        if (mListenGridViewAdapter != null && mListenGridViewAdapter.getCount() <= 0) {
            getHotListenDataFromNet();
        } else {
            isSuccess_listen = true;
            tryToShowNormalView();
        }
        // The picked and health lists are two calls to one method, told apart by the isHealth
        // argument.
        getPickedArticleDataFromNet(false);
        getPickedArticleDataFromNet(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        timer.cancel();
        if (mNotifyBroadcastReceiver != null)
            getActivity().unregisterReceiver(mNotifyBroadcastReceiver);
        if (mNotifyHealthReceiver != null)
            getActivity().unregisterReceiver(mNotifyHealthReceiver);
    }

    @Override
    public void tryToShowNormalView() {
        // The normal view is shown only once every section has reported success. Each failure
        // callback calls showErrorView instead.
        if (isSuccess_ad && isSuccess_article && isSuccess_health && isSuccess_listen && isSuccess_fivestar) {
            super.tryToShowNormalView();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_B && resultCode == Activity.RESULT_OK) {
            ArrayList<Integer> supportedIds = data.getIntegerArrayListExtra("supporedIds");
            if (supportedIds != null && supportedIds.size() > 0) {
                // Two broadcasts with the same id list go out, and then the picked adapter is
                // updated directly. The health adapter gets no direct update here.
                getActivity().sendBroadcast(new Intent("updatePicked1").putExtra("supporedIds", supportedIds));
                getActivity().sendBroadcast(new Intent("updatePicked2").putExtra("supporedIds", supportedIds));
                mPickedArticlesAdapter.update(supportedIds);
            }
        }
    }
}
