/*
 * Shows a login and register prompt whose two TextViews are looked up in initView and wired in
 * initEvent, so both ids must exist in this layout.
 */
package com.cyrano.zyyd_new.download.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrano.read1.R;
import com.cyrano.zyyd_new.common.BaseFragment;
import com.cyrano.zyyd_new.person.activity.LoginActivity;

public class DownloadNotLoginFragment extends BaseFragment implements View.OnClickListener{

    private TextView txt_login, txt_register;

    @Override
    protected int getRootViewResId() {
        return R.layout.fragment_download_not_login;
    }

    @Override
    public void initView() {
        txt_login = (TextView) findViewById(R.id.txt_login);
        txt_register = (TextView) findViewById(R.id.txt_register);
    }

    @Override
    public void initEvent() {
        txt_login.setOnClickListener(this);
        txt_register.setOnClickListener(this);
    }

    @Override
    public void loadData() {

    }

    /**
     * Login opens LoginActivity; register only shows a 待开发 toast, unlike the picked-magazine
     * fragment, which opens RegisterActivity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_login:
                startActivity(new Intent(getActivity(), LoginActivity.class));
                break;
            case R.id.txt_register:
                Toast.makeText(getActivity(), "待开发", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
