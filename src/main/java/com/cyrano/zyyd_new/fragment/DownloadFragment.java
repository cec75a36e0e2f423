/*
 * Hosts two child download lists, magazines on page 0 and listening items on page 1, in a
 * ViewPager with a radio group for switching, plus one shared edit/cancel toggle for both. The
 * children report back through OnChoiceModeChangedListener whether they hold data and whether
 * their choice mode changed. The per-page arrays mode and hasData let the toggle's visibility and
 * label be restored whenever the page changes. Pressing the toggle broadcasts an intent carrying
 * the current page index so the matching child can react. initEvent relies on the views that
 * initView finds.
 */
package com.cyrano.zyyd_new.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyrano.read1.R;
import com.cyrano.zyyd_new.adapter.FragmentViewPagerAdapter;
import com.cyrano.zyyd_new.common.BaseFragment;
import com.cyrano.zyyd_new.download.fragment.DownloadListenFragment;
import com.cyrano.zyyd_new.download.fragment.DownloadMagazineFragment;
import com.cyrano.zyyd_new.download.fragment.OnChoiceModeChangedListener;
import com.cyrano.zyyd_new.info.ModulePageInfo;
import com.cyrano.zyyd_new.search.SearchActivity;

import java.util.ArrayList;

public class DownloadFragment extends BaseFragment implements View.OnClickListener, OnChoiceModeChangedListener {
	private ImageView img_search;
	private TextView txt_edit;
	private ViewPager mViewPager;
	private FragmentViewPagerAdapter fragmentViewPagerAdapter;
	private RadioGroup mRadioGroup;
	protected ModulePageInfo mListPageInfo;
	/**
	 * mode[i] is true while page i has been switched into choice mode from the toggle; index 0 is
	 * the magazine page and 1 the listen page, matching the order the children are added.
	 */
	private boolean[] mode = new boolean[2];
	/**
	 * hasData[i] holds the last onDataLoad or onDataEmpty report for page i; both start false, so
	 * the toggle stays hidden until a child reports data.
	 */
	private boolean[] hasData =  new boolean[2];
	
	@Override
	protected int getRootViewResId() {
		return R.layout.fragment_downlaod;
	}

	@Override
	public void initView() {
		img_search = (ImageView) findViewById(R.id.img_search);
		txt_edit = (TextView) findViewById(R.id.txt_edit);
		// Hidden at first; onDataLoad shows it once the visible page reports data.
		txt_edit.setVisibility(View.GONE);
		mViewPager = (ViewPager) findViewById(R.id.layout_normal);
		// The order of the adds fixes the page indexes (0 magazine, 1 listen) that the arrays, the
		// radio handling and the broadcast extra all rely on.
		ArrayList<Fragment> list = new ArrayList<Fragment>();
		DownloadMagazineFragment downloadMagazineFragment = new DownloadMagazineFragment();
		downloadMagazineFragment.setOnChoiceModeChangedListener(this);
		list.add(downloadMagazineFragment);
		DownloadListenFragment downloadListenFragment = new DownloadListenFragment();
		downloadListenFragment.setOnChoiceModeChangedListener(this);
		list.add(downloadListenFragment);
		// The child fragment manager nests both pages inside this fragment.
		fragmentViewPagerAdapter = new FragmentViewPagerAdapter(getChildFragmentManager(), list);
		mViewPager.setAdapter(fragmentViewPagerAdapter);
		mRadioGroup = (RadioGroup) findViewById(R.id.radiogroup);
		img_search = (ImageView) findViewById(R.id.img_search);
		
		
	}

	@Override
	public void initEvent() {
		img_search.setOnClickListener(this);
		txt_edit.setOnClickListener(this);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				// Keeps the radio group in step when the page is swiped; checking a button fires
				// onCheckedChanged, which calls setCurrentItem for the page already shown.
				if(arg0 == 0){
					((RadioButton)mRadioGroup.getChildAt(0)).setChecked(true);
					((RadioButton)mRadioGroup.getChildAt(1)).setChecked(false);
				}else {
					((RadioButton)mRadioGroup.getChildAt(1)).setChecked(true);
					((RadioButton)mRadioGroup.getChildAt(0)).setChecked(false);
				}
				// Restores the toggle for the new page, e.g. page 1 with hasData[1] and mode[1]
				// both true shows "取消" (cancel); a page without data hides the toggle.
				if(hasData[arg0]){
					txt_edit.setVisibility(View.VISIBLE);
					if(mode[arg0])
						txt_edit.setText("取消");
					else {
						txt_edit.setText("编辑");
					}
				}else {
					txt_edit.setVisibility(View.GONE);
					
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// btn1 maps to page 0 and btn2 to page 1; any other id is ignored.
				switch (checkedId) {
				case R.id.btn1:
					mViewPager.setCurrentItem(0);
					break;
				case  R.id.btn2:
					mViewPager.setCurrentItem(1);
					break;
				default:
					break;
				}
				
			}
		});
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_edit:
			// The label decides the action: "编辑" (edit) marks the current page as in choice mode
			// and broadcasts "onEditClicked", any other label clears the mode and broadcasts
			// "onChancelClicked"; both carry "current" so receivers can tell which page is meant.
			if(txt_edit.getText().toString().equals("编辑")){
				mode[mViewPager.getCurrentItem()] = true;
				getActivity().sendBroadcast(new Intent("onEditClicked").putExtra("current", mViewPager.getCurrentItem()));
				}
			else {
				mode[mViewPager.getCurrentItem()] = false;
				getActivity().sendBroadcast(new Intent("onChancelClicked").putExtra("current", mViewPager.getCurrentItem()));
			}
			break;
		case R.id.img_search:
			startActivity(new Intent(getActivity(),SearchActivity.class));
			break;

		default:
			break;
		}

	}

	@Override
	public void loadData() {
		// No data is fetched here; the child pages report their state through the listener
		// callbacks below.
		tryToShowNormalView();

	}
	/**
	 * Only the label changes here; mode[] is left as the last toggle press set it, and that is
	 * what onPageSelected reads.
	 */
	@Override
	public void onInChoiceMode(int current) {
		txt_edit.setText("取消");
	}
	
	@Override
	public void onOutOfChoiceMode(int current) {
		txt_edit.setText("编辑");
	}
	/**
	 * Marks the page empty; the toggle is hidden and reset to edit only if that page is showing,
	 * otherwise onPageSelected applies hasData when the user switches to it.
	 */
	@Override
	public void onDataEmpty(int current) {
		hasData[current] = false;
		if(current == mViewPager.getCurrentItem()){
			txt_edit.setText("编辑");
			txt_edit.setVisibility(View.GONE);
		}
	}
	/**
	 * Marks the page as having data and shows the toggle only if that page is the one showing.
	 */
	@Override
	public void onDataLoad(int current) {
		hasData[current] = true;
		if(current == mViewPager.getCurrentItem()){
			txt_edit.setVisibility(View.VISIBLE);
		}
	}
}
