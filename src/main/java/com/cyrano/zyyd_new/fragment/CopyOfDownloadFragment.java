/*
 * Hosts a two-page ViewPager of download lists, magazines at index 0 and listen at index 1, with
 * two text tabs kept in step with it. Tapping a tab moves the pager, and swiping the pager
 * restyles the tabs through the same changeTextStatus call. Child list fragments report selection
 * mode through OnChoiceModeChangedListener, which switches the edit label between its edit and
 * cancel texts. Nothing is loaded here: loadData is empty and onStart only shows the normal view.
 */
package com.cyrano.zyyd_new.fragment;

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
import com.cyrano.zyyd_new.download.fragment.DownloadListenFragment;
import com.cyrano.zyyd_new.download.fragment.DownloadMagazineFragment;
import com.cyrano.zyyd_new.download.fragment.OnChoiceModeChangedListener;
import com.cyrano.zyyd_new.search.SearchActivity;

import java.util.ArrayList;
import java.util.List;

public class CopyOfDownloadFragment extends BaseFragment implements View.OnClickListener,OnChoiceModeChangedListener {

    private ImageView img_search;
    private TextView down_magazine;
    private TextView down_listen;


    private TextView txt_edit;

    private DownloadClassViewPagerAdapter mAdapter;


    private ViewPager down_class_viewpager;

    /**
     * Filled once in onCreate. Its order fixes the page indices that onPageSelected and onClick
     * rely on: 0 is magazine and 1 is listen.
     */
    private List<Fragment> list = new ArrayList<Fragment>();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        list.add(new DownloadMagazineFragment());
        list.add(new DownloadListenFragment());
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

        txt_edit = (TextView)findViewById(R.id.txt_edit);

        down_magazine = (TextView) findViewById(R.id.down_magazine);
        down_listen = (TextView) findViewById(R.id.down_listen);
        img_search = (ImageView) findViewById(R.id.img_search);
        down_class_viewpager = (ViewPager) findViewById(R.id.down_class_viewpager);
        mAdapter = new  DownloadClassViewPagerAdapter(
                getChildFragmentManager(), list);
        down_class_viewpager.setAdapter(mAdapter);
        // ViewPager treats a limit below 1 as its default of 1, so one neighbouring page stays
        // alive.
        down_class_viewpager.setOffscreenPageLimit(0);
    }

    @Override
    public void initEvent() {
        img_search.setOnClickListener(this);
        down_magazine.setOnClickListener(this);
        down_listen.setOnClickListener(this);
        down_class_viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {
                // Keeps the tabs in step with swipes; any index beyond the two pages is ignored.
                switch (arg0) {
                    case 0:
                        changeTextStatus(down_magazine, down_listen);
                        break;
                    case 1:
                        changeTextStatus(down_listen, down_magazine);
                        break;
                    default:
                        break;
                }

            }
        });
    }

    @Override
    public void loadData() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_search:
                Intent intent_search = new Intent(getActivity(),
                        SearchActivity.class);
                startActivity(intent_search);
                break;
            case R.id.down_magazine://切换到期刊下载页
                changeTextStatus(down_magazine, down_listen);
                // The tab is styled first, then setCurrentItem runs. If the page actually changes,
                // setCurrentItem fires onPageSelected, which applies the same styling again, so
                // the result is identical.
                down_class_viewpager.setCurrentItem(0);
                break;
            case R.id.down_listen://切换到听读下载页
                changeTextStatus(down_listen, down_magazine);
                down_class_viewpager.setCurrentItem(1);
                break;
            default:
                break;
        }
    }


    /**
     * 改变状态，更换字体颜色和背景
     *
     * @param tv1 选中的标签
     * @param tv2 未选中的标签
     */
    @SuppressLint("NewApi")
    private void changeTextStatus(TextView tv1, TextView tv2) {
        // The selected tab gets the highlight colour and the indicator drawable. The other tab
        // gets the plain colour and has its background cleared with setBackground(null), the API
        // 16 call that the NewApi suppression covers.
        tv1.setTextColor(Color.parseColor("#f44336"));
        tv1.setBackgroundResource(R.drawable.base_tabpager_indicator_selected);
        tv2.setTextColor(Color.parseColor("#393939"));
        tv2.setBackground(null);

    }


    @Override
    public void onInChoiceMode(int current) {

            // The label shows the cancel text while a child is in choice mode, whatever page index
            // current holds.
            txt_edit.setText("取消");

    }

    @Override
    public void onOutOfChoiceMode(int current) {

            // The label returns to the edit text once choice mode ends, again without looking at
            // current.
            txt_edit.setText("编辑");

    }

    @Override
    public void onDataLoad(int current) {
        
    }

    @Override
    public void onDataEmpty(int current) {
        
    }
}
