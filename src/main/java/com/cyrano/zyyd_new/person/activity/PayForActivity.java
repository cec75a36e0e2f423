/*
 * Shows the activity_payfor layout with the window title bar removed; it has no input handling or
 * state.
 */
package com.cyrano.zyyd_new.person.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.cyrano.read1.R;

public class PayForActivity extends FragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payfor);
	}

}
