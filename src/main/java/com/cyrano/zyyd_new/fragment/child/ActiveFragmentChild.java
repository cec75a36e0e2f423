/*
 * Shows a web activity page in a single WebView that is loaded as soon as the fragment's view is
 * created. Links on that page's own host keep loading inside the WebView. Links to any other host
 * are sent out through an ACTION_VIEW intent. Scripts on the page reach Java through the bridge
 * object named "get", whose getUrl opens the given address in AdvertisingWebviewActivity.
 */
package com.cyrano.zyyd_new.fragment.child;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyrano.jcrb.advertising.AdvertisingWebviewActivity;
import com.cyrano.read1.R;

public class ActiveFragmentChild extends Fragment {
    private View mView;
    private WebView webview_only;
    private WebSettings webSettings;
    /**
     * Loaded at start, and its host is what the link filter compares against.
     */
    private String webview_test_url = "http://m.magazine.example/find/activity";

    public ActiveFragmentChild() {
    }

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.onlywebview, null);
        // Must run before initEven, because loadUrl needs the webview_only field that is set here.
        initView();
        initEven();
        return mView;
    }

    private void initView() {
        webview_only = (WebView) mView.findViewById(R.id.webview_only);
        webSettings = webview_only.getSettings();
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setBlockNetworkImage(false);
        webview_only.getSettings().setJavaScriptEnabled(true);
        webview_only.setWebChromeClient(new WebChromeClient());
        webview_only.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the activity site's own pages open here beside the bridge; any other link goes to the browser
                if (Uri.parse(webview_test_url).getHost().equals(Uri.parse(url).getHost())) {
                    // Returning false lets the WebView load the page itself.
                    return false;
                }
                // Returning true below stops the WebView from loading the address too.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
        });
        //JSbridge 增加广告连接
        webview_only.addJavascriptInterface(new JSBridge(getActivity()), "get");
    }

    private void initEven() {
        webview_only.loadUrl(webview_test_url);
    }

    public class JSBridge
    {
        private Context context;
        public JSBridge(Context context)
        {
            this.context = context;
        }
        //获取广告对应的URL
        @JavascriptInterface
        public void getUrl(String url)
        {
            // Runs on a WebView background thread when script calls it; the receiving activity
            // reads the address from the ADVERTISING_URL extra.
            Intent intent = new Intent(getActivity(), AdvertisingWebviewActivity.class);
            intent.putExtra("ADVERTISING_URL", url);
            ActiveFragmentChild.this.startActivity(intent);
        }
    }

}
