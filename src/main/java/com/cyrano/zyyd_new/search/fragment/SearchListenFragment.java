/*
 * Searches audiobooks by keyword and shows the results in a list that loads more when pulled up,
 * opening a directory screen when a row is tapped. The keyword and a first batch of results arrive
 * through the fragment arguments. initView reads them and sets up paging, loadData shows the
 * batch, and each pull from the list end fetches the next page over HTTP. The mPageInfo field is
 * the shared paging cursor: the refresh listener compares its current and total page numbers, and
 * each successful response replaces it with the server's page_info.
 */
package com.cyrano.zyyd_new.search.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.cyrano.zyyd_new.common.BaseFragment;
import com.cyrano.zyyd_new.info.ListenItemInfo;
import com.cyrano.zyyd_new.info.ModulePageInfo;
import com.cyrano.zyyd_new.info.StatusInfo;
import com.cyrano.zyyd_new.info.params.Param;
import com.cyrano.zyyd_new.info.params.ParamsFactory;
import com.cyrano.zyyd_new.listen.activity.ListenDirectoryActivity;
import com.cyrano.zyyd_new.listen.adapter.ListenListAdapter;
import com.cyrano.zyyd_new.utils.HttpClient;
import com.cyrano.zyyd_new.utils.PersonUtil;
import com.cyrano.zyyd_new.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述:听书搜索
 */
public class SearchListenFragment extends BaseFragment {
    private String keyword;
    private String currentUserId;
    private PullToRefreshListView mListView;
    /**
     * Paging cursor. It starts at page 1 of 2 so the first pull is allowed, and each successful
     * response overwrites it.
     */
    private ModulePageInfo mPageInfo;
    private ListenListAdapter mAdapter;
    public SearchListenFragment() {
    }
    /**
     * Stores the keyword and the first results under the "keyword" and "data" keys that initView
     * and loadData read back. The list must not be null, because loadData calls size on it.
     */
    public SearchListenFragment(String keywork, ArrayList<ListenItemInfo> listenItemInfos) {
        Bundle bundle = new Bundle();
        bundle.putString("keyword",keywork);
        bundle.putSerializable("data", listenItemInfos);
        setArguments(bundle);
    }
    @Override
    protected int getRootViewResId() {
        return R.layout.fragment_search_listen;
    }
    /**
     * Message 1 is posted one second after a pull when no pages remain. It shows the no-more toast
     * and stops the list's loading indicator.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Toast.makeText(getActivity(), "已经没有更多", Toast.LENGTH_SHORT).show();
                    mListView.onRefreshComplete();
                    break;
            }
        }
    };
    @Override
    public void initView() {
        currentUserId= PersonUtil.getCurrentUserId(getActivity());
        keyword=getArguments().getString("keyword");
        // With current 1 and total 2, the first pull passes the 1 < 2 check and requests page 2,
        // which treats the argument list as page 1.
        mPageInfo = new ModulePageInfo();
        mPageInfo.setCurrent_page_num(1);
        mPageInfo.setTotal_page_num(2);
        mListView = (PullToRefreshListView) findViewById(R.id.layout_normal);
        // Only a pull from the end of the list starts a load, so the pull works as load-more.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        mAdapter = new ListenListAdapter(getActivity());
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void initEvent() {

        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if(!Utils.isNetworkAvailable(getActivity())){
                    Toast.makeText(getActivity(), "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
                    mListView.onRefreshComplete();
                }else {
                    // Example: after a response with current 3 and total 3, the check fails and
                    // only the delayed message runs, so no request is sent.
                    if (mPageInfo.getCurrent_page_num() < mPageInfo.getTotal_page_num()) {
                        getListenDataFromNet();
                    } else {
                        mHandler.sendEmptyMessageDelayed(1, 1000);
                    }
                }
            }
        });
        mListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position is shifted down by one before the adapter is read, so
                // position 1 opens adapter item 0.
                startActivity(new Intent(getActivity(),
                        ListenDirectoryActivity.class).putExtra("ListenItemInfo", mAdapter.getItem(position -1)));
            }
        });
    }

    @Override
    public void loadData() {
        List<ListenItemInfo> list = (List<ListenItemInfo>) getArguments().getSerializable("data");
            // A non-empty argument list is shown directly. An empty one shows the no-data view and
            // then requests the next page as a fallback.
            if (list.size() > 0) {
                mAdapter.addAll(list);
                tryToShowNormalView();
            } else {
                showErrorNoData();
                getListenDataFromNet();
            }

    }



    private  void getListenDataFromNet(){
        final RequestParams params = new RequestParams();
        // Asks for the page after the cursor's current one, with a page size of 10, both sent as
        // strings.
        Param param = ParamsFactory.getSearchAudioList(currentUserId,keyword,(mPageInfo.getCurrent_page_num() + 1) + "","10");
        params.put("act", "audio.item.search.list");
        params.put("param", mGson.toJson(param));
        HttpClient.post(getActivity(), "http://api.books.example/open_api/rest2.php", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String rejson) {
                try {
                    JSONObject jsonObject = new JSONObject(rejson);
                    StatusInfo statusInfo = mGson.fromJson(jsonObject.getJSONObject("result").getString("status_info"), StatusInfo.class);
                    // Status 100 replaces the cursor with page_info and appends audio_list. Any
                    // other status, or malformed JSON, changes the visible view only while the
                    // adapter is empty, so pages already loaded stay on screen.
                    if (statusInfo.getStatus_code() == 100) {
                        mPageInfo = mGson.fromJson(jsonObject.getJSONObject("result").getString("page_info"),
                                new TypeToken<ModulePageInfo>() {
                                }.getType());
                        List<ListenItemInfo> infos = mGson.fromJson(jsonObject.getJSONObject("result").getString("audio_list"),new TypeToken<List<ListenItemInfo>>() {}.getType());
                        mAdapter.addAll(infos);
                        tryToShowNormalView();
                        mListView.onRefreshComplete();
                    }else if(statusInfo.getStatus_code() == 139){
                        if (mAdapter.getCount() == 0) showErrorNoData();
                        mListView.onRefreshComplete();
                    }else {
                        if (mAdapter.getCount() == 0) showErrorView();
                        mListView.onRefreshComplete();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (mAdapter.getCount() == 0) showErrorView();
                    mListView.onRefreshComplete();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                // A transport failure leaves the list and the cursor unchanged, so the next pull
                // asks for the same page again.
                Toast.makeText(getActivity(), "网络异常，请重试", Toast.LENGTH_SHORT).show();
                mListView.onRefreshComplete();
            }
        });
    }


}
