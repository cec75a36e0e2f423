/*
 * Abstract receiver for the edit and cancel actions; getIntentFilter matches only "onEditClicked"
 * and "onChancelClicked", the two cases that DownloadMagazineFragment's anonymous subclass
 * switches on.
 */
package com.cyrano.zyyd_new.download.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class EditBroadcastReceiver extends BroadcastReceiver {

    @Override
    public abstract void onReceive(Context context, Intent intent);

    public static IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("onEditClicked");
        intentFilter.addAction("onChancelClicked");
        return intentFilter;
    }
}
