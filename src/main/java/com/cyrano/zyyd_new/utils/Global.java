/*
 * Holds app-wide constants: a debug switch that gates logging of raw server replies, and the
 * external storage root for the app's files.
 */
package com.cyrano.zyyd_new.utils;

import android.os.Environment;

/**
 * 全局常量
 */
public class Global {
    /** 是否输出调试日志 */
    public static final boolean DEBUG = true;

    /** 应用在 SD 卡上的根目录（以 "/" 结尾），下载的音频保存在 SD_PATH + 用户id + "/" 下 */
    public static final String SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/read1/";

    private Global() {
    }
}
