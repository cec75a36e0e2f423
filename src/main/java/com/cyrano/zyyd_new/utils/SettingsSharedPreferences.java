/*
 * Wraps one SharedPreferences file that holds three user settings. Each setting has a getter that
 * supplies a default and a saver that writes with apply(), which updates the in-memory value at
 * once and writes to disk in the background. The text size is kept within 1..3 on both the read
 * side and the write side. Every instance opens the same file name, so a value saved through one
 * instance is seen by all the others.
 */
package com.cyrano.zyyd_new.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用设置：夜间模式、2G/3G/4G 模式、正文字号
 */
public class SettingsSharedPreferences {
    private static final String PREFS_NAME = "settings";
    private static final String KEY_NIGHT_MODE = "night_mode";
    private static final String KEY_2G_3G_4G = "2g_3g_4g";
    private static final String KEY_TEXT_SIZE = "text_size";

    /** 正文字号：1 小，2 中，3 大 */
    public static final int TEXT_SIZE_SMALL = 1;
    public static final int TEXT_SIZE_MIDDLE = 2;
    public static final int TEXT_SIZE_BIG = 3;

    private final SharedPreferences preferences;

    public SettingsSharedPreferences(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean getNightMode() {
        return preferences.getBoolean(KEY_NIGHT_MODE, false);
    }

    public void saveNightMode(boolean nightMode) {
        preferences.edit().putBoolean(KEY_NIGHT_MODE, nightMode).apply();
    }

    /**
     * 是否允许使用移动网络播放和下载，默认不允许
     */
    public boolean get2G_3G_4G() {
        return preferences.getBoolean(KEY_2G_3G_4G, false);
    }

    public void save2G_3G_4G(boolean allowed) {
        preferences.edit().putBoolean(KEY_2G_3G_4G, allowed).apply();
    }

    /**
     * 正文字号，总在 1..3 之间，默认 2（中）
     */
    public int getTextSize() {
        int size = preferences.getInt(KEY_TEXT_SIZE, TEXT_SIZE_MIDDLE);
        // A stored value out of range, such as 0 or 5, reads back as 2 (middle) instead of
        // reaching the caller.
        if (size < TEXT_SIZE_SMALL || size > TEXT_SIZE_BIG) {
            return TEXT_SIZE_MIDDLE;
        }
        return size;
    }

    public void saveTextSize(int size) {
        // An out-of-range size is dropped without any error, so the size saved before stays in
        // place.
        if (size < TEXT_SIZE_SMALL || size > TEXT_SIZE_BIG) {
            return;
        }
        preferences.edit().putInt(KEY_TEXT_SIZE, size).apply();
    }
}
