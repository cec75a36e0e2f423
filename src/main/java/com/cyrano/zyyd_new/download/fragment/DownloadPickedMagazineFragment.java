/*
 * Shows a grid of recommended magazines fetched from the server, inside a scroll view that can be
 * pulled both ways. loadData and a pull-down request page 1 and replace the grid's contents, while
 * a pull-up asks for the next page and appends it as long as the last response's page info reports
 * more pages. A response must carry status code 100 before its page info and column list are used,
 * and parse or network failures show the error view. onStart shows either the login/register block
 * or the empty block depending on login state, and a tapped cell opens MagazineDirectoryActivity.
 */
package com.cyrano.zyyd_new.download.fragment;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.cyrano.read1.R;
import com.cyrano.zyyd_new.adapter.MagazineListAdapter;
import com.cyrano.zyyd_new.common.BaseFragment;
import com.cyrano.zyyd_new.info.MagazineListInfo;
import com.cyrano.zyyd_new.info.ModulePageInfo;
import com.cyrano.zyyd_new.info.StatusInfo;
import com.cyrano.zyyd_new.info.params.ParamsFactory;
import com.cyrano.zyyd_new.magazine.activtity.MagazineDirectoryActivity;
import com.cyrano.zyyd_new.person.activity.LoginActivity;
import com.cyrano.zyyd_new.person.activity.RegisterActivity;
import com.cyrano.zyyd_new.utils.Global;
import com.cyrano.zyyd_new.utils.HttpClient;
import com.cyrano.zyyd_new.utils.PersonUtil;
import com.cyrano.zyyd_new.utils.Utils;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadPickedMagazineFragment extends BaseFragment implements View.OnClickListener {

    private TextView txt_login, txt_register;
    private View layout_login_register, layout_empty;

    private PullToRefreshScrollView mScrollView;
    private GridView mGridView;

    private MagazineListAdapter magazineListAdapter;

    /**
     * Starts as an empty ModulePageInfo and is replaced by the page_info of each successful
     * response; both the pull-up check and the next page number read it.
     */
    protected ModulePageInfo mListPageInfo;

    private static final String TAG = "DownloadPickedMagazineFragment";

    @Override
    protected int getRootViewResId() {
        return R.layout.fragment_download_picked_magazine;
    }

    @Override
    public void initView() {
        setModuleNameById(R.id.include_module_magazine_picked, "精选推荐");

        layout_login_register = findViewById(R.id.layout_login_register);
        txt_login = (TextView) findViewById(R.id.txt_login);
        txt_register = (TextView) findViewById(R.id.txt_register);
        layout_empty = findViewById(R.id.layout_empty);
        mGridView = (GridView) findViewById(R.id.gridview_magazine_picked);
        magazineListAdapter = new MagazineListAdapter(getActivity(), MagazineListAdapter.Mode.GRIDVIEW);
        mGridView.setAdapter(magazineListAdapter);
        // normalView comes from BaseFragment; this cast requires the layout's normal view to be a
        // PullToRefreshScrollView.
        mScrollView = (PullToRefreshScrollView) normalView;
        mScrollView.setMode(PullToRefreshBase.Mode.BOTH);

        mListPageInfo = new ModulePageInfo();
    }

    @Override
    public void initEvent() {
        txt_login.setOnClickListener(this);
        txt_register.setOnClickListener(this);

        mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Without a network connection the refresh is ended at once, so the pull indicator
                // does not stay open.
                if (Utils.isNetworkAvailable(getActivity())) {
                    getPickedMagazineDataFromNet(PULL_DOWN_TO_REFRESH);
                } else {
                    mScrollView.onRefreshComplete();
                    Toast.makeText(getActivity(), "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                if (Utils.isNetworkAvailable(getActivity())) {
                    // A null page info ends the refresh without sending a request. Example:
                    // current page 2 of 3 requests page 3, while page 3 of 3 shows the no-more
                    // toast.
                    if (mListPageInfo == null) {
                        mScrollView.onRefreshComplete();
                    } else {
                        if (mListPageInfo.getCurrent_page_num() < mListPageInfo.getTotal_page_num()) {
                            getPickedMagazineDataFromNet(PULL_UP_TO_REFRESH);
                        } else {
                            mScrollView.onRefreshComplete();
                            Toast.makeText(getActivity(), "已经没有更多", Toast.LENGTH_SHORT).show();
                        }
                    }

                } else {
                    Toast.makeText(getActivity(), "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
                    mScrollView.onRefreshComplete();
                }
            }
        });
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The adapter's item is changed in place: item_id, item_name and description are
                // copied into magazine_id, magazine_name and content. The downloaded-issues list
                // also fills magazine_id and content before opening the same activity.
                MagazineListInfo magazineListInfo = magazineListAdapter.getItem(position);
                magazineListInfo.setMagazine_id(magazineListInfo.getItem_id());
                magazineListInfo.setMagazine_name(magazineListInfo.getItem_name());
                magazineListInfo.setContent(magazineListInfo.getDescription());

                startActivity(new Intent(getActivity(), MagazineDirectoryActivity.class).putExtra("magazineListInfo", magazineListInfo));

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_register:
                startActivity(new Intent(getActivity(), RegisterActivity.class));
                break;
            case R.id.txt_login:
                startActivity(new Intent(getActivity(), LoginActivity.class));
                break;
        }
    }

    // 加载数据
    @Override
    public void loadData() {
        getPickedMagazineDataFromNet(PULL_DOWN_TO_REFRESH);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Login state here comes from PersonUtil.isLogin. Only one of the two layouts is shown at
        // a time, and tryToShowNormalView runs in both cases.
        if (PersonUtil.isLogin(getActivity())) {
            layout_login_register.setVisibility(View.GONE);
            layout_empty.setVisibility(View.VISIBLE);

        } else {
            layout_login_register.setVisibility(View.VISIBLE);
            layout_empty.setVisibility(View.GONE);
        }
        tryToShowNormalView();
    }


    /**
     * The mode chooses the page parameter of the request and, on success, whether the adapter's
     * list is replaced or appended to.
     */
    private static final int PULL_UP_TO_REFRESH = 0;
    private static final int PULL_DOWN_TO_REFRESH = 1;

    // -------------------------------------------------------------
    // 从网络获取数据
    private void getPickedMagazineDataFromNet(int mode) {
        RequestParams params = new RequestParams();
        params.add("act", "module.app.push.list");
        switch (mode) {
            case PULL_UP_TO_REFRESH:
                // The next page is the last reported current page plus one, sent as a string
                // together with the current user id.
                params.add("param", mGson.toJson(ParamsFactory.getPickedRecommentParam(PersonUtil.getCurrentUserId(getActivity()),"" + (mListPageInfo.getCurrent_page_num() + 1))));
                break;
            case PULL_DOWN_TO_REFRESH:
                params.add("param", mGson.toJson(ParamsFactory.getPickedRecommentParam(PersonUtil.getCurrentUserId(getActivity()),"1")));
                break;
        }

        // The request params and response body are logged only when Global.DEBUG is set, though
        // the parsed list is logged either way.
        if (Global.DEBUG) {
            Log.i(TAG, params.toString());
        }
        HttpClient.post(getActivity(), "http://api.magazine.example/open_api/rest2.php", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                if (Global.DEBUG) {
                    Log.i(TAG, responseBody);
                }

                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    // status_info, page_info and column_info.columndetail sit under result as
                    // nested JSON strings, and Gson parses each one separately; a missing key
                    // raises JSONException.
                    StatusInfo statusInfo = mGson.fromJson(jsonObject.getJSONObject("result").getString("status_info"), StatusInfo.class);
                    // Any other status code leaves the grid and the page info unchanged but still
                    // ends the refresh.
                    if (statusInfo.getStatus_code() == 100) {
                        mListPageInfo = mGson.fromJson(jsonObject.getJSONObject("result").getString("page_info"), ModulePageInfo.class);
                        List<MagazineListInfo> mList = mGson.fromJson(
                                jsonObject.getJSONObject("result").getJSONObject("column_info").getString("columndetail"),
                                new TypeToken<List<MagazineListInfo>>() {}.getType());
                        Log.i(TAG, mList.toString());
                        // A pull-down replaces the grid contents, so page 1 never stacks on top of
                        // older pages; a pull-up appends.
                        if (mode == PULL_DOWN_TO_REFRESH) {
                            magazineListAdapter.set(mList);
                        } else {
                            magazineListAdapter.addAll(mList);
                        }
                    }

                    // Both parse-error branches also show the error view and end the refresh, so
                    // the pull indicator does not keep spinning on malformed JSON.
                    mScrollView.onRefreshComplete();
                } catch (JsonSyntaxException e) {
                    showErrorView();
                    mScrollView.onRefreshComplete();
                } catch (JSONException e) {
                    showErrorView();
                    mScrollView.onRefreshComplete();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                showErrorView();
                mScrollView.onRefreshComplete();
            }
        });
    }

    /**
     * Looks up the included module header by id, hides its text_more view, and sets module_name
     * only when both the title view and the text are non-null.
     */
    private void setModuleNameById(int resId, String str) {
        TextView txt_title = (TextView) findViewById(resId).findViewById(R.id.module_name);
        (findViewById(resId).findViewById(R.id.text_more)).setVisibility(View.GONE);
        if (txt_title != null && str != null) {
            txt_title.setText(str);
        }
    }
}
