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

    /** 应用 Context，用于不带参数的 hasPermission() 读取保存的用户信息 */
    private static Context appContext;
    /** 保存的用户信息和登录状态的缓存，由 isLogin / saveCountInfoToSP / saveUserInfo 等刷新 */
    private static CountInfo cachedCountInfo;
    private static boolean cachedLogin;

    private static boolean loginStateChanged;
    private static boolean newDownload;

    private PersonUtil() {
    }

    static synchronized void setAppContext(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            appContext = app != null ? app : context;
        }
    }

    /**
     * 从 SP 重新读取用户信息和登录状态到缓存
     */
    static synchronized void refresh(Context context) {
        setAppContext(context);
        if (appContext == null) {
            return;
        }
        PersonSharedPreferences sp = new PersonSharedPreferences(appContext);
        cachedLogin = sp.getPersonPreferences().getBoolean(PersonSharedPreferences.KEY_LOGIN_STATE, false);
        cachedCountInfo = sp.getUserInfo();
    }

    /**
     * 是否已登录（与 SP 中的 "login_state" 一致）
     */
    public static boolean isLogin(Context context) {
        refresh(context);
        synchronized (PersonUtil.class) {
            return cachedLogin;
        }
    }

    /**
     * 当前登录用户的 id；未登录时返回 ""
     */
    public static String getCurrentUserId(Context context) {
        if (!isLogin(context)) {
            return "";
        }
        synchronized (PersonUtil.class) {
            String userId = cachedCountInfo == null ? null : cachedCountInfo.getUserId();
            return userId == null ? "" : userId;
        }
    }

    /**
     * 阅读/听书/下载权限：已登录，并且阅读卡未过期（card_timestamp 的日期不早于今天）或是邮储用户（psbc_status 为 "1"）
     */
    public static boolean hasPermission() {
        CountInfo countInfo;
        boolean login;
        synchronized (PersonUtil.class) {
            if (appContext != null) {
                refresh(appContext);
            }
            countInfo = cachedCountInfo;
            login = cachedLogin;
        }
        if (!login || countInfo == null) {
            return false;
        }
        if ("1".equals(countInfo.getPsbc_status())) {
            return true;
        }
        return isCardValid(countInfo.getTimestamp());
    }

    /**
     * 阅读卡有效期：前 10 个字符为 yyyy-MM-dd，当天及以前有效；"0"、空或无法解析的都视为没有阅读卡
     */
    private static boolean isCardValid(String timestamp) {
        if (timestamp == null) {
            return false;
        }
        timestamp = timestamp.trim();
        if (timestamp.length() < 10 || "0".equals(timestamp)) {
            return false;
        }
        String day = timestamp.substring(0, 10);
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
        return !expiry.before(today.getTime());
    }

    /**
     * 登录请求（act member.user.login），应答的 result.member_info 为 CountInfo
     */
    public static void load_memberuserlogin(Context context, String imei, String userName, String password,
                                            TextHttpResponseHandler responseHandler) {
        setAppContext(context);
        RequestParams params = new RequestParams();
        params.put("act", "member.user.login");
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
        if (countInfo.getPassword() == null) {
            countInfo.setPassword(sp.getUserInfo().getPassword());
        }
        sp.saveUserInfo(countInfo);
        refresh(context);
    }

    public static synchronized void setLoginStateChanged(boolean changed) {
        loginStateChanged = changed;
    }

    public static synchronized void setNewDownload(boolean download) {
        newDownload = download;
    }
}
