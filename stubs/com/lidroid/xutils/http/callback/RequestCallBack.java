// Stand-in for xUtils' RequestCallBack, written for this app: the listener of one HttpUtils request, called on the main thread.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/**
 * Receives, on the main thread: onStart when the transfer begins, onLoading a few times while it
 * runs, then either onSuccess or onFailure. When the request is cancelled, onCancelled is the last
 * call.
 */
public abstract class RequestCallBack<T> {

    public RequestCallBack() {
    }

    public void onStart() {
    }

    /** {@code total} is always greater than 0; {@code current} is the number of bytes held so far. */
    public void onLoading(long total, long current, boolean isUploading) {
    }

    public void onCancelled() {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);
}
