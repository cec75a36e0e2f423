// Stand-in for Umeng's MobclickAgent, written for this app: the analytics calls the app makes, each doing nothing.
package com.umeng.analytics;

import android.content.Context;

/** No analytics are collected or sent; every call returns at once. */
public class MobclickAgent {

    private MobclickAgent() {
    }

    public static void onPageStart(String pageName) {
    }

    public static void onPageEnd(String pageName) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onProfileSignOff() {
    }
}
