/*
 * Static helpers shared across screens. Connectivity checks read the active network from
 * ConnectivityManager. Regex validators check phone numbers, passwords and SMS codes, and a
 * formatter turns millisecond strings into clock text. A weakly held list lets a chain of screens
 * be closed together with exit(). Every dialog helper passes canShowDialog first, and most build
 * their box with goDialog. Their buttons open screens through startActivity, which adds the
 * new-task flag when the context is not an Activity.
 */
package com.cyrano.zyyd_new.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Window;

import com.cyrano.zyyd_new.person.activity.JHReadCardActivity;
import com.cyrano.zyyd_new.person.activity.LoginActivity;
import com.cyrano.zyyd_new.person.activity.SettingsActivity;
import com.cyrano.zyyd_new.wxpay.AppPayActivity;
import com.cyrano.zyyd_new.wxpay.Weixin_info;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 常用工具：网络状态、输入校验、提示对话框、注册流程中的 Activity 管理
 */
public class Utils {
    /** 最近一次微信下单的信息（PayAction 写入，支付结果页读取 appid） */
    public static Weixin_info info;

    /**
     * This preferences file is read only by getName and is separate from the settings file.
     */
    private static final String NAME_PREFS = "utils_info";

    /**
     * Eleven digits: a 1, then a digit from 3 to 9, then nine more digits. A number whose second
     * digit is 2 fails. matches() must cover the whole string, so surrounding spaces also fail.
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    /**
     * Letters and digits only, 6 to 20 of them: "abc" is too short, and "new_pw1" fails on the
     * underscore.
     */
    private static final Pattern PASSWORD = Pattern.compile("^[A-Za-z0-9]{6,20}$");
    /**
     * Exactly six digits, so "12a456" fails on the letter.
     */
    private static final Pattern SMS_CODE = Pattern.compile("^\\d{6}$");

    /** 调用了 add 的 Activity（注册流程），exit 时一起关闭 */
    private static final List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();

    private Utils() {
    }

    /**
     * 对话框按钮回调
     */
    public interface DialogCallBack {
        void ok();

        void cancel();
    }

    // ---------------- 网络 ----------------

    /**
     * 是否有可用（已连接）的网络
     */
    public static boolean isNetworkAvailable(Context context) {
        // A null context or a missing service gives null here, hence false. A network that exists
        // but is still connecting also counts as unavailable.
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * 当前使用的网络是否为 WiFi
     */
    public static boolean isWifi(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        // Both a connected network and the Wi-Fi type are needed. Mobile data returns false even
        // when it is connected.
        return networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Returns null instead of throwing when the context or the service is missing, so both callers
     * need only a null check.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        return manager.getActiveNetworkInfo();
    }

    // ---------------- 校验 ----------------

    /**
     * 11 位大陆手机号
     */
    public static boolean isMobileNO(String mobile) {
        // The null test comes first because Pattern.matcher throws on a null input.
        return mobile != null && MOBILE.matcher(mobile).matches();
    }

    /**
     * 6-20 位英文或数字
     */
    public static boolean isPsd(String psd) {
        return psd != null && PASSWORD.matcher(psd).matches();
    }

    /**
     * 6 位数字验证码
     */
    public static boolean isSmsCode(String smsCode) {
        return smsCode != null && SMS_CODE.matcher(smsCode).matches();
    }

    public static boolean isNotEmpty(String str) {
        // Whitespace counts as content, so "   " is not empty here.
        return str != null && !str.isEmpty();
    }

    // ---------------- 格式化 ----------------

    /**
     * 毫秒数（十进制字符串）转成 "HH:mm:ss"，无法解析时返回 "00:00:00"
     */
    public static String formatMusicTimeString(String millis) {
        long ms = 0;
        if (millis != null) {
            String value = millis.trim();
            try {
                // A whole number parses directly. A decimal such as "1500.7" falls back to Double
                // and is truncated to 1500 ms. Anything else, including an empty string, gives 0.
                ms = Long.parseLong(value);
            } catch (NumberFormatException e) {
                try {
                    ms = (long) Double.parseDouble(value);
                } catch (NumberFormatException e1) {
                    ms = 0;
                }
            }
        }
        // A negative input such as "-500" is clamped and shows as "00:00:00".
        if (ms < 0) {
            ms = 0;
        }
        // Example: 3723500 ms gives 3723 s, which is 1 h, 2 min and 3 s, so "01:02:03". Hours do
        // not wrap at 24: 90000000 ms gives "25:00:00".
        long totalSeconds = ms / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        // Locale.US keeps ASCII digits whatever the device language is.
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * 读取以 key 保存的字符串，没有时返回 ""
     */
    public static String getName(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(NAME_PREFS, Context.MODE_PRIVATE);
        // A missing key reads as an empty string, never as null.
        return preferences.getString(key, "");
    }

    // ---------------- Activity 管理 ----------------

    /**
     * 记录 Activity（注册、验证码等页面），exit() 时一起关闭
     */
    public static synchronized void add(Activity activity) {
        // A null Activity is ignored.
        if (activity == null) {
            return;
        }
        // The list is searched by identity, so the same Activity is recorded only once. References
        // whose Activity has been collected stay in the list until exit() clears it.
        for (WeakReference<Activity> reference : activities) {
            if (reference.get() == activity) {
                return;
            }
        }
        activities.add(new WeakReference<Activity>(activity));
    }

    /**
     * 关闭所有 add 过的 Activity（不结束进程）
     */
    public static synchronized void exit() {
        // The loop walks a copy, so the shared list can be emptied first and is not changed under
        // the iteration; the next flow starts from an empty list.
        List<WeakReference<Activity>> list = new ArrayList<WeakReference<Activity>>(activities);
        activities.clear();
        for (WeakReference<Activity> reference : list) {
            Activity activity = reference.get();
            // Collected Activities and ones already finishing are skipped, so finish() is called
            // at most once per recorded screen here.
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    // ---------------- 对话框 ----------------

    /**
     * 提示登录，确定后打开登录页
     */
    public static void showLoginDialog(Context context) {
        // Nothing is shown for a null context or for a finishing Activity; otherwise the confirm
        // button opens LoginActivity.
        if (canShowDialog(context)) {
            goDialog(context, "您还没有登录，请先登录", "去登录", new Intent(context, LoginActivity.class)).show();
        }
    }

    /**
     * 手机号已注册，提示直接登录
     */
    public static void showRegisteredLoginDialog(Context context) {
        if (canShowDialog(context)) {
            // 回到已打开的登录页（如有），否则新开一个
            Intent intent = new Intent(context, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            goDialog(context, "该手机号已注册，是否直接登录？", "去登录", intent).show();
        }
    }

    /**
     * 没有权限：显示 message，可去激活阅读卡或购买阅读卡
     */
    public static void showPermissionDialog(final Context context, String message) {
        if (canShowDialog(context)) {
            // goDialog returns the Builder before it is built, so a neutral button can be added
            // before show(). The positive button activates a card, the neutral button opens
            // AppPayActivity, and the negative button only closes the dialog.
            goDialog(context, message, "激活阅读卡", new Intent(context, JHReadCardActivity.class))
                    .setNeutralButton("购买阅读卡", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(context, new Intent(context, AppPayActivity.class));
                        }
                    })
                    .show();
        }
    }

    /**
     * 当前为移动网络且未开启 2G/3G/4G 模式：询问是否去设置中开启
     */
    public static void toOpen4G(Context context) {
        if (canShowDialog(context)) {
            goDialog(context, "当前为移动网络，您未开启2G/3G/4G模式，是否前往设置开启？", "去设置",
                    new Intent(context, SettingsActivity.class)).show();
        }
    }

    /**
     * "提示"框：message、取消，以及打开 intent 的 okText 按钮
     */
    private static AlertDialog.Builder goDialog(final Context context, String message, String okText, final Intent intent) {
        // The negative button has a null listener, so it only dismisses the dialog. The positive
        // button starts the same Intent object on every press, so any flag that startActivity adds
        // to it stays on it.
        return new AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage(message)
                .setNegativeButton("取消", null)
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(context, intent);
                    }
                });
    }

    /**
     * 首次登录（注册成功）后的欢迎框；ratio 为背景变暗程度（0..1）
     */
    public static void welcome(Activity activity, float ratio) {
        // Returns without showing anything when the Activity is finishing.
        if (!canShowDialog(activity)) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("欢迎")
                .setMessage("注册成功，欢迎使用！")
                .setPositiveButton("确定", null)
                .create();
        dialog.show();
        setDimAmount(dialog, ratio);
    }

    /**
     * 通用的两个按钮的提示框：左边 cancelText 回调 cancel()，右边 okText 回调 ok()。
     *
     * @param ratio      背景变暗程度（0..1）
     * @param cancelable 能否用返回键或点外部关闭
     */
    public static Dialog getGeneralContentDialog(Activity activity, float ratio, boolean cancelable,
                                                 String cancelText, String okText, String message,
                                                 final DialogCallBack callBack) {
        // Returns null when the Activity is finishing, so callers must check the result before
        // using it.
        if (!canShowDialog(activity)) {
            return null;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(cancelable)
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With a null callBack the buttons only close the dialog.
                        if (callBack != null) {
                            callBack.cancel();
                        }
                    }
                })
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callBack != null) {
                            callBack.ok();
                        }
                    }
                })
                .create();
        // setCancelable covers the back key, and this call covers touches outside the dialog. A
        // dialog closed either way calls neither ok() nor cancel(), because no cancel listener is
        // set.
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.show();
        setDimAmount(dialog, ratio);
        return dialog;
    }

    private static void setDimAmount(Dialog dialog, float ratio) {
        Window window = dialog.getWindow();
        // A ratio outside 0..1, such as 1.5 or -1, is ignored and the window keeps its default
        // dim; a missing window is skipped too.
        if (window != null && ratio >= 0f && ratio <= 1f) {
            window.setDimAmount(ratio);
        }
    }

    private static boolean canShowDialog(Context context) {
        if (context == null) {
            return false;
        }
        // Non-Activity contexts always pass; an Activity passes only while it is not finishing.
        return !(context instanceof Activity) || !((Activity) context).isFinishing();
    }

    private static void startActivity(Context context, Intent intent) {
        // Starting an Activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK; when
        // started from an Activity, the new screen joins that Activity's task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
