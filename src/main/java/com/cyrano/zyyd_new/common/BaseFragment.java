/*
 * Abstract base fragment with the same load cycle as the activity base, built around a root view
 * that is inflated once and then reused. Each onCreateView runs initView and initEvent, then shows
 * either the error view or a progress dialog plus loadData, even when the root view is reused.
 * Subclasses end a load with tryToShowNormalView, showErrorView or showErrorNoData. The two error
 * variants restyle the shared error texts and install a retry listener that reruns the whole
 * init-and-load step, and user data is reread from PersonSharedPreferences on every onStart.
 */
package com.cyrano.zyyd_new.common;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyrano.read1.R;
import com.cyrano.zyyd_new.info.CountInfo;
import com.cyrano.zyyd_new.utils.PersonSharedPreferences;
import com.cyrano.zyyd_new.utils.Utils;
import com.cyrano.zyyd_new.view.CustomProgressDialog;

/**
 * Fragment基类
 */
public abstract class BaseFragment extends Fragment {
    /**
     * Static, so one instance is shared by every subclass; disableHtmlEscaping keeps characters
     * such as < and & literal in written JSON instead of turning them into unicode escapes.
     */
    protected static Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    protected View rootView;
    protected View errorView;// 错误界面的View
    protected View normalView;// 正常显示的View
    private TextView tv_second_hint;
    private TextView tv_hint;
    private ImageView img_error;
    protected int userId;
    private static final String TAG = "BaseFragment";
    protected CustomProgressDialog mProgressDialog;

    private boolean hasCache;//是否有缓存

    private CountInfo countInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return loadView(inflater, container);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start and replaces any value given through setCountInfo, so a set value
        // lasts only until the next onStart.
        countInfo = new PersonSharedPreferences(getActivity()).getUserInfo();
    }

    private View loadView(LayoutInflater inflater, ViewGroup container) {
        // A later onCreateView, such as when the fragment's view is recreated, reuses the views
        // found here; onDestroyView detaches rootView so it can be attached again.
        if (rootView == null) {
            rootView = inflater.inflate(getRootViewResId(), container, false);
            errorView = findViewById(R.id.layout_error);
            // These three are not checked; showErrorNoData uses them, so layouts that call it must
            // contain these ids, and showErrorView puts the texts back where they exist.
            tv_second_hint = (TextView) findViewById(R.id.tv_second_hint);
            tv_hint = (TextView) findViewById(R.id.tv_hint);
            img_error = (ImageView) findViewById(R.id.img_error);
            if (errorView == null) {
                throw new NullPointerException("布局文件中必须包含id为layout_error的视图");
            }
            normalView = findViewById(R.id.layout_normal);
            if (normalView == null) {
                throw new NullPointerException("布局文件中必须包含id为layout_normal的视图");
            }
        }

        // Read before initView, while hasCache is read after it, so initView may still set the
        // cache flag but cannot change this result.
        boolean hasNet = Utils.isNetworkAvailable(getActivity());
        // Runs on every onCreateView and on each retry, so it must cope with being called again on
        // the same views.
        initView();
        initEvent();
        // hasCache must be set before onCreateView, or the first check treats the fragment as
        // having no cache.
        if (!hasNet && !hasCache) {
            showErrorView();
        } else {
            dismissAllViews();
            showDialog();
            loadData();
        }

        return rootView;
    }

    /**
     * 本地是否有缓存
     *
     * @param hasCache 是否有缓存
     */
    public void setHasCache(boolean hasCache) {
        this.hasCache = hasCache;
    }

    public CountInfo getCountInfo() {
        return countInfo;
    }

    public void setCountInfo(CountInfo countInfo) {
        this.countInfo = countInfo;
    }

    public void tryToShowNormalView() {
        normalView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        dismissDialog();
    }

    protected void showErrorView() {
        // Unlike the activity version this is not posted, so it must be called on the UI thread.
        errorView.setVisibility(View.VISIBLE);
        normalView.setVisibility(View.GONE);
        dismissDialog();
        if (tv_hint != null && tv_second_hint != null) { // the error texts of include_error, after showErrorNoData
            tv_hint.setTextColor(Color.parseColor("#666666"));
            tv_hint.setText("网络异常");
            tv_second_hint.setTextColor(Color.parseColor("#999999"));
            tv_second_hint.setText("点击屏幕重新加载");
        }
        // Each call replaces the listener, and the retry also reruns initView and initEvent, which
        // the activity base does not.
        errorView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissAllViews();
                initView();
                initEvent();
                showDialog();
                loadData();
            }
        });
    }

    protected void showErrorNoData() {
        errorView.setVisibility(View.VISIBLE);
        normalView.setVisibility(View.GONE);
        dismissDialog();
        // The image is the same as include_error's; showErrorView sets its hint texts back.
        img_error.setImageResource(R.drawable.nothing);
        tv_hint.setTextColor(Color.parseColor("#949494"));
        tv_hint.setText("搜索结果为空");
        tv_second_hint.setTextColor(Color.parseColor("#949494"));
        tv_second_hint.setText("请重新输入关键字");
        errorView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissAllViews();
                initView();
                initEvent();
                showDialog();
                loadData();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // rootView被缓存复用，销毁时从父View中移除
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
    }

    public View findViewById(int id) {
        // Searches only rootView, so it fails with a NullPointerException if called before
        // onCreateView has inflated the layout.
        return rootView.findViewById(id);
    }

    public void showDialog() {
        // Created once with the activity current at the first call and reused afterwards.
        if (mProgressDialog == null) {
            mProgressDialog = new CustomProgressDialog(getActivity(), null);
        }
        mProgressDialog.show();
    }

    public void dismissDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    public void dismissAllViews() {
        // Unlike the activity version it leaves the dialog as it is; callers that want the dialog
        // follow it with showDialog.
        normalView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }

    protected abstract int getRootViewResId();

    public abstract void initView();

    abstract public void initEvent();

    abstract public void loadData();
}
