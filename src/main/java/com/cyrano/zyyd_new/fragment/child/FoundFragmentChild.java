/*
 * Shows one WebView page for the found section and lets the page's script open native screens.
 * onCreateView inflates the layout, and initView configures the WebView, installs the clients and
 * the bridge, then loads the start URL. Script calls through the bridge registered as "get" open
 * the listen directory, the magazine directory or an in-app web screen for a given URL.
 * MyWebViewClient keeps links on the start URL's host inside the WebView and sends every other
 * link to an ACTION_VIEW intent.
 */
package com.cyrano.zyyd_new.fragment.child;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyrano.jcrb.advertising.AdvertisingWebviewActivity;
import com.cyrano.read1.R;
import com.cyrano.zyyd_new.info.ListenItemInfo;
import com.cyrano.zyyd_new.info.MagazineListInfo;
import com.cyrano.zyyd_new.listen.activity.ListenDirectoryActivity;
import com.cyrano.zyyd_new.magazine.activtity.MagazineDirectoryActivity;

public class FoundFragmentChild extends Fragment {

	private WebView webview_only;
	private WebSettings webSettings;
	private String webview_test_url = "http://m.reader.example/find/index";
	private View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating with a null parent means the root's layout params are not resolved against
		// container; the returned view is what the framework places in the fragment's container.
		mView = inflater.inflate(R.layout.onlywebview, null);
		initView();
		return mView;
	}

	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	private void initView() {
		webview_only = (WebView) mView.findViewById(R.id.webview_only);
		webSettings = webview_only.getSettings();
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH); // 提高渲染的优先级
		webSettings.setBlockNetworkImage(false); // 允许加载网络图片
		// JavaScript has to be on for the page to reach the bridge object added below.
		webSettings.setJavaScriptEnabled(true);

		// Both overrides only defer to the default WebChromeClient handling of confirm and alert
		// dialogs.
		webview_only.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsConfirm(WebView view, String url,
					String message, final JsResult result) {
				return super.onJsConfirm(view, url, message, result);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});
		// The client and the bridge are installed before loadUrl so that the very first page load
		// already sees them.
		webview_only.setWebViewClient(new MyWebViewClient());
		// Page scripts reach this object as window.get, for example get.getInfo(12, 3, 0) or
		// get.getUrl(someUrl).
		webview_only.addJavascriptInterface(new JSBridge(getActivity()), "get");
		webview_only.loadUrl(webview_test_url);
	}

	public class JSBridge {

		private Context context;

		public JSBridge(Context context) {
			this.context = context;
		}

		@JavascriptInterface
		public void getInfo(int item_id, int category_id, int magazine_id) {

			switch (category_id) {
			case 3:

				Intent intent = new Intent();
				intent.setClass(getActivity(), ListenDirectoryActivity.class);
				ListenItemInfo info_listen = new ListenItemInfo();
				info_listen.setItem_id(item_id);
				intent.putExtra("ListenItemInfo", info_listen);
				getActivity().startActivity(intent);
				break;
			case 2:
				Intent intent2 = new Intent();
				intent2.setClass(getActivity(), MagazineDirectoryActivity.class);
				MagazineListInfo info_magazine = new MagazineListInfo();
				info_magazine.setLastest_id(item_id + "");
				info_magazine.setMagazine_id(magazine_id + "");
				intent2.putExtra("magazineListInfo", info_magazine);
				getActivity().startActivity(intent2);
				break;
			}

		}
		
		
		@JavascriptInterface
		public void getUrl(String url){
			Intent intent = new Intent(getActivity(),AdvertisingWebviewActivity.class);
			intent.putExtra("ADVERTISING_URL", url);
			startActivity(intent);
		}

	}

	class MyWebViewClient extends WebViewClient {

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {

			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			System.out.println("----url--" + url);
			// Only the found site's own pages open here beside the bridge; any other link goes to the browser
			if (Uri.parse(webview_test_url).getHost().equals(Uri.parse(url).getHost())) {
				// Returning the default lets the WebView load the same-host page itself.
				return super.shouldOverrideUrlLoading(view, url);
			}
			// A URL without a host, such as a mailto: link, parses to a null host, fails the
			// comparison and also goes out through ACTION_VIEW; returning true stops the WebView
			// from loading it.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			return true;
		}
	}
}
