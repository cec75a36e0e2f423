/*
 * Serves a fixed list of fragments as ViewPager pages, index for index, and can take them out of
 * the FragmentManager before the pager gets a replacement adapter.
 */
package com.cyrano.zyyd_new.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;

import java.util.List;

/**
 * ViewPager 的 Fragment 适配器，页面就是构造时传入的 Fragment 列表。
 */
public class FragmentViewPagerAdapter extends FragmentPagerAdapter {

    /**
     * Used as given: getItem and getCount read it on every call, with no copy made here.
     */
    private List<Fragment> list;

    public FragmentViewPagerAdapter(FragmentManager fm, List<Fragment> list) {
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

    /**
     * 从 fm 中移除本适配器自己的 Fragment。之后同一个 ViewPager 可以设置一个带新 Fragment 的新适配器，
     * 否则 FragmentPagerAdapter 会按 tag 找回旧的 Fragment 继续显示。
     */
    public void removeFragmentsList(FragmentManager fm) {
        FragmentTransaction ft = fm.beginTransaction();
        boolean removed = false;
        for (Fragment fragment : list) {
            // 只移除已经加到这个 fm 里的（还没显示过的页面不在 fm 中）
            if (fragment != null && fragment.getFragmentManager() == fm) {
                ft.remove(fragment);
                removed = true;
            }
        }
        if (removed) {
            // commitAllowingStateLoss lets this run after state was saved;
            // executePendingTransactions completes the removals before the caller sets a new
            // adapter.
            ft.commitAllowingStateLoss();
            fm.executePendingTransactions();
        }
    }
}
