/*
 * Shows the listen home page as a pull-to-refresh list of audio classes fetched from the open API.
 * initView binds the list and its adapter, initEvent makes a pull from the top fetch again, and
 * loadData fetches only while the adapter is empty. The response handler fills the adapter and
 * sets isSuccess_listen. The overridden tryToShowNormalView checks that flag before letting the
 * base class show the list, and failures show the error view instead.
 */
package com.cyrano.zyyd_new.fragment.child;

import android.util.Log;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.cyrano.read1.R;
import com.cyrano.zyyd_new.adapter.ListenClassListAdapter;
import com.cyrano.zyyd_new.common.BaseFragment;
import com.cyrano.zyyd_new.info.ListenClassListInfo;
import com.cyrano.zyyd_new.info.params.ParamsFactory;
import com.cyrano.zyyd_new.utils.Global;
import com.cyrano.zyyd_new.utils.HttpClient;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 听书的第一个fragment
 *
 * 负责显示首页的听书页面
 */
public class ListenFirstPagerFragmentChild extends BaseFragment {

    private static final String TAG = "ListenFirstPagerFragmentChild";
    private PullToRefreshListView mListView;
    private ListenClassListAdapter mAdapter;
    /**
     * True after a parsed response, or when loadData finds data already present, and false after
     * any failure; tryToShowNormalView checks it.
     */
    private boolean isSuccess_listen;

    /**
     * 获得网络数据
     */
    private void getDataFromNet() {
        // act names the API method, and param carries the arguments from ParamsFactory serialized
        // to a JSON string by mGson.
        RequestParams params = new RequestParams();
        params.add("act", "audio.class.all.get");
        params.add("param", mGson.toJson(ParamsFactory.getAudioClassAllGetParam()));

        if (Global.DEBUG) {
            Log.i(TAG, params.toString());
        }

        HttpClient.post(getActivity(), "http://api.reader.example/open_api/rest2.php", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                dismissDialog();

                if (Global.DEBUG) {
                    Log.i(TAG, responseBody);
                }

                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    // The classes sit under result.class_list. That JSON text is handed to Gson
                    // with a TypeToken because a generic List type cannot be passed as a plain
                    // class.
                    List<ListenClassListInfo> mList = mGson.fromJson(jsonObject.getJSONObject("result").getString("class_list"), new TypeToken<List<ListenClassListInfo>>() {
                    }.getType());
                    if (Global.DEBUG) {
                        Log.i(TAG, mList.toString());
                    }

                    mAdapter.add(mList);
                    // onRefreshComplete is called on success, on parse errors and on network
                    // failure, so the pull header is reset whatever the outcome.
                    mListView.onRefreshComplete();

                    isSuccess_listen = true;
                    tryToShowNormalView(); //尝试显示数据

                } catch (JSONException e) {
                    // A body that is not JSON, or that lacks result or class_list, ends up here
                    // and is treated the same as a network failure.
                    e.printStackTrace();
                    mListView.onRefreshComplete();
                    isSuccess_listen = false;
                    showErrorView();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                mListView.onRefreshComplete();

                isSuccess_listen = false;
                showErrorView();
            }
        });

    }

    @Override
    protected int getRootViewResId() {
        return R.layout.fragment_listen_first_pager;
    }

    @Override
    public void initView() {
        mListView = (PullToRefreshListView) findViewById(R.id.layout_normal);
        // Only pulling down from the top of the list triggers onRefresh and so a new request.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START); //设置模式
        //自定义适配器
        mAdapter = new ListenClassListAdapter(getActivity());
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void initEvent() {
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                getDataFromNet();
            }
        });
    }

    @Override
    public void loadData() {
        // When the adapter already holds rows, no request is made and the existing rows are shown
        // at once. A null adapter also takes the else branch.
        if (mAdapter != null && mAdapter.getCount() <= 0) {
            getDataFromNet();
        } else {
            isSuccess_listen = true;
            tryToShowNormalView();
        }
    }

    @Override
    public void tryToShowNormalView() {
        //只有数据请求成功时才显示正常视图
        if (isSuccess_listen) {
            super.tryToShowNormalView();
        }
    }
}
