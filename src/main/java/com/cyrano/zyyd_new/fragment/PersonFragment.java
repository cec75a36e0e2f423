/*
 * Builds the personal centre page: a HeaderFragment nested at the top and six menu entries below
 * it. Four entries, collection, reading card, purchase and suggestion, need a login and otherwise
 * open LoginActivity. The help entry opens an H5Activity with a fixed link and title, and settings
 * opens directly. The login state is checked at each click, not stored, so logging in elsewhere
 * takes effect at once.
 */
package com.cyrano.zyyd_new.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrano.read1.R;
import com.cyrano.zyyd_new.activity.H5Activity;
import com.cyrano.zyyd_new.person.activity.CollectionActivity;
import com.cyrano.zyyd_new.person.activity.JHReadCardActivity;
import com.cyrano.zyyd_new.person.activity.LoginActivity;
import com.cyrano.zyyd_new.person.activity.SettingsActivity;
import com.cyrano.zyyd_new.person.activity.SuggestionPostActivity;
import com.cyrano.zyyd_new.utils.PersonUtil;
import com.cyrano.zyyd_new.wxpay.AppPayActivity;

public class PersonFragment extends Fragment implements View.OnClickListener{
	private TextView txt_my_collection,txt_my_vip,txt_my_buy,txt_my_suggestion,txt_my_help,txt_my_settings;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_person,container,false);
		// replace puts the header into the replace_fragment container through the child manager,
		// so a recreated view gets one header rather than a stacked second one; commit is
		// asynchronous, so the header appears after the transaction runs.
		getChildFragmentManager().beginTransaction().replace(R.id.replace_fragment, new HeaderFragment()).commit();
		initView(rootView);
		initEvent();
		return rootView;
	}
	
	private void initView(View rootView) {
		txt_my_collection = (TextView) rootView.findViewById(R.id.txt_my_collection);
		txt_my_vip = (TextView) rootView.findViewById(R.id.txt_my_vip);
		txt_my_buy = (TextView) rootView.findViewById(R.id.txt_my_buy);
		txt_my_suggestion = (TextView) rootView.findViewById(R.id.txt_my_suggestion);
		txt_my_help = (TextView) rootView.findViewById(R.id.txt_my_help);
		txt_my_settings = (TextView) rootView.findViewById(R.id.txt_my_settings);
	}
	private void initEvent() {
		txt_my_collection.setOnClickListener(this);
		txt_my_vip.setOnClickListener(this);
		txt_my_buy.setOnClickListener(this);
		txt_my_suggestion.setOnClickListener(this);
		txt_my_help.setOnClickListener(this);
		txt_my_settings.setOnClickListener(this);
		
		
	}
	@Override
	public void onClick(View v) {
		// The gated entries all follow the same pattern: open the target when logged in, otherwise
		// open LoginActivity in its place.
		switch (v.getId()) {
		case R.id.txt_my_collection:
			if(PersonUtil.isLogin(getActivity())){
				startActivity(new Intent(getActivity(),CollectionActivity.class));
			}else {
				startActivity(new Intent(getActivity(),LoginActivity.class));
			}
			break;
		case R.id.txt_my_vip:
			if(PersonUtil.isLogin(getActivity())){
				Intent intent = new Intent(getActivity(),JHReadCardActivity.class);
				startActivity(intent);
			}else {
				Intent intent = new Intent(getActivity(),LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.txt_my_buy:
			if(PersonUtil.isLogin(getActivity())){
				startActivity(new Intent(getActivity(),AppPayActivity.class));
			}else {
				startActivity(new Intent(getActivity(),LoginActivity.class));
			}
			break;
		case R.id.txt_my_suggestion:
			if(PersonUtil.isLogin(getActivity())){
				Intent intent = new Intent(getActivity(),SuggestionPostActivity.class);
				startActivity(intent);
			}else {
				startActivity(new Intent(getActivity(),LoginActivity.class));
			}
			break;
		case R.id.txt_my_help:
			// Passes its extras under the keys "link" and "title"; those names must match what
			// H5Activity reads.
			startActivity(new Intent(getActivity(),H5Activity.class).putExtra("link", "http://docs.example/appdochelp/qa.html").putExtra("title", "帮助说明"));
			break;
		case R.id.txt_my_settings:
			// Settings is reachable with or without a login.
			startActivity(new Intent(getActivity(),SettingsActivity.class));
			break;

		default:
			break;
		}
		
	}
	
}
