/*
 * Shows a screen without a title bar whose title text reads 关于; tapping the txt_startH5 text opens
 * H5Activity with a fixed page address under the extra "link" and the same title under "title".
 */
package com.cyrano.zyyd_new.person.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.cyrano.read1.R;
import com.cyrano.zyyd_new.activity.H5Activity;

public class AboutActivity extends FragmentActivity {

	private TextView txt_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 去除标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);

		TextView txt_startH5 = (TextView) findViewById(R.id.txt_startH5);
		txt_startH5.setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(AboutActivity.this, H5Activity.class)
						.putExtra("link", "http://m.magazine-app.example/find/versioninfo/")
						.putExtra("title", "关于"));
			}
		});
		txt_title = (TextView) findViewById(R.id.txt_title);
		txt_title.setText("关于");
	}

	/**
	 * Public with a single View parameter, the signature a layout onClick attribute needs; it only
	 * delegates to the normal back handling.
	 */
	public void onBack(View view) {
		this.onBackPressed();
	}

}
