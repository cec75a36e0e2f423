/*
 * Keeps the logged-in user in one private preferences file: the whole CountInfo as JSON, plus
 * separate login, PSBC and auto-login flags. saveUserInfo writes the record and marks the user as
 * logged in. getUserInfo reads the record back with defaults filled in. Every construction also
 * records the application context in PersonUtil for its context-free permission check.
 */
package com.cyrano.zyyd_new.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.cyrano.zyyd_new.info.CountInfo;

/**
 * 用户信息（所有用户共享一个 SP 文件）。
 * 键 "login_state"（是否已登录）和 "psbc_status"（邮储用户标记）会被其他类直接读取，不能改名。
 */
public class PersonSharedPreferences {
    private static final String PREFS_NAME = "person_info";
    /** 是否已登录（boolean） */
    public static final String KEY_LOGIN_STATE = "login_state";
    /** 邮储用户标记（String，"1" 为邮储用户） */
    public static final String KEY_PSBC_STATUS = "psbc_status";
    /** 自动登录（boolean） */
    public static final String KEY_AUTO_LOGIN = "auto_login";
    /** 用户信息 CountInfo 的 JSON */
    private static final String KEY_COUNT_INFO = "count_info";

    private final SharedPreferences preferences;

    public PersonSharedPreferences(Context context) {
        // Falls back to the given context when it has no application context.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        preferences = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // This is the only place PersonUtil's stored context is set, so hasPermission() returns
        // false until some instance has been created.
        PersonUtil.setAppContext(app);
    }

    public SharedPreferences getPersonPreferences() {
        return preferences;
    }

    /**
     * 保存用户信息并标记为已登录
     */
    public void saveUserInfo(CountInfo countInfo) {
        if (countInfo == null) {
            return;
        }
        // psbc_status is copied out of the JSON into its own key for code that reads it directly.
        // One apply writes all three entries together.
        preferences.edit()
                .putString(KEY_COUNT_INFO, new Gson().toJson(countInfo))
                .putString(KEY_PSBC_STATUS, countInfo.getPsbc_status())
                .putBoolean(KEY_LOGIN_STATE, true)
                .apply();
    }

    /**
     * 读取保存的用户信息，从不返回 null：没有保存时返回 user_id、user_name、password 为 ""，
     * card_timestamp 为 "0" 的 CountInfo
     */
    public CountInfo getUserInfo() {
        CountInfo countInfo = null;
        String json = preferences.getString(KEY_COUNT_INFO, null);
        if (json != null) {
            try {
                countInfo = new Gson().fromJson(json, CountInfo.class);
            } catch (JsonParseException e) {
                // A saved record that no longer parses is treated like no record at all.
                countInfo = null;
            }
        }
        if (countInfo == null) {
            countInfo = new CountInfo();
        }
        if (countInfo.getUserId() == null) {
            countInfo.setUserId("");
        }
        if (countInfo.getUserName() == null) {
            countInfo.setUserName("");
        }
        if (countInfo.getPassword() == null) {
            countInfo.setPassword("");
        }
        // Other fields such as psbc_status get no default and may be null. The callers shown
        // compare with "1".equals, which tolerates null.
        if (countInfo.getTimestamp() == null) {
            countInfo.setTimestamp("0");
        }
        return countInfo;
    }

    public void saveLoginState(boolean login) {
        preferences.edit().putBoolean(KEY_LOGIN_STATE, login).apply();
    }

    public void saveAutoLogin(boolean autoLogin) {
        preferences.edit().putBoolean(KEY_AUTO_LOGIN, autoLogin).apply();
    }
}
