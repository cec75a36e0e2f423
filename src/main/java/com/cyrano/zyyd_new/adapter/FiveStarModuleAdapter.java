/*
 * Supplies FiveStarViewFragment pages to a pager in list order, one page per entry. addAll
 * replaces the whole list instead of appending, then tells the pager the count changed.
 */
package com.cyrano.zyyd_new.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.cyrano.zyyd_new.fivestar.fragment.FiveStarViewFragment;

import java.util.List;

public class FiveStarModuleAdapter extends FragmentPagerAdapter {
    private List<FiveStarViewFragment> fs_fragment_set;

    public FiveStarModuleAdapter(FragmentManager fm, List<FiveStarViewFragment> fs_fragment_set) {
        super(fm);
        this.fs_fragment_set = fs_fragment_set;
    }

    public Fragment getItem(int position) {
        return fs_fragment_set.get(position);
    }

    public int getCount() {
        return fs_fragment_set.size();
    }

    public void addAll(List<FiveStarViewFragment> list) {
        fs_fragment_set = list;
        notifyDataSetChanged();
    }
}
