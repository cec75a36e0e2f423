/*
 * Full-screen page with no title bar. It shows a title and loads a link, both taken from the
 * launching intent's "title" and "link" extras, in a WebView with JavaScript enabled.
 */
package com.cyrano.zyyd_new.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.cyrano.read1.R;

public class H5Activity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this line has to stay above
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题栏
		setContentView(R.layout.activity_just_h5);
		initView();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		String link = getIntent().getStringExtra("link");
		String title = getIntent().getStringExtra("title");
		TextView txt_title = (TextView) this.findViewById(R.id.txt_title);
		txt_title.setText(title);

		WebView webview = (WebView) this.findViewById(R.id.webview);
		WebSettings webSettings = webview.getSettings();
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setBlockNetworkImage(false);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebChromeClient(new WebChromeClient());
		// Setting a plain WebViewClient keeps links that are tapped inside this WebView instead of
		// handing them to another app.
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl(link);
	}

	public void onBack(View view) {
		this.onBackPressed();
	}

}
