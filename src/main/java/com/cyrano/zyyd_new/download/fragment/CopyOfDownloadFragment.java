/*
 * Hosts the download screen: two child pages, magazine downloads and then listen downloads, sit in
 * a ViewPager, and a search icon opens SearchActivity. The page list must be filled in onCreate
 * before initView hands it to the pager adapter. A click on either text tab restyles both tabs and
 * then moves the pager to index 0 or 1, matching the list order.
 */
package com.cyrano.zyyd_new.download.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrano.read1.R;
import com.cyrano.zyyd_new.common.BaseFragment;
import com.cyrano.zyyd_new.download.adapter.DownloadClassViewPagerAdapter;
import com.cyrano.zyyd_new.search.SearchActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载，期刊下载，听书下载的上层界面
 */
public class CopyOfDownloadFragment extends BaseFragment implements View.OnClickListener {

    private TextView txt_edit, down_magazine, down_listen;
    private ImageView img_search;//搜索
    /**
     * The order here sets the pager indices used by onClick: 0 is the magazine page and 1 is the
     * listen page.
     */
    private List<Fragment> list = new ArrayList<Fragment>();
    private ViewPager down_class_viewpager;
    private DownloadClassViewPagerAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        list.add(new DownloadMagazineFragment());//期刊
        list.add(new DownloadListenFragment());//听书
    }

    @Override
    public void onStart() {
        super.onStart();
        tryToShowNormalView();
    }

    @Override
    protected int getRootViewResId() {
        return R.layout.fragment_down;
    }

    @Override
    public void initView() {

        txt_edit = (TextView) findViewById(R.id.txt_edit);

        down_magazine = (TextView) findViewById(R.id.down_magazine);
        down_listen = (TextView) findViewById(R.id.down_listen);

        img_search = (ImageView) findViewById(R.id.img_search);
        down_class_viewpager = (ViewPager) findViewById(R.id.down_class_viewpager);

        // Uses the child fragment manager because the pages are nested inside this fragment.
        mAdapter = new DownloadClassViewPagerAdapter(getChildFragmentManager(), list);
        down_class_viewpager.setAdapter(mAdapter);
    }

    @Override
    public void initEvent() {
        img_search.setOnClickListener(this);
        down_magazine.setOnClickListener(this);
        down_listen.setOnClickListener(this);
    }

    @Override
    public void loadData() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_search:
                Intent intent_search = new Intent(
                        getActivity(), SearchActivity.class);
                startActivity(intent_search);
                break;


            case R.id.down_magazine:
                // The first argument is styled as selected and the second as unselected, then the
                // pager moves to page 0.
                changeTextStatus(down_magazine, down_listen);
                down_class_viewpager.setCurrentItem(0);
                break;

            case R.id.down_listen:
                changeTextStatus(down_listen, down_magazine);
                down_class_viewpager.setCurrentItem(1);
                break;

            default:
                break;
        }
    }

    /**
     * NewApi lint is suppressed because View.setBackground needs API level 16.
     */
    @SuppressLint("NewApi")
    private void changeTextStatus(TextView txt1, TextView txt2) {
        txt1.setTextColor(Color.parseColor("#f44336"));
        txt1.setBackgroundResource(R.drawable.base_tabpager_indicator_selected);
        txt2.setTextColor(Color.parseColor("#393939"));
        // A null background removes the selected-tab indicator from the unselected tab.
        txt2.setBackground(null);
    }
}
