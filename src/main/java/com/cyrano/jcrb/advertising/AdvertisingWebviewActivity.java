package com.cyrano.jcrb.advertising;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.cyrano.read1.R;

/**
 * 广告页面：显示 extra "ADVERTISING_URL" 指向的网页，与 H5Activity 显示 "link" 的方式相同
 * （同一个布局 activity_just_h5）。标题先显示"详情"，网页标题到达后替换为网页标题。
 */
public class AdvertisingWebviewActivity extends FragmentActivity {

	public static final String ADVERTISING_URL = "ADVERTISING_URL";

	private TextView txt_title;
	private WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题栏
		setContentView(R.layout.activity_just_h5);
		initView();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		String url = getIntent().getStringExtra(ADVERTISING_URL);
		txt_title = (TextView) this.findViewById(R.id.txt_title);
		txt_title.setText("详情");

		webview = (WebView) this.findViewById(R.id.webview);
		WebSettings webSettings = webview.getSettings();
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setBlockNetworkImage(false);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				if (!TextUtils.isEmpty(title)) {
					txt_title.setText(title);
				}
			}
		});
		webview.setWebViewClient(new WebViewClient());
		if (!TextUtils.isEmpty(url)) {
			webview.loadUrl(url);
		}
	}

	public void onBack(View view) {
		this.onBackPressed();
	}

}
