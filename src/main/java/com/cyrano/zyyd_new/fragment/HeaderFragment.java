/*
 * Shows the header of the personal page in either a logged-in or a logged-out form. onStart
 * reloads the stored user info each time the fragment starts, so changes made in the login or
 * account screens show on return. It switches between two sub-layouts, loads the avatar, masks
 * phone-number user names and fills in a membership line. The whole header is clickable and opens
 * account management or login according to the login state. Views are looked up once in
 * onCreateView before onStart uses them.
 */
package com.cyrano.zyyd_new.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrano.read1.R;
import com.cyrano.zyyd_new.info.CountInfo;
import com.cyrano.zyyd_new.person.activity.CountManagerActivity;
import com.cyrano.zyyd_new.person.activity.LoginActivity;
import com.cyrano.zyyd_new.utils.MyImageLoader;
import com.cyrano.zyyd_new.utils.PersonSharedPreferences;
import com.cyrano.zyyd_new.utils.PersonUtil;

public class HeaderFragment extends Fragment implements View.OnClickListener{
    private View rootview;
    private ImageView img_avatar;
    private TextView txt_count,txt_vip;
    private CountInfo countInfo;
    
    private View layout_login,layout_unlogin;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootview = inflater.inflate(R.layout.header_mine_default,container,false);
        initView();
        initEvent();
        return rootview;
    }
    @Override
    public void onStart() {
    	super.onStart();
    	// Read even when logged out, but used only in the logged-in branch.
    	countInfo =  new PersonSharedPreferences(getActivity()).getUserInfo();
    	if(PersonUtil.isLogin(getActivity())){
    		layout_login.setVisibility(View.VISIBLE);
    		layout_unlogin.setVisibility(View.GONE);
    		// With no avatar URL the loader is not called; when it is, avatar_default is passed
    		// along as the fallback image.
    		if(!TextUtils.isEmpty(countInfo.getAvatar())){
    			MyImageLoader.loadBitmap(countInfo.getAvatar(), img_avatar,getActivity(),R.drawable.avatar_default);
    		}
    		// Any user name that is not exactly 11 characters long is shown as it is.
    		if(countInfo.getUserName().length()!=11){
    			txt_count.setText(countInfo.getUserName());
    		}else {
    			// 11-digit user names are phone numbers: mask the middle four digits
    			String phone_num = countInfo.getUserName();
    			// Example: "12345678901" gives "123", "****" and "8901", shown as "123****8901".
    			String p1 = phone_num.substring(0, 3);
    			String p2 = "****";
    			String p3 = phone_num.substring(7);
    			txt_count.setText(p1+p2+p3);
            }
    		String timestamp = countInfo.getTimestamp();
    		// "0", empty or missing means no reading card. Otherwise only the first 11 characters of
    		// the timestamp are shown (a shorter one whole).
    		if("0".equals(timestamp)||TextUtils.isEmpty(timestamp)){
    			txt_vip.setText("未购买阅读卡");
    		}else {
    			String date = timestamp.length()>11?timestamp.substring(0,11):timestamp;
    			txt_vip.setText("阅读有效期至 :"+date);
			}
    		// This runs last, so a status of "1" replaces whichever reading-card text was set
    		// above.
    		if("1".equals(countInfo.getPsbc_status())){
    			txt_vip.setText("邮储用户");
    		}
    	}else {
    		layout_login.setVisibility(View.GONE);
    		layout_unlogin.setVisibility(View.VISIBLE);
		}
    	
    }
    private void initView() {
    	img_avatar = (ImageView) findViewById(R.id.img_avatar_login);
    	txt_count = (TextView) findViewById(R.id.txt_count);
    	txt_vip = (TextView) findViewById(R.id.txt_vip);
    	layout_login = findViewById(R.id.layout_login);
    	layout_unlogin = findViewById(R.id.layout_unlogin);
    	
    }
	/**
	 * Local helper that searches rootview; valid only after onCreateView has inflated it.
	 */
	private View findViewById(int id) {
    	return rootview.findViewById(id);
    }
	private void initEvent() {
		// The whole header is one click target; onClick checks the login state at the moment of
		// the tap.
		rootview.setOnClickListener(this);
		
	}
	@Override
	public void onClick(View v) {
		if(PersonUtil.isLogin(getActivity())){
			startActivity(new Intent(getActivity(),CountManagerActivity.class));
		}else {
			startActivity(new Intent(getActivity(),LoginActivity.class));
		}
		
	}
}
