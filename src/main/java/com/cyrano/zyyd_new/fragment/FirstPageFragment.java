/*
 * Shows a top bar of five text labels over a ControlViewPager holding five child pages: recommend,
 * magazine, listen, active and found. Tapping a label and swiping both select a page and recolour
 * the labels: fontToGray resets all of them to grey, then the chosen one turns red. The children
 * are created once in onCreate, and onCreateView builds the views and adapter from that list.
 * While the last page is being scrolled, setScanScroll(false) is called, and every click calls
 * setScanScroll(true).
 */
package com.cyrano.zyyd_new.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrano.read1.R;
import com.cyrano.zyyd_new.adapter.FragmentViewPagerAdapter;
import com.cyrano.zyyd_new.fragment.child.ActiveFragmentChild;
import com.cyrano.zyyd_new.fragment.child.FirstPageFragmentChild;
import com.cyrano.zyyd_new.fragment.child.FoundFragmentChild;
import com.cyrano.zyyd_new.fragment.child.ListenFirstPagerFragmentChild;
import com.cyrano.zyyd_new.fragment.child.MagazineFirstPagerFragmentChild;
import com.cyrano.zyyd_new.search.SearchActivity;

import java.util.ArrayList;

public class FirstPageFragment extends Fragment implements View.OnClickListener {
	private ControlViewPager viewPager;
	/**
	 * Filled in onCreate; the index of each child is its tab position.
	 */
	private ArrayList<Fragment> list = new ArrayList<Fragment>();
	private TextView txt_recommend,txt_magazine,txt_listen,txt_active,txt_found;
	private View mView;
	private ImageView imageview_search;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Positions 0 to 4 must match the label order used in onPageSelected and onClick.
		list.add(new FirstPageFragmentChild());
		list.add(new MagazineFirstPagerFragmentChild());
		list.add(new ListenFirstPagerFragmentChild());
		list.add(new ActiveFragmentChild());
		list.add(new FoundFragmentChild());
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		mView= inflater.inflate(R.layout.fragment_firstpage, container, false);
		initView();
		initEven();
		return mView;
	}
	private void initView() {
		txt_recommend= (TextView) mView.findViewById(R.id.txt_recommend);
		txt_magazine= (TextView) mView.findViewById(R.id.txt_magazine);
		txt_listen= (TextView) mView.findViewById(R.id.txt_listen);
		txt_active= (TextView) mView.findViewById(R.id.txt_active);
		txt_found= (TextView) mView.findViewById(R.id.txt_found);
		viewPager = (ControlViewPager) mView.findViewById(R.id.viewpager_firstpage);
		imageview_search = (ImageView) mView.findViewById(R.id.imageview_search);
		viewPager.setAdapter(new FragmentViewPagerAdapter(getChildFragmentManager(),list));
		// A limit of 5 with five pages keeps every page alive once created, so switching tabs does
		// not rebuild the children.
		viewPager.setOffscreenPageLimit(5);
	}
	private void initEven() {
		txt_recommend.setOnClickListener(this);
		txt_magazine.setOnClickListener(this);
		txt_listen.setOnClickListener(this);
		txt_active.setOnClickListener(this);
		txt_found.setOnClickListener(this);
		imageview_search.setOnClickListener(this);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				// Each position from 0 to 4 greys all the labels, then marks its own label red;
				// other positions change nothing.
				switch (arg0) {
				case 0:
					fontToGray();
					txt_recommend.setTextColor(Color.parseColor("#F44336"));
					break;
				case 1:
					fontToGray();
					txt_magazine.setTextColor(Color.parseColor("#F44336"));
					break;
				case 2:
					fontToGray();
					txt_listen.setTextColor(Color.parseColor("#F44336"));
					break;
				case 3:
					fontToGray();
					txt_active.setTextColor(Color.parseColor("#F44336"));
					break;
				case 4:
					fontToGray();
					txt_found.setTextColor(Color.parseColor("#F44336"));
					break;
				case 5:
					Toast.makeText(getActivity(), "error", 1000).show();
					break;
				default:
					break;
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// arg0 is the position of the leftmost page in view during a scroll; when it is 4,
				// the last page, setScanScroll(false) is called, and any other position calls it
				// with true.
				if(arg0 == 4){
					viewPager.setScanScroll(false);
				}else {
					viewPager.setScanScroll(true);
				}
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
	}
	@Override
	public void onClick(View v) {
		// Called before every click, so a false set while scrolling the last page is cleared
		// before jumping to another tab.
		viewPager.setScanScroll(true);
		switch (v.getId()) {
		// Each tab case sets the page and the colours directly; when the page really changes,
		// onPageSelected repeats the same colouring, but tapping the tab already shown only runs
		// this code.
		case R.id.txt_recommend:
			viewPager.setCurrentItem(0);
			fontToGray();
			txt_recommend.setTextColor(Color.parseColor("#F44336"));
			break;
		case R.id.txt_magazine:
			viewPager.setCurrentItem(1);
			fontToGray();
			txt_magazine.setTextColor(Color.parseColor("#F44336"));
			break;
		case R.id.txt_listen:
			viewPager.setCurrentItem(2);
			fontToGray();
			txt_listen.setTextColor(Color.parseColor("#F44336"));
			break;
		case R.id.txt_active:
			viewPager.setCurrentItem(3);
			fontToGray();
			txt_active.setTextColor(Color.parseColor("#F44336"));
			break;
		case R.id.txt_found:
			viewPager.setCurrentItem(4);
			fontToGray();
			txt_found.setTextColor(Color.parseColor("#F44336"));
			break;
		// The search icon opens SearchActivity without changing the page.
		case R.id.imageview_search:
			Intent intent_search = new Intent();
			intent_search.setClass(getActivity(), SearchActivity.class);
			startActivity(intent_search);
			break;
		default:
			break;
		}
		
	}
	/**
	 * Resets every label to grey and clears its selected state; callers must set the highlight
	 * after calling this, or it would be overwritten.
	 */
	private void fontToGray() {
		txt_recommend.setTextColor(Color.parseColor("#656565"));
		txt_magazine.setTextColor(Color.parseColor("#656565"));
		txt_listen.setTextColor(Color.parseColor("#656565"));
		txt_active.setTextColor(Color.parseColor("#656565"));
		txt_found.setTextColor(Color.parseColor("#656565"));
		
		txt_recommend.setSelected(false);
		txt_magazine.setSelected(false);
		txt_listen.setSelected(false);
		txt_active.setSelected(false);
		txt_found.setSelected(false);
		
	}
	
}
