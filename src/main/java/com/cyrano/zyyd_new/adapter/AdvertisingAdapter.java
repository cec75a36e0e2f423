/*
 * Pages a set of advertising images in a ViewPager, tying each ImageView to the ad at the same
 * index and routing taps by ad type. Type 1 ads choose a destination by category type, and
 * category 2 opens the magazine directory with an id pair split from the ad URL. Type 2 ads open a
 * web view activity with the ad URL. The page count comes from adNumber, so both lists must hold
 * at least that many entries.
 */
package com.cyrano.zyyd_new.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyrano.jcrb.advertising.AdvertisingWebviewActivity;
import com.cyrano.zyyd_new.info.AdvertisingListInfo;
import com.cyrano.zyyd_new.info.MagazineListInfo;
import com.cyrano.zyyd_new.magazine.activtity.MagazineDirectoryActivity;

import java.util.ArrayList;
import java.util.List;

public class AdvertisingAdapter extends PagerAdapter {
    /**
     * Context 上下文; imageViews 用于显示图片ImageView的数组; adNumber 广告的数量
     */
    private Context context;
    private int adNumber = 0;
    private List<ImageView> imageViews = new ArrayList<ImageView>();
    private List<AdvertisingListInfo> advertisingListInfos = null;

    public AdvertisingAdapter(Context context, List<ImageView> imageViews, List<AdvertisingListInfo> advertisingListInfos, int adNumber) {
        this.context = context;
        this.imageViews = imageViews;
        this.adNumber = adNumber;
        this.advertisingListInfos = advertisingListInfos;
    }

    @Override
    public int getCount() {
        // Count is the adNumber passed in, not a list size.
        return adNumber;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // The pages are the ImageViews themselves, so identity comparison is enough.
        return arg0 == arg1;
    }

    @Override
    public Object instantiateItem(ViewGroup view, final int position) {

        // The same ImageView object is added and later removed in destroyItem; its click listener
        // is set again each time the page is instantiated.
        view.addView(imageViews.get(position));
        imageViews.get(position).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ad_type is parsed as an int; values other than 1 and 2 leave the tap without
                // effect.
                switch (Integer.parseInt(advertisingListInfos.get(position).getAd_type())) {
                    case 1:
                        String category_type = advertisingListInfos.get(position).getAd_category_type();//栏目
                        // Category type picks the destination; values not listed do nothing.
                        switch (Integer.parseInt(category_type)) {
                            case 2:
                                goMagazine(advertisingListInfos.get(position).getAd_url());
                                break;
                            case 3:
                                goListen(advertisingListInfos.get(position).getAd_url());
                                break;
                            case 6:
                                goNewsPaper(advertisingListInfos.get(position).getAd_url());
                                break;
                            case 7:
                                goNovel(advertisingListInfos.get(position).getAd_url());
                                break;
                            case 9:
                                goNovel(advertisingListInfos.get(position).getAd_url());
                                break;
                        }
                        break;
                    case 2:
                        Intent intent = new Intent(context, AdvertisingWebviewActivity.class);
                        intent.putExtra("ADVERTISING_URL", advertisingListInfos.get(position).getAd_url());
                        context.startActivity(intent);
                        break;
                }
            }
        });
        return imageViews.get(position);
    }

    @Override
    public void destroyItem(ViewGroup view, int position, Object object) {
        view.removeView(imageViews.get(position));
    }

    private void goListen(String id) {

    }

    private void goNovel(String id) {

    }

    private void goMagazine(String id) {
        Intent intent = new Intent(context, MagazineDirectoryActivity.class);
        MagazineListInfo magazineListInfo = new MagazineListInfo();
        // The id has the form magazineId##latestIssueId, so "12##345" sets magazine id 12 and
        // latest id 345.
        String[] ids = id.split("##");//杂志id##最新一期id
        magazineListInfo.setLastest_id(ids[1]);
        magazineListInfo.setMagazine_id(ids[0]);
        intent.putExtra("magazineListInfo", magazineListInfo);
        context.startActivity(intent);
    }

    private void goNewsPaper(String id) {

    }

}
