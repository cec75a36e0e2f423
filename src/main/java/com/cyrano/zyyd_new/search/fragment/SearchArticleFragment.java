/*
 * Shows the article results of a search as a list that grows page by page when the user pulls up
 * at its end. The first page comes in the fragment arguments and loadData shows it. Each later
 * pull posts a search request for the page after mPageInfo's current one and appends the rows that
 * come back. mPageInfo is the state shared by onRefresh and the response handler: it decides
 * whether a pull fetches or only shows the "no more" toast through mHandler. onDestroy clears
 * pending messages and unregisters the receiver set up in initView.
 */
package com.cyrano.zyyd_new.search.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.cyrano.zyyd_new.adapter.MagazineArticlesListAdapter;
import com.cyrano.zyyd_new.common.BaseFragment;
import com.cyrano.zyyd_new.common.NotifyBroadcastReceiver;
import com.cyrano.zyyd_new.info.MagazineArticleListInfo;
import com.cyrano.zyyd_new.info.ModulePageInfo;
import com.cyrano.zyyd_new.info.StatusInfo;
import com.cyrano.zyyd_new.info.params.Param;
import com.cyrano.zyyd_new.info.params.ParamsFactory;
import com.cyrano.zyyd_new.magazine.activtity.MagazineArticleReadActivity;
import com.cyrano.zyyd_new.utils.HttpClient;
import com.cyrano.zyyd_new.utils.PersonUtil;
import com.cyrano.zyyd_new.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * describe : 搜索文章Fragment
 */
public class SearchArticleFragment extends BaseFragment {

    private PullToRefreshListView mListView;
    /**
     * Paging state: the page already shown and the total page count. initView starts it at 1 of 2,
     * and each code-100 response replaces it.
     */
    private ModulePageInfo mPageInfo;
    private MagazineArticlesListAdapter mAdapter;
    private String currentUserId;
    private String keyword;
    private NotifyBroadcastReceiver mNotifyBroadcastReceiver;

    /**
     * Message 1 is the only one handled: it ends the pull and tells the user there are no more
     * pages. onRefresh sends it with a one-second delay once the last page is shown.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    mListView.onRefreshComplete();
                    Toast.makeText(getActivity(), "已经没有更多", Toast.LENGTH_SHORT)
                            .show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The system recreates fragments through this constructor, and the keyword and first page then
     * come back from the saved arguments.
     */
    public SearchArticleFragment() {
        super();
    }

    /**
     * Keyword and first page go into the arguments Bundle rather than fields, so initView and
     * loadData read them the same way after a recreation. The log call dereferences the list, so
     * it must not be null.
     */
    public SearchArticleFragment(String keyword, ArrayList<MagazineArticleListInfo> articleListInfos) {
        Bundle bundle = new Bundle();
        bundle.putString("keyword", keyword);
        bundle.putSerializable("data", articleListInfos);
        setArguments(bundle);
        Log.e("加载文章", articleListInfos.toString());
    }

    @Override
    protected int getRootViewResId() {
        return R.layout.fragment_search_article;
    }

    @Override
    public void initView() {
        currentUserId = PersonUtil.getCurrentUserId(getActivity());
        keyword = getArguments().getString("keyword");
        // Page 1 counts as shown because it comes from the arguments. Total is set to 2, so the
        // first pull passes the current<total check and asks for page 2 before any page_info has
        // arrived.
        mPageInfo = new ModulePageInfo();
        mPageInfo.setCurrent_page_num(1);
        mPageInfo.setTotal_page_num(2);
        mListView = (PullToRefreshListView) findViewById(R.id.layout_normal);
        // Only a pull at the end of the list triggers onRefresh, which loads the next page; there
        // is no pull-down refresh.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        mAdapter = new MagazineArticlesListAdapter(getActivity());
        // After the base receiver has handled the event, it is rebroadcast as "update_content".
        // SearchContentFragment listens for that action to redraw its own article preview.
        // A retry runs initView again, so the receiver of the previous adapter is dropped first.
        if (mNotifyBroadcastReceiver != null) getActivity().unregisterReceiver(mNotifyBroadcastReceiver);
        mNotifyBroadcastReceiver = new NotifyBroadcastReceiver(mAdapter){
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                getActivity().sendBroadcast(new Intent("update_content"));
            }
        };
        getActivity().registerReceiver(mNotifyBroadcastReceiver, NotifyBroadcastReceiver.getIntentFilter());
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void initEvent() {
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Without a network the pull ends at once, with no request and no change to
                // mPageInfo.
                if (!Utils.isNetworkAvailable(getActivity())) {
                    Toast.makeText(getActivity(), "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
                    mListView.onRefreshComplete();
                    return;
                }
                // Example: after a response with current page 3 and total 3, the check 3<3 fails.
                // No request is sent, and the "no more" message ends the pull a second later.
                if (mPageInfo.getCurrent_page_num() < mPageInfo.getTotal_page_num()) {
                    getArticleDataFromNet();
                } else {
                    mHandler.sendEmptyMessageDelayed(1, 1000);
                }
            }
        });
        mListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position from the inner ListView counts the header row that
                // PullToRefreshListView adds, so one is subtracted to index mAdapter's data. The
                // reader gets the whole list and starts at that index.
                startActivity(new Intent(getActivity(), MagazineArticleReadActivity.class)
                        .putExtra("wherefrom", "picked")
                        .putExtra("position", position-1)
                        .putExtra("magazine_articles", mAdapter.getData()));
            }
        });
    }

    @Override
    public void loadData() {
        ArrayList<MagazineArticleListInfo> list = (ArrayList<MagazineArticleListInfo>)getArguments().getSerializable("data");
        tryToShowNormalView();
        Log.e("加载文章loadData", list.toString());
        if(list.size() > 0){
            mAdapter.add(list);
        }
        else{
            // With an empty first page the no-data view is shown and a fetch still starts; because
            // the current page is 1, it asks for page 2.
            showErrorNoData();
            getArticleDataFromNet();
        }
    }


    private void getArticleDataFromNet() {
        RequestParams params = new RequestParams();
        // The requested page is current+1 as a string, so current 1 gives "2", with 10 rows per
        // page. Current only moves when a code-100 response brings its page_info.
        Param param = ParamsFactory.getSearchArticleList(currentUserId, keyword,
                mPageInfo.getCurrent_page_num() + 1 + "", "10"  + "", "1");
        params.put("act", "magazine.article.search.list");
        params.put("param", mGson.toJson(param));
        HttpClient.post(getActivity(), "http://api.service.example/open_api/rest2.php", params,
                new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, String s) {
                        Log.i("sssssss", s);
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // getString also returns a nested object as its JSON text, which Gson
                            // then decodes into StatusInfo.
                            StatusInfo statusInfo = mGson.fromJson(jsonObject.getJSONObject("result").getString("status_info"), StatusInfo.class);
                            // Code 100 appends the page and adopts the server's page_info, so the
                            // next request follows on from it. Code 139 shows the no-data view,
                            // and any other code or a JSON error the error view, each only while
                            // no row is shown; all of them end the pull, and onFailure tells of the
                            // failure and ends it.
                            if (statusInfo.getStatus_code() == 100) {
                                mPageInfo = mGson.fromJson(
                                        jsonObject.getJSONObject("result").getString("page_info"),
                                        new TypeToken<ModulePageInfo>() {
                                        }.getType());
                                // The TypeToken keeps the element type for Gson; the new rows are
                                // appended after those already shown.
                                List<MagazineArticleListInfo> list = mGson.fromJson(
                                        jsonObject.getJSONObject("result").getString("magazine_article_list"),
                                        new TypeToken<List<MagazineArticleListInfo>>() {
                                        }.getType());
                                mAdapter.add(list);
                                // Replaces the no-data or error view that an empty first page may
                                // have left.
                                tryToShowNormalView();
                                mListView.onRefreshComplete();
                            }
                            else if (statusInfo.getStatus_code() == 139) {
                                if (mAdapter.getCount() == 0) showErrorNoData();
                                mListView.onRefreshComplete();
                            }
                            else {
                                if (mAdapter.getCount() == 0) showErrorView();
                                mListView.onRefreshComplete();
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                            if (mAdapter.getCount() == 0) showErrorView();
                            mListView.onRefreshComplete();
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                        // mPageInfo stays unchanged here, so the next pull asks for the same page
                        // again.
                        Toast.makeText(getActivity(), "网络异常，请重试", Toast.LENGTH_SHORT).show();
                        mListView.onRefreshComplete();
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a pending "no more" message so it cannot run after the fragment is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        if(mNotifyBroadcastReceiver!=null) getActivity().unregisterReceiver(mNotifyBroadcastReceiver);
    }



}
