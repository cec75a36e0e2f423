/*
 * Logs a user in with account and password, saves the returned member data as the single stored
 * user, and closes itself. It also routes to registration and to SMS-based password recovery. The
 * login reply is parsed into a status and, on code 100, a member record. saveLogin completes that
 * record with the typed name and password before writing it. Writing first clears the whole
 * preferences file, so nothing of a previous user survives. The device id sent with the login
 * comes from getImei, which JHReadCardActivity also uses.
 */
package com.cyrano.zyyd_new.person.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.TextHttpResponseHandler;
import com.cyrano.read1.R;
import com.cyrano.zyyd_new.info.CountInfo;
import com.cyrano.zyyd_new.info.StatusInfo;
import com.cyrano.zyyd_new.utils.Global;
import com.cyrano.zyyd_new.utils.PersonSharedPreferences;
import com.cyrano.zyyd_new.utils.PersonUtil;
import com.cyrano.zyyd_new.utils.Utils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 * <p>
 * Started with no extras and for no result; the callers re-read the login state in onStart/onResume,
 * so finish() after a successful login is all they need.
 */
public class LoginActivity extends FragmentActivity implements View.OnClickListener {

    protected static final String TAG = "LoginActivity";

    private EditText edit_account, edit_password;
    private Button btn_login;
    private TextView txt_to_register, txt_forget_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);
        initView();
        initEvent();
        // Joins the register/SMS chain: MainActivity's Utils.exit() after a registration also closes
        // this screen, since the new user is logged in by then.
        Utils.add(this);
    }

    private void initView() {
        setTitle("登录");
        edit_account = (EditText) findViewById(R.id.edit_account);
        edit_password = (EditText) findViewById(R.id.edit_password);
        btn_login = (Button) findViewById(R.id.btn_login);
        txt_to_register = (TextView) findViewById(R.id.txt_to_register);
        txt_forget_password = (TextView) findViewById(R.id.txt_forget_password);
    }

    private void initEvent() {
        btn_login.setOnClickListener(this);
        txt_to_register.setOnClickListener(this);
        txt_forget_password.setOnClickListener(this);
    }

    public void onBack(View view) {
        onBackPressed();
    }

    public void setTitle(String title) {
        TextView txt_title = (TextView) findViewById(R.id.txt_title);
        if (txt_title != null) {
            txt_title.setText(title);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                login();
                break;
            case R.id.txt_to_register:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.txt_forget_password:
                findPassword();
                break;
            default:
                break;
        }
    }

    /**
     * 忘记密码：以输入的账号（手机号）进入短信验证界面
     */
    private void findPassword() {
        String phoneNum = edit_account.getText().toString().trim();
        // Recovery needs a valid mobile number because the account field is passed on as the phone
        // number. Ordinary login has no such check.
        if (!Utils.isMobileNO(phoneNum)) {
            Toast.makeText(this, "请先输入正确的手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        // These three extras are all the SMS screen receives from here: the number, its title text
        // and an isPassword flag set to true.
        startActivity(new Intent(this, SMSCodeActivity.class)
                .putExtra("phoneNum", phoneNum)
                .putExtra("title", "找回密码")
                .putExtra("isPassword", true));
    }

    /**
     * 登录
     */
    private void login() {
        final String name = edit_account.getText().toString().trim();
        final String password = edit_password.getText().toString().trim();
        // User names are not always phone numbers, so only emptiness is checked here.
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, "请输入账号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // 按钮不可用，防止重复提交
        btn_login.setClickable(false);
        // Also clears the selected state. The callbacks restore only clickability, not selection.
        btn_login.setSelected(false);

        PersonUtil.load_memberuserlogin(this, getImei(this), name, password, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                if (Global.DEBUG) {
                    Log.i(TAG, responseBody);
                }
                // Re-enabled before parsing, so a reply that fails to parse, which only prints a
                // stack trace, still leaves login possible.
                btn_login.setClickable(true);
                try {
                    // Built for each reply with HTML escaping off, matching how PersonUtil
                    // serializes the request parameters.
                    Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                    JSONObject result = new JSONObject(responseBody).getJSONObject("result");
                    StatusInfo statusInfo = gson.fromJson(result.getString("status_info"), StatusInfo.class);
                    if (statusInfo == null) {
                        return;
                    }
                    if (statusInfo.getStatus_code() == 100) {
                        CountInfo countInfo = gson.fromJson(result.getString("member_info"), CountInfo.class);
                        // The typed name and password are passed along because saveLogin fills the
                        // password, and the name when it is missing, from them.
                        saveLogin(countInfo, name, password);
                        Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                        // finish() runs only after saving, so the screen the user returns to reads
                        // the new login state.
                        finish();
                    } else {
                        // Any status other than 100 keeps the screen open with the server's
                        // message, and the fields are not cleared.
                        Toast.makeText(LoginActivity.this, statusInfo.getStatus_message(), Toast.LENGTH_SHORT).show();
                    }
                } catch (JsonSyntaxException | JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable throwable) {
                btn_login.setClickable(true);
                Toast.makeText(LoginActivity.this, "网络连接异常，请重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Stores the logged-in user the way SMSCodeActivity.register() does after a registration.
     */
    private void saveLogin(CountInfo countInfo, String name, String password) {
        // The reply carries no password; WXPayEntryActivity re-logs in with the stored one.
        countInfo.setPassword(password);
        // Keeps a name the server returned. It falls back to the typed account only when the reply
        // has none.
        if (countInfo.getUserName() == null) {
            countInfo.setUserName(name);
        }
        PersonSharedPreferences personSharedPreferences = new PersonSharedPreferences(this);
        // apply() updates the in-memory preferences at once. The writes below therefore land after
        // the clear even though the disk write is asynchronous.
        personSharedPreferences.getPersonPreferences().edit().clear().apply();//先清空SP(所有用户共享一个SP)
        // saveUserInfo already sets login_state to true, and saveLoginState then writes the same
        // value explicitly.
        personSharedPreferences.saveUserInfo(countInfo);
        personSharedPreferences.saveLoginState(true);
        personSharedPreferences.saveAutoLogin(true);
        PersonUtil.setLoginStateChanged(true);
    }

    /**
     * 获得IMEI; null when the permission is missing or the device has none.
     */
    static String getImei(Context context) {
        try {
            // getDeviceId throws SecurityException without the phone-state permission, and the
            // catch below turns that into null. A missing telephony service yields null through
            // the null check.
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager == null ? null : telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }
}
