/*
 * Answers who is logged in and whether they may read, and sends the login request. The state lives
 * in the preferences managed by PersonSharedPreferences. isLogin and getCurrentUserId read it
 * through a given context, while hasPermission uses the context that PersonSharedPreferences
 * recorded. The permission rule combines the PSBC flag with a card expiry check parsed from the
 * stored timestamp.
 */
package com.cyrano.zyyd_new.utils;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.cyrano.zyyd_new.info.CountInfo;
import com.cyrano.zyyd_new.info.params.ParamsFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 登录状态、当前用户和阅读权限
 */
public class PersonUtil {
    private static final String LOGIN_URL = "http://api.reader.example/open_api/rest2.php";

    /** 应用 Context，不带参数的 hasPermission() 用它读取保存的用户信息（PersonSharedPreferences 创建时记下） */
    private static Context appContext;

    /**
     * Set to true whenever a login or a member refresh rewrites the stored user.
     */
    private static boolean loginStateChanged;
    private static boolean newDownload;

    private PersonUtil() {
    }

    static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * 是否已登录（SP 中的 "login_state"）
     */
    public static boolean isLogin(Context context) {
        // A missing key reads as false, so a fresh install or a cleared file counts as logged out.
        return new PersonSharedPreferences(context).getPersonPreferences()
                .getBoolean(PersonSharedPreferences.KEY_LOGIN_STATE, false);
    }

    /**
     * 当前登录用户的 id；未登录时返回 ""
     */
    public static String getCurrentUserId(Context context) {
        // Also returns "" when a record is saved but login_state is false.
        return isLogin(context) ? new PersonSharedPreferences(context).getUserInfo().getUserId() : "";
    }

    /**
     * 阅读/听书/下载权限：已登录，并且阅读卡未过期（card_timestamp 的日期不早于今天）或是邮储用户（psbc_status 为 "1"）
     */
    public static boolean hasPermission() {
        if (appContext == null || !isLogin(appContext)) {
            return false;
        }
        CountInfo countInfo = new PersonSharedPreferences(appContext).getUserInfo();
        // PSBC users pass regardless of the card date.
        return "1".equals(countInfo.getPsbc_status()) || isCardValid(countInfo.getTimestamp());
    }

    /**
     * 阅读卡有效期：前 10 个字符为 yyyy-MM-dd，到期日不早于今天即有效；"0"、空或无法解析的都视为没有阅读卡
     */
    private static boolean isCardValid(String timestamp) {
        if (timestamp == null) {
            return false;
        }
        timestamp = timestamp.trim();
        // Strings shorter than a full yyyy-MM-dd fail here, which also covers "" and "0".
        if (timestamp.length() < 10 || "0".equals(timestamp)) {
            return false;
        }
        String day = timestamp.substring(0, 10);
        // The regex pins the exact digit layout. The non-lenient parse below then rejects
        // impossible values such as month 13 or day 32.
        if (!day.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setLenient(false);
        Date expiry;
        try {
            expiry = format.parse(day);
        } catch (ParseException e) {
            return false;
        }
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // today is truncated to local midnight and the expiry parses to midnight of its day. A
        // card expiring today is therefore still valid, and it fails from the next day on.
        return !expiry.before(today.getTime());
    }

    /**
     * 登录请求（act member.user.login），应答的 result.member_info 为 CountInfo
     */
    public static void load_memberuserlogin(Context context, String imei, String userName, String password,
                                            TextHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("act", "member.user.login");
        // Serialized without HTML escaping, as the other callers do, so characters such as = in a
        // password are sent unchanged.
        params.put("param", new GsonBuilder().disableHtmlEscaping().create()
                .toJson(ParamsFactory.getLoginParams(imei, userName, password)));
        HttpClient.post(context, LOGIN_URL, params, responseHandler);
    }

    /**
     * 保存重新获取的用户信息（并标记为已登录）；新信息没有密码时保留原来保存的密码
     */
    public static void saveCountInfoToSP(Context context, CountInfo countInfo) {
        if (countInfo == null) {
            return;
        }
        PersonSharedPreferences sp = new PersonSharedPreferences(context);
        // A reply that omits the password would otherwise wipe the stored one, and the re-login
        // refresh needs it. sp.getUserInfo returns "" when nothing was saved.
        if (countInfo.getPassword() == null) {
            countInfo.setPassword(sp.getUserInfo().getPassword());
        }
        // This also sets login_state to true.
        sp.saveUserInfo(countInfo);
    }

    public static void setLoginStateChanged(boolean changed) {
        loginStateChanged = changed;
    }

    public static void setNewDownload(boolean download) {
        newDownload = download;
    }
}
