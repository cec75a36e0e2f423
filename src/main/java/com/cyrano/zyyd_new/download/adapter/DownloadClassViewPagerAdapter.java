package com.cyrano.zyyd_new.download.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 下载页（期刊、听书）的 ViewPager 适配器。
 */
public class DownloadClassViewPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> list;

    public DownloadClassViewPagerAdapter(FragmentManager fm, List<Fragment> list) {
        super(fm);
        this.list = list;
    }

    @Override
    public Fragment getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getCount() {
        return list.size();
    }
}
