/*
 * Every request goes through one lazily created AsyncHttpClient. Before a request is sent, getUrl
 * swaps the address's origin when the server property is set. post hands the rewritten address and
 * the parameters to that shared client, optionally tied to a Context.
 */
package com.cyrano.zyyd_new.utils;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 所有接口请求都经过这里：一个共享的 loopj AsyncHttpClient，回调在发起请求的线程的 Looper 上执行。
 * 设置了系统属性 read1.server（如 http://127.0.0.1:8089）时，请求地址的 scheme://host[:port]
 * 部分换成该服务器，路径和参数保持不变。
 */
public class HttpClient {
    /** 连接和响应超时（毫秒） */
    public static final int TIME_OUT = 15000;
    /** 指定服务器地址的系统属性 */
    public static final String SERVER_PROPERTY = "read1.server";

    /**
     * Matches the scheme, "://" and everything up to the first /, ? or #, which is the origin
     * including any port. Addresses without a scheme do not match.
     */
    private static final Pattern ORIGIN = Pattern.compile("^[A-Za-z][A-Za-z0-9+.\\-]*://[^/?#]*");

    private static AsyncHttpClient client;

    private HttpClient() {
    }

    /**
     * synchronized so that two threads calling post at once cannot create two clients. The timeout
     * is set only once, on creation.
     */
    private static synchronized AsyncHttpClient getClient() {
        if (client == null) {
            client = new AsyncHttpClient() {
                // loopj 的并行请求共用一个 HttpContext，一个请求会读到另一个请求已释放的连接；
                // 每个请求用自己的 HttpContext（以共用的为父，Cookie 等设置不变）
                @Override
                protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
                        HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
                    // The shared context becomes the parent, so lookups fall through to it.
                    // Attributes set during one request stay in that request's own context.
                    return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType,
                            responseHandler, context);
                }
            };
            client.setTimeout(TIME_OUT);
        }
        return client;
    }

    /**
     * 返回实际请求的地址：设置了 read1.server 时替换 scheme://host[:port]，否则原样返回。
     */
    public static String getUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        // A null address, or a property that is unset or blank, leaves the address untouched.
        if (url == null || server == null || server.trim().isEmpty()) {
            return url;
        }
        server = server.trim();
        // Trailing slashes are stripped because the kept remainder already begins with / when the
        // address has a path.
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        Matcher matcher = ORIGIN.matcher(url);
        if (!matcher.find()) {
            return url;
        }
        return server + url.substring(matcher.end());
    }

    public static void post(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        getClient().post(getUrl(url), params, responseHandler);
    }

    public static void post(Context context, String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        // Passing a Context lets loopj group the request under that context so it can later be
        // cancelled through it.
        getClient().post(context, getUrl(url), params, responseHandler);
    }
}
