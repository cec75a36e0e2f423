/*
 * Shows an ad page by rewriting its own launch intent into the link and title extras that
 * H5Activity uses, then leaves all display to the parent.
 */
package com.cyrano.jcrb.advertising;

import android.os.Bundle;

import com.cyrano.zyyd_new.activity.H5Activity;

/**
 * 广告页面：显示 extra "ADVERTISING_URL" 指向的网页，与 H5Activity 显示 "link" 的方式相同。
 */
public class AdvertisingWebviewActivity extends H5Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Done before super.onCreate so the parent finds the new extras during creation; a missing
		// ADVERTISING_URL puts null under link.
		getIntent().putExtra("link", getIntent().getStringExtra("ADVERTISING_URL")).putExtra("title", "详情");
		super.onCreate(savedInstanceState);
	}

}
