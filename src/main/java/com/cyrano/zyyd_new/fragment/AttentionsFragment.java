/*
 * Shows the user's subscribed magazines, or a recommended-follow grid when there are none, inside
 * a pull-to-refresh scroll view. onStart and loadData choose a path by network and login state. A
 * logged-in user triggers both the subscription request and the recommendation request; a
 * logged-out user gets only recommendations plus the login/register bar. Both HTTP callbacks parse
 * the JSON into fields and then post GETSUBSCRIBESUCCESS to mHandler, which picks a grid from
 * whatever mySubscribeInfos holds at that moment. Failures show the error view and set click,
 * which lets a later loadData retry the requests.
 */
package com.cyrano.zyyd_new.fragment;

import android.annotation.SuppressLint;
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
 * 关注界面
 *
 */
public class AttentionsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The two grids share one screen: after each handler message exactly one is visible,
     * grid_magazine_atten when subscriptions exist and grid_magazine_recommend otherwise.
     */
    private GridView grid_magazine_recommend,grid_magazine_atten;

    private PullToRefreshScrollView mScrollView;//整个视图控制是否有mScrollView整体控制
    private ImageView search_button;//搜索按钮
    private View include_attention;//推荐关注标题栏
    private TextView text_more,module_name;//more字样，栏目名称
    /**
     * Gates loadData: while false, loadData only shows the error view. It becomes true once a
     * network check or a request has failed, and nothing here sets it back to false.
     */
    private boolean click;

    /**
     * 推荐关注接口返回值
     */
    private ModulePageInfo mPageInfo_recomment;
    private StatusInfo statusInfo;//接口返回状态
    /**
     * Replaced as a whole by each successful recommendation response, then wrapped in a new
     * MyAttentionAdapter.
     */
    private List<AttentionRecommendInfo> attentionRecommendInfos = new ArrayList<AttentionRecommendInfo>();//关注接口详情
    private MyAttentionAdapter myAttentionAdapter = null;

    /**
     * 订阅接口返回值
     */
    private MySubscribeListAdapter mySubscribeListAdapter;
    private ModulePageInfo mPageInfo_attention;
    /**
     * Decides which grid the handler shows: null or empty means the recommendation grid. onResume
     * sets it to null when logged out, status code 105 sets it to null, and status code 100
     * replaces it with the parsed list.
     */
    private List<MySubscribeInfo> mySubscribeInfos = new ArrayList<MySubscribeInfo>();//我的订阅接口详情
    /**
     * 无关注布局
     */
    private View ll_no_attetion;

    /**
     * 无关注时 登陆 注册按钮和父布局
     */
    private TextView txt_login,txt_register;
    private View layout_login_register;

    /**
     * The only request kind getAttentionList builds parameters for; with it, getSubscribeList
     * always receives PAGELIMITNUM and 1.
     */
    private final int DOWNREFRESH = 1;//下拉刷新操作

    private final int PAGELIMITNUM = 15;//接口请求参数，每页显示数量

    /**
     * Message code sent by both response paths and by onResume; mHandler handles it to redraw grid
     * visibility.
     */
    private final int GETSUBSCRIBESUCCESS = 11;//获取订阅接口成功

    private Gson gson = null;
    /**当前用户user_id*/
    private String user_id;

    @Override
    protected int getRootViewResId() {
        return R.layout.fragment_attentions;
    }

    @Override
    public void initView() {
        search_button = (ImageView) this.findViewById(R.id.search_button);
        txt_login = (TextView) findViewById(R.id.txt_login);
        txt_register = (TextView) findViewById(R.id.txt_register);
        layout_login_register=findViewById(R.id.layout_login_register);
        grid_magazine_atten = (GridView) rootView.findViewById(R.id.grid_magazine_atten);
        grid_magazine_recommend = (GridView) rootView.findViewById(R.id.grid_magazine_recommend);
        // Both the title and the more label sit inside the include_attention header layout, so
        // they are looked up through that view rather than directly from rootView.
        module_name = (TextView) rootView.findViewById(R.id.include_attention).findViewById(R.id.module_name);
        module_name.setText("推荐关注");
        text_more = (TextView) rootView.findViewById(R.id.include_attention).findViewById(R.id.text_more);
        text_more.setVisibility(View.GONE);
        include_attention = findViewById(R.id.include_attention);
        ll_no_attetion=findViewById(R.id.ll_no_attetion);
        mScrollView=(PullToRefreshScrollView)findViewById(R.id.layout_normal);
        // BOTH also enables pull-up, but pull-up only ends the refresh and loads nothing.
        mScrollView.setMode(PullToRefreshBase.Mode.BOTH);
        mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                if (PersonUtil.isLogin(getActivity())){
                    getAttentionList(DOWNREFRESH);
                }
                // Ends the indicator right away instead of waiting for the request; the response
                // callbacks also call onRefreshComplete.
                mScrollView.onRefreshComplete();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                mScrollView.onRefreshComplete();
            }
        });
    }

    @Override
    public void initEvent() {
        search_button.setOnClickListener(this);
        txt_login.setOnClickListener(this);
        txt_register.setOnClickListener(this);
    }

    @Override
    public void loadData() {

        // Retry path: it refetches only after click has been set by an earlier failure, and
        // otherwise leaves the error view showing. The fetch branch matches onStart.
        dismissAllViews();
        if (!click) {
            showErrorView();
        } else {
            if (Utils.isNetworkAvailable(getActivity())) {
                //判断是否登录
                if (PersonUtil.isLogin(getActivity())) {
                    layout_login_register.setVisibility(View.GONE);

                    //获取当前登录用户信息
                    user_id = PersonUtil.getCurrentUserId(getActivity());

                    module_name.setText("推荐关注");
                    getAttentionList(DOWNREFRESH);
                    getRecommendAttention();
                } else {
                    layout_login_register.setVisibility(View.VISIBLE);
                    module_name.setText("推荐关注");
                    getRecommendAttention();//未登录状态下加载
                    // Logged-out users get the normal view here, because no subscription response
                    // will arrive to call tryToShowNormalView.
                    tryToShowNormalView();
                    include_attention.setVisibility(View.VISIBLE);
                }
            } else {
                showErrorView();
                click = true;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // One Intent serves all three buttons, and only the target class differs. Any other id
        // falls through without starting anything.
        Intent intent = new Intent();
        switch (v.getId()){
            case R.id.search_button://点击搜索按钮
                intent.setClass(getActivity(),SearchActivity.class);
                startActivity(intent);
                break;
            case R.id.txt_login://点击登陆
                intent.setClass(getActivity(),LoginActivity.class);
                startActivity(intent);
                break;
            case R.id.txt_register://点击注册
                intent.setClass(getActivity(),RegisterActivity.class);
                startActivity(intent);
                break;

        }
    }

    //刷新loadData方法
    @Override
    public void onStart() {
        super.onStart();

        // Runs the same network/login branching as loadData on every start but does not check
        // click, so coming back to the fragment refetches both lists.
        dismissAllViews();
        if (Utils.isNetworkAvailable(getActivity())) {
            //判断是否登录
            if (PersonUtil.isLogin(getActivity())) {
                layout_login_register.setVisibility(View.GONE);

                //获取当前登录用户信息
                user_id = PersonUtil.getCurrentUserId(getActivity());

                module_name.setText("推荐关注");
                getAttentionList(DOWNREFRESH);
                getRecommendAttention();
            } else {
                layout_login_register.setVisibility(View.VISIBLE);
                module_name.setText("推荐关注");
                getRecommendAttention();//未登录状态下
                tryToShowNormalView();
                include_attention.setVisibility(View.VISIBLE);
            }
        } else {
            showErrorView();
            click = true;
        }

    }

    //更新关注信息
    @Override
    public void onResume() {
        super.onResume();
        // Drops a logged-out user's subscriptions and asks the handler to redraw. The handler then
        // shows the recommendation grid and hides the no-attention layout.
        if (!PersonUtil.isLogin(getActivity())){
            mySubscribeInfos = null;
            //异步更新转发给主线程更新UI
            Message msg = mHandler.obtainMessage();
            msg.what = GETSUBSCRIBESUCCESS;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * 推荐关注接口
     */
    private void getRecommendAttention(){
        // Posts the push-list act with a JSON param built from user_id and "1". On status code 100
        // it parses page_info and column_info.columndetail, puts a fresh adapter on the
        // recommendation grid and posts GETSUBSCRIBESUCCESS so the handler decides which grid to
        // show.
        gson = new Gson();
        RequestParams params = new RequestParams();
        params.put("act", "module.app.push.list");
        Param param = ParamsFactory.getAttentionRecommendParam(user_id,"1");
        params.put("param", gson.toJson(param));
        System.out.println("关注推荐列表接口http://api.magreader.example/open_api/rest2.php?act=module.app.push.list&param=" + gson.toJson(param));
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configCurrentHttpCacheExpiry(10 * 1000);
        HttpClient.post("http://api.magreader.example/open_api/rest2.php", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                System.out.println("关注推荐接口返回值" + responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    // Parsing uses a Gson with HTML escaping disabled. The field is overwritten,
                    // so the next request starts again from a plain Gson.
                    gson = new GsonBuilder().disableHtmlEscaping().create();

                    statusInfo = gson.fromJson(jsonObject.getJSONObject("result").getString("status_info"),StatusInfo.class);
                    // Any other status code leaves the previous recommendation list and adapter in
                    // place and posts no message.
                    if (statusInfo.getStatus_code() == 100){
                        mPageInfo_recomment = gson.fromJson(jsonObject.getJSONObject("result").getString("page_info")
                                ,new TypeToken<ModulePageInfo>(){}.getType());
                        attentionRecommendInfos = gson.fromJson(jsonObject.getJSONObject("result").getJSONObject("column_info")
                                .getString("columndetail"),new TypeToken<List<AttentionRecommendInfo>>(){}.getType());

                        Log.i("关注栏精选推荐", attentionRecommendInfos.toString());

                        myAttentionAdapter = new MyAttentionAdapter(getActivity(), attentionRecommendInfos);
                        grid_magazine_recommend.setAdapter(myAttentionAdapter);
                        // A transparent selector removes the grid's default pressed highlight.
                        grid_magazine_recommend.setSelector(new ColorDrawable(0));
                        mScrollView.onRefreshComplete();
                        Message msg = mHandler.obtainMessage();
                        msg.what = GETSUBSCRIBESUCCESS;
                        mHandler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed body is handled like a network failure: the error view is shown
                    // and click is set so loadData can retry.
                    showErrorView();
                    click = true;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                mScrollView.onRefreshComplete();
                showErrorView();
                click = true;

            }
        });
    }

    /**
     * 订阅接口
     */
    private void getAttentionList(int state){
        gson = new Gson();
        RequestParams params = new RequestParams();
         Param param = null;
        // Only DOWNREFRESH produces a Param; it requests PAGELIMITNUM items with 1 as the last
        // argument.
        switch (state) {
            case DOWNREFRESH:
                param = ParamsFactory.getSubscribeList(user_id,PAGELIMITNUM,1);
                break;
        }
        params.put("act", "member.user.subscribe.list");
        params.put("param", gson.toJson(param));
        System.out.println("关注接口http://api.magreader.example/open_api/rest2.php?act=member.user.subscribe.list&param=" + gson.toJson(param));
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configCurrentHttpCacheExpiry(10 * 1000);
        HttpClient.post("http://api.magreader.example/open_api/rest2.php", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                System.out.println("关注列表返回值" + responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    gson = new GsonBuilder().disableHtmlEscaping().create();

                    statusInfo = gson.fromJson(jsonObject.getJSONObject("result")
                            .getString("status_info"), StatusInfo.class);
                    // The message is obtained before the status check so both the 100 and the 105
                    // branch can send it.
                    Message msg = mHandler.obtainMessage();
                    // Status 100 stores the parsed user_subscribe_list and status 105 clears the
                    // list to null. In both cases the handler redraws and the normal view is
                    // shown. Other codes change nothing but the refresh indicator.
                    if (statusInfo.getStatus_code() == 100) {
                        //异步加载转发给主线程更新
                        switch (state) {
                            case DOWNREFRESH:
                                mPageInfo_attention = gson.fromJson(jsonObject.getJSONObject("result").
                                                getString("page_info")
                                        , new TypeToken<ModulePageInfo>() {
                                }.getType());
                                mySubscribeInfos = gson.fromJson(jsonObject.getJSONObject("result").
                                                getString("user_subscribe_list")
                                        , new TypeToken<List<MySubscribeInfo>>() {
                                }.getType());
                                msg.what = GETSUBSCRIBESUCCESS;
                                mHandler.sendMessage(msg);
                                tryToShowNormalView();
                                break;

                        }

                    }else if (statusInfo.getStatus_code() == 105){
                        mySubscribeInfos = null;
                        msg.what = GETSUBSCRIBESUCCESS;
                        mHandler.sendMessage(msg);
                        tryToShowNormalView();
                        mScrollView.onRefreshComplete();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    mScrollView.onRefreshComplete();
                    showErrorView();
                    click = true;
                }
                // Runs after the status branches and after a caught JSONException, so the pull
                // indicator stops whatever status code came back.
                mScrollView.onRefreshComplete();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                mScrollView.onRefreshComplete();
                showErrorView();
                click = true;
            }
        });
    }

    /**
     * 关注列表样式
     */

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        // The no-argument Handler is bound to the Looper of the thread that created the fragment,
        // so view changes posted from the HTTP callbacks run there. Both requests post the same
        // code, so the last message to arrive decides the layout from the current
        // mySubscribeInfos.
        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {
                case GETSUBSCRIBESUCCESS:
                    /**有订阅时显示订阅列表，否则显示推荐关注*/
                    if (mySubscribeInfos!=null && mySubscribeInfos.size()!= 0
                            ){
                        include_attention.setVisibility(View.GONE);
                        ll_no_attetion.setVisibility(View.GONE);
                        mySubscribeListAdapter = new MySubscribeListAdapter(
                                getActivity(), mySubscribeInfos);
                        //初始化内容加载布局
                        grid_magazine_atten.setAdapter(mySubscribeListAdapter);
                        grid_magazine_atten.setSelector(new ColorDrawable(0));//设置此项禁用黄色
                        grid_magazine_recommend.setVisibility(View.GONE);
                        grid_magazine_atten.setVisibility(View.VISIBLE);
                    }else {
                        module_name.setText("推荐关注");
                        // Only the recommendation page info is reset, to an empty object; the list
                        // and adapter already on the recommendation grid stay as they are.
                        mPageInfo_recomment = new ModulePageInfo();
                        grid_magazine_atten.setVisibility(View.GONE);
                        // The no-attention layout appears only for logged-in users with no
                        // subscriptions; logged-out users see layout_login_register instead, which
                        // onStart and loadData make visible.
                        ll_no_attetion.setVisibility(PersonUtil.isLogin(getActivity())?View.VISIBLE:View.GONE);
                        include_attention.setVisibility(View.VISIBLE);
                        grid_magazine_recommend.setVisibility(View.VISIBLE);
                    }


                    break;
            }
        }
    };


}
