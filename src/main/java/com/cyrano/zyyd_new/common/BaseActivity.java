/*
 * Abstract base activity that gives each screen one load cycle. onCreate hides the title bar,
 * inflates getContentViewId, finds the required error and normal views, and runs initView and
 * initEvent. It then either shows the error view or hides both views, opens a progress dialog and
 * calls loadData. Subclasses end a load with tryToShowNormalView or showErrorView, which both
 * close the dialog, and a tap on the error view repeats the load.
 */
package com.cyrano.zyyd_new.common;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyrano.read1.R;
import com.cyrano.zyyd_new.utils.Utils;
import com.cyrano.zyyd_new.view.CustomProgressDialog;

/**
 * Activity基类
 */
public abstract class BaseActivity extends FragmentActivity {
    /**
     * Read once in loadView after initView and initEvent, so a subclass can set it through
     * setHasCache in either of those or before calling super.onCreate.
     */
    protected boolean hasCache1;
    protected View errorView;// 错误界面的View
    protected View normalView;// 正常显示的View
    protected static Gson mGson = new GsonBuilder().disableHtmlEscaping().create();

    protected CustomProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        //无标题栏只需要以下这句即可
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getContentViewId());
        loadView();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * 加载View
     */
    private void loadView() {
        errorView = findViewById(R.id.layout_error);
        if (errorView == null) {
            throw new NullPointerException("布局文件中必须包含id为layout_error的视图");
        }
        normalView = findViewById(R.id.layout_normal);
        if (normalView == null) {
            throw new NullPointerException("布局文件中必须包含id为layout_normal的视图");
        }
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllViews();
                showDialog();
                loadData();
            }
        });
        initView();
        initEvent();
        if (!Utils.isNetworkAvailable(this) && !hasCache1) {
            showErrorView();
        } else {
            dismissAllViews();
            showDialog();
            loadData();
        }
    }

    /**
     * 本地是否有缓存
     *
     * @param hasCache 是否有缓存
     */
    public void setHasCache(boolean hasCache) {
        this.hasCache1 = hasCache;
    }

    /**
     * 设置标题栏文字
     */
    public void setTitle(String text) {
        // A String argument picks this overload over Activity.setTitle(CharSequence). It does
        // nothing if the layout has no txt_title view.
        TextView tv = (TextView) findViewById(R.id.txt_title);
        if (tv != null) {
            tv.setText(text);
        }
    }


    public void tryToShowNormalView() {
        normalView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        dismissDialog();
    }

    protected void showErrorView() {
        // Posted to the view's message queue, so the switch runs on the UI thread after the
        // current work, even when called from another thread or during onCreate.
        errorView.post(new Runnable() {

            @Override
            public void run() {
                errorView.setVisibility(View.VISIBLE);
                normalView.setVisibility(View.GONE);
                dismissDialog();
            }
        });
    }

    public void dismissAllViews() {
        normalView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        dismissDialog();
    }

    public void showDialog() {
        mProgressDialog = new CustomProgressDialog(this, null);
        mProgressDialog.show();
    }

    public void dismissDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * 后退键
     *
     * @param v void
     */
    public void onBack(View v) {
        onBackPressed();
    }

    protected abstract int getContentViewId();

    protected abstract void initView();

    protected abstract void initEvent();

    protected abstract void loadData();
}
