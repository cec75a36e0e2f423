/*
 * Receiver for refresh broadcasts. On ACTION_REFRESH it reads three extras and passes them to the
 * INotifyAdapter given at construction, and getIntentFilter builds the matching filter for
 * registration.
 */
package com.cyrano.zyyd_new.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class NotifyBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_REFRESH = "com.cyrano.zyyd_new.REFRESH";
    public static final String ARTICLE_ID = "com.cyrano.zyyd_new.article_id";
    public static final String SUPPORT_COUNT = "com.cyrano.zyyd_new.support_count";
    public static final String COMMENT_COUNT = "com.cyrano.zyyd_new.comment_count";

    private INotifyAdapter mAdapter;

    public NotifyBroadcastReceiver(INotifyAdapter adapter) {
        this.mAdapter = adapter;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && ACTION_REFRESH.equals(intent.getAction())) {
            // Missing extras give article id 0, support false and comment count -1. The support
            // flag must be sent as a boolean, since any other type under that key also reads as
            // false.
            int articleId = intent.getIntExtra(ARTICLE_ID, 0);
            boolean isSupport = intent.getBooleanExtra(SUPPORT_COUNT, false);
            int commentCount = intent.getIntExtra(COMMENT_COUNT, -1);
            if (mAdapter != null) {
                mAdapter.update(articleId, isSupport, commentCount);
            }
        }
    }

    public static IntentFilter getIntentFilter() {
        return new IntentFilter(ACTION_REFRESH);
    }
}
