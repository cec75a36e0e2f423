/*
 * Inflates the header_mine_default layout without attaching it to container and adds no behaviour
 * of its own.
 */
package com.cyrano.zyyd_new.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrano.read1.R;

public class HeaderDefaultFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.header_mine_default, container, false);
	}
}
