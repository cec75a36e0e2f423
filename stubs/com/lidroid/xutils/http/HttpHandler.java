// Stand-in for xUtils' HttpHandler, written for this app: the handle HttpUtils returns for a running request.
package com.lidroid.xutils.http;

/**
 * A request started by {@link com.lidroid.xutils.HttpUtils}. {@link #cancel()} stops the transfer;
 * the callback then gets onCancelled and nothing after it. Cancelling a request that has already
 * finished does nothing.
 */
public abstract class HttpHandler<T> {

    protected HttpHandler() {
    }

    public abstract void cancel();
}
