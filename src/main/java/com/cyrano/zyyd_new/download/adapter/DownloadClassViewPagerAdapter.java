/*
 * Gives the download screen its own name for the shared fragment-list pager adapter; it adds
 * nothing, so paging and removeFragmentsList work exactly as in the parent.
 */
package com.cyrano.zyyd_new.download.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.cyrano.zyyd_new.adapter.FragmentViewPagerAdapter;

import java.util.List;

/**
 * 下载页（期刊、听书）的 ViewPager 适配器。
 */
public class DownloadClassViewPagerAdapter extends FragmentViewPagerAdapter {

    public DownloadClassViewPagerAdapter(FragmentManager fm, List<Fragment> list) {
        super(fm, list);
    }
}
