/*
 * Shows a logged-in user's subscribed magazines in a grid, and falls back to a recommended list
 * when the user is not logged in or has no subscriptions. onStart picks the path. When logged in,
 * it calls getAttentionList, whose parsed reply passes through mHandler, which either binds the
 * subscription adapter or switches to recommendations. When not logged in, it calls
 * getRecommendAttention directly. Pulls in both directions repeat that choice using login state
 * and the isEmpty flag, while each list keeps its own ModulePageInfo for paging. Two static
 * helpers post subscribe and unsubscribe requests to the same endpoint and do nothing with the
 * reply.
 */
package com.cyrano.zyyd_new.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lidroid.xutils.HttpUtils;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.cyrano.read1.R;
import com.cyrano.zyyd_new.attention.adapter.MyAttentionAdapter;
import com.cyrano.zyyd_new.attention.adapter.MySubscribeListAdapter;
import com.cyrano.zyyd_new.attention.info.AttentionRecommendInfo;
import com.cyrano.zyyd_new.attention.info.MySubscribeInfo;
import com.cyrano.zyyd_new.common.BaseFragment;
import com.cyrano.zyyd_new.info.ModulePageInfo;
import com.cyrano.zyyd_new.info.StatusInfo;
import com.cyrano.zyyd_new.info.params.Param;
import com.cyrano.zyyd_new.info.params.ParamsFactory;
import com.cyrano.zyyd_new.person.activity.LoginActivity;
import com.cyrano.zyyd_new.person.activity.RegisterActivity;
import com.cyrano.zyyd_new.search.SearchActivity;
import com.cyrano.zyyd_new.utils.HttpClient;
import com.cyrano.zyyd_new.utils.PersonUtil;
import com.cyrano.zyyd_new.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description : 推荐的杂志/邦
 */
public class AttentionFragment extends BaseFragment implements View.OnClickListener {

    private View include_attention;
    private View empty;
    private ImageView search_button;
    private TextView text_more;
    /**
     * Both adapters are bound to this one grid, so whichever list was handled last decides what
     * the user sees.
     */
    private GridView gridView = null;
    private MyAttentionAdapter myAttentionAdapter = null;
    private MySubscribeListAdapter mySubscribeListAdapter;
    private String user_id = null;
    private Gson gson = null;
    /**
     * Request modes: DOWNREFRESH asks for the first page and UPREFRESH for the page after the
     * current one. PAGELIMITNUM is the page size sent with subscription-list requests.
     */
    private final int DOWNREFRESH = 1;
    private final int UPREFRESH = 2;
    private final int PAGELIMITNUM = 15;
    private TextView module_name;

    //分割线
    private View textview_atten_separator;
    //滚动条
    private PullToRefreshScrollView mScrollView;
    //登录注册
    private View layout_login_register;
    private View txt_login;
    private View txt_register;
    //是否为推荐
    private boolean isEmpty;
    /**
     * Holds the status of the most recent reply from either list request; each reply overwrites
     * it.
     */
    private StatusInfo statusInfo;
    /**
     * Replaced by a first-page reply and appended to by each later page, so it holds every
     * subscription page loaded since the last first-page load.
     */
    private List<MySubscribeInfo> mySubscribeInfos = new ArrayList<MySubscribeInfo>();
    private List<AttentionRecommendInfo> attentionRecommendInfos = new ArrayList<AttentionRecommendInfo>();
    /**
     * Page counters from the latest subscription reply, read to decide whether another page exists
     * and which one to ask for.
     */
    private ModulePageInfo mPageInfo_attention;
    /**
     * Page counters from the latest recommendation reply; the next recommendation request asks for
     * its current page plus one.
     */
    private ModulePageInfo mPageInfo_recomment;
    /**
     * Message code sent once a subscription page has been parsed into mySubscribeInfos.
     */
    private final int GETSUBSCRIBESUCCESS = 11;
    private final int GETSUBSCRIBESUCCESS_LOGIN = 13;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GETSUBSCRIBESUCCESS:
                    // A non-empty list means the user has subscriptions. The recommendation header
                    // and empty view are hidden, and isEmpty is cleared so later pulls keep using
                    // the subscription list.
                    if (mySubscribeInfos != null && mySubscribeInfos.size() != 0) {
                        mySubscribeListAdapter = new MySubscribeListAdapter(getActivity(), mySubscribeInfos);
                        gridView.setAdapter(mySubscribeListAdapter);
                        // A colour value of 0 is fully transparent, so grid items show no pressed
                        // highlight.
                        gridView.setSelector(new ColorDrawable(0));
                        isEmpty = false;
                        empty.setVisibility(View.GONE);
                        include_attention.setVisibility(View.GONE);
                        //分割线
                        textview_atten_separator.setVisibility(View.VISIBLE);
                    } else {
                        //设置标题
                        module_name.setText("推荐期刊");
                        // 是否为推荐
                        isEmpty = true;
                        empty.setVisibility(View.VISIBLE);
                        // 显示推荐列表界面
                        mPageInfo_recomment = new ModulePageInfo();
                        // With no subscriptions, the recommendation list takes over the grid and
                        // isEmpty makes later pulls load recommendations. Its page info is
                        // replaced first so earlier recommendation paging is dropped.
                        getRecommendAttention(UPREFRESH);
                        //分割线
                        textview_atten_separator.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Subscription paging is reset on every start; the first-page reply then replaces this
        // object with the server's counters.
        mPageInfo_attention = new ModulePageInfo();
        if (Utils.isNetworkAvailable(getActivity())) {
            if (PersonUtil.isLogin(getActivity())) {
                //已登录时隐藏登陆注册按钮
                if (layout_login_register != null) {
                    layout_login_register.setVisibility(View.GONE);
                }
                // The stored user id is reused by later pull requests and by the recommendation
                // request.
                user_id = PersonUtil.getCurrentUserId(getActivity());
                getAttentionList(DOWNREFRESH);
                // The empty view stays visible until the handler knows whether the user has any
                // subscriptions.
                empty.setVisibility(View.VISIBLE);
            } else {
                //设置标题
                module_name.setText("推荐期刊");
                // 未登录时显示订阅推荐列表界面
                mPageInfo_recomment = new ModulePageInfo();
                // A user who is not logged in only ever sees recommendations, together with the
                // login and register buttons.
                getRecommendAttention(UPREFRESH);
                empty.setVisibility(View.GONE);
                //显示登陆注册按钮
                layout_login_register.setVisibility(View.VISIBLE);
            }
        } else {
            // With no network, no request is sent and the error view is shown.
            showErrorView();
        }
        tryToShowNormalView();
        System.out.println("zzzonStart()");
    }

    /**
     * 获取推荐期刊列表
     */
    private void getRecommendAttention(int state) {
        RequestParams params = new RequestParams();
        params.put("act", "module.app.push.list");
        Param param = null;
        // DOWNREFRESH always asks for page "1". UPREFRESH asks for the current page plus one, so
        // after a reply reporting page 2 it asks for "3". Without recommendation page info, it
        // builds subscription-list parameters for page 1 instead.
        switch (state) {
            case DOWNREFRESH:
                param = ParamsFactory.getAttentionRecommendParam(user_id, "1");
                break;
            case UPREFRESH:
                if (mPageInfo_recomment != null) {
                    param = ParamsFactory.getAttentionRecommendParam(user_id, (mPageInfo_recomment.getCurrent_page_num() + 1) + "");
                } else {
                    param = ParamsFactory.getSubscribeList(user_id, PAGELIMITNUM, 1);
                }
                break;
            default:
                break;
        }

        gson = new Gson();
        // The parameter object is sent as a JSON string under "param", next to the "act" name that
        // selects the server operation.
        params.put("param", gson.toJson(param));
        System.out.println("关注推荐列表接口http://api.reader.example/open_api/rest2.php?act=module.app.push.list&param=" + gson.toJson(param));

        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configCurrentHttpCacheExpiry(1000 * 10);

        HttpClient.post("http://api.reader.example/open_api/rest2.php", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                System.out.println("关注推荐接口返回值" + responseBody);
                try {
                    // The reply nests everything under "result": status_info, page_info and
                    // column_info.columndetail, which holds the recommended items.
                    JSONObject jsonObject = new JSONObject(responseBody);
                    gson = new GsonBuilder().disableHtmlEscaping().create();
                    statusInfo = gson.fromJson(jsonObject.getJSONObject("result").getString("status_info"), StatusInfo.class);
                    // Only status 100 updates the grid. Any other status leaves it as it was; the
                    // refresh indicator stops after every reply.
                    if (statusInfo.getStatus_code() == 100) {
                        // Storing the reply's page info lets the next UPREFRESH ask for the page
                        // after this one.
                        mPageInfo_recomment = gson.fromJson(jsonObject.getJSONObject("result").getString("page_info"), new TypeToken<ModulePageInfo>() {
                        }.getType());
                        // The list is replaced rather than appended, so the grid shows only the
                        // most recently loaded recommendation page.
                        attentionRecommendInfos = gson.fromJson(jsonObject.getJSONObject("result").getJSONObject("column_info").getString("columndetail"), new TypeToken<List<AttentionRecommendInfo>>() {
                        }.getType());
                        Log.i("关注栏精选推荐", attentionRecommendInfos.toString());
                        gridView.setVisibility(View.VISIBLE);
                        myAttentionAdapter = new MyAttentionAdapter(getActivity(), attentionRecommendInfos);
                        gridView.setAdapter(myAttentionAdapter);
                        gridView.setSelector(new ColorDrawable(0));
                        tryToShowNormalView();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that is not valid JSON, or lacks one of the expected keys, ends here
                    // and shows the error view.
                    showErrorView();
                }
                // Stops the pull indicator whatever the status code was.
                mScrollView.onRefreshComplete();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Network or HTTP failures stop the indicator and switch to the error view.
                mScrollView.onRefreshComplete();
                showErrorView();
            }
        });
    }

    /**
     * 已登入的情况下获取期刊/邦列表
     */
    private void getAttentionList(int state) {
        // Replaces the shared gson field. The reply handler replaces it again with an instance
        // that leaves HTML characters unescaped.
        gson = new Gson();
        RequestParams params = new RequestParams();
        Param param = null;
        switch (state) {
            /**
             * 下拉刷新
             */
            case DOWNREFRESH:
                // A pull-down always reloads from page 1 with PAGELIMITNUM items.
                param = ParamsFactory.getSubscribeList(user_id, PAGELIMITNUM, 1);
                break;
            /**
             * 上拉加载更多
             */
            case UPREFRESH:
                if (mPageInfo_attention != null) {
                    // More pages are requested only while current < total, with 15 items per page.
                    // For example, current 2 of 3 requests page 3. At the last page a toast is
                    // shown and no request is sent.
                    if (mPageInfo_attention.getCurrent_page_num() < mPageInfo_attention.getTotal_page_num()) {
                        param = ParamsFactory.getSubscribeList(user_id, PAGELIMITNUM, mPageInfo_attention.getCurrent_page_num() + 1);
                    } else {
                        // At the last page, the user is told there is nothing more to load.
                        Toast.makeText(getActivity(), "已经没有更多", Toast.LENGTH_SHORT).show();
                        mScrollView.onRefreshComplete();
                        // Returning here skips the request, which is why the indicator is stopped
                        // just before.
                        return;
                    }
                }
                break;
        }
        // Unlike getRecommendAttention, this sets "act" after choosing the parameters. Both
        // requests go to the same URL.
        params.put("act", "member.user.subscribe.list");
        params.put("param", gson.toJson(param));
        System.out.println("关注接口http://api.reader.example/open_api/rest2.php?act=member.user.subscribe.list&param=" + gson.toJson(param));
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configCurrentHttpCacheExpiry(1000 * 10);
        HttpClient.post("http://api.reader.example/open_api/rest2.php", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                System.out.println("关注列表返回值" + responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    gson = new GsonBuilder().disableHtmlEscaping().create();
                    statusInfo = gson.fromJson(jsonObject.getJSONObject("result").getString("status_info"), StatusInfo.class);
                    if (statusInfo.getStatus_code() == 100) {
                        Message msg = mHandler.obtainMessage();
                        // The callback reads the method's state argument, which is possible
                        // because the argument is never reassigned.
                        switch (state) {
                            case DOWNREFRESH:
                                // A first-page reply replaces both the page counters and the whole
                                // subscription list.
                                mPageInfo_attention = gson.fromJson(jsonObject.getJSONObject("result").getString("page_info"), new TypeToken<ModulePageInfo>() {
                                }.getType());
                                mySubscribeInfos = gson.fromJson(jsonObject.getJSONObject("result").getString("user_subscribe_list"), new TypeToken<List<MySubscribeInfo>>() {
                                }.getType());
                                // The handler, not this callback, decides between the subscription
                                // grid and the recommendation fallback.
                                msg.what = GETSUBSCRIBESUCCESS;
                                mHandler.sendMessage(msg);
                                tryToShowNormalView();
                                break;
                            case UPREFRESH:
                                mPageInfo_attention = gson.fromJson(jsonObject.getJSONObject("result").getString("page_info"), new TypeToken<ModulePageInfo>() {
                                }.getType());
                                // A later page is parsed into its own list and appended. For
                                // example, 15 items on page 1 plus 15 on page 2 give 30, and the
                                // handler then builds a new adapter over all of them.
                                List<MySubscribeInfo> mySubscribeInfos_list = gson.fromJson(jsonObject.getJSONObject("result").getString("user_subscribe_list"), new TypeToken<List<MySubscribeInfo>>() {
                                }.getType());
                                mySubscribeInfos.addAll(mySubscribeInfos_list);
                                msg.what = GETSUBSCRIBESUCCESS;
                                mHandler.sendMessage(msg);
                                tryToShowNormalView();
                                break;
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    mScrollView.onRefreshComplete();
                }
                // Runs after every reply that reaches onSuccess, including statuses other than
                // 100, which change neither list.
                mScrollView.onRefreshComplete();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failed request leaves the existing list data untouched and shows the error
                // view.
                mScrollView.onRefreshComplete();
                showErrorView();
            }
        });
    }

    /**
     * 关注加订阅
     */
    public static void getAttentionAdd(Context context, String user_id, String resource_id) {
        Gson gson_add = new Gson();
        RequestParams params = new RequestParams();
        Param param = ParamsFactory.getMagazineSubscribe(user_id, "m", "2", resource_id, "1");
        params.put("act", "member.user.subscribe.add");
        params.put("param", gson_add.toJson(param));
        System.out.println("关注添加接口http://api.reader.example/open_api/rest2.php?act=module.app.push.list&param=" + gson_add.toJson(param));
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configCurrentHttpCacheExpiry(1000 * 10);
        HttpClient.post(context, "http://api.reader.example/open_api/rest2.php", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }
        });
    }

    /**
     * 关注取消
     */
    public static void getAttentionCancle(Context context, String user_id, String resource_id) {
        Gson gson_cancle = new Gson();
        RequestParams params = new RequestParams();
        Param param = ParamsFactory.getCancleSubscribe(user_id, resource_id);
        params.put("act", "member.user.subscribe.cancle");
        params.put("param", gson_cancle.toJson(param));
        System.out.println("关注取消接口http://api.reader.example/open_api/rest2.php?act=module.app.push.list&param=" + gson_cancle.toJson(param));
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configCurrentHttpCacheExpiry(1000 * 10);
        HttpClient.post(context, "http://api.reader.example/open_api/rest2.php", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }
        });
    }

    @Override
    protected int getRootViewResId() {
        return R.layout.fragment_attention;
    }

    @Override
    public void initView() {
        //登陆注册界面
        layout_login_register = findViewById(R.id.layout_login_register);
        txt_login = findViewById(R.id.txt_login);
        txt_register = findViewById(R.id.txt_register);
        //空界面
        empty = findViewById(R.id.empty);
        //推荐栏
        include_attention = rootView.findViewById(R.id.include_attention);
        module_name = (TextView) rootView.findViewById(R.id.include_attention).findViewById(R.id.module_name);
        // Default header title; the recommendation paths later change it.
        module_name.setText("精选推荐");
        text_more = (TextView) rootView.findViewById(R.id.include_attention).findViewById(R.id.text_more);
        // INVISIBLE hides the "more" label but keeps its space in the header layout.
        text_more.setVisibility(View.INVISIBLE);
        //搜索
        search_button = (ImageView) rootView.findViewById(R.id.search_button);
        //分割线
        textview_atten_separator = rootView.findViewById(R.id.textview_atten_separator);
        gridView = (GridView) rootView.findViewById(R.id.grid_magazine_atten);
        //默认界面
        mScrollView = (PullToRefreshScrollView) findViewById(R.id.layout_normal);
        // BOTH enables the pull-down and pull-up gestures handled in initEvent.
        mScrollView.setMode(PullToRefreshBase.Mode.BOTH);
    }

    @Override
    public void initEvent() {
        search_button.setOnClickListener(this);
        //登陆界面
        txt_login.setOnClickListener(this);
        txt_register.setOnClickListener(this);
        //滚动条刷新
        mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // 已登录且有关注时刷新关注列表，否则加载推荐列表
                if (PersonUtil.isLogin(getActivity()) == true && isEmpty != true) {
                    getAttentionList(DOWNREFRESH);
                } else {
                    // Pulling down on recommendations also uses UPREFRESH, so it asks for the next
                    // recommendation page rather than page 1.
                    getRecommendAttention(UPREFRESH);
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // 已登录且有关注时加载下一页，否则加载推荐列表
                if (PersonUtil.isLogin(getActivity()) == true && isEmpty != true) {
                    // Loads the next subscription page, or shows the "no more" toast when the last
                    // page is already loaded.
                    getAttentionList(UPREFRESH);
                } else {
                    getRecommendAttention(UPREFRESH);
                }
            }
        });
    }

    @Override
    public void loadData() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //登录、注册
            case R.id.txt_register:
                Intent intent2 = new Intent(getActivity(), RegisterActivity.class);
                startActivity(intent2);
                break;
            case R.id.search_button:
                //搜索
                Intent intent_search = new Intent();
                intent_search.setClass(getActivity(), SearchActivity.class);
                startActivity(intent_search);
                break;
            case R.id.txt_login:
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
                break;
        }
    }
}
