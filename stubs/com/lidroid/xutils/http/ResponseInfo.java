// Stand-in for xUtils' ResponseInfo, written for this app: what RequestCallBack.onSuccess receives.
package com.lidroid.xutils.http;

/** The outcome of a finished request; for a download, {@code result} is the written file. */
public class ResponseInfo<T> {

    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
