/*
 * Shows whether the logged-in user has a reading card, activates a card from the entered number
 * and password, and then refreshes the stored member data so the new card takes effect. The card
 * status is always drawn from the user info saved in shared preferences, never from the activation
 * reply. Both onStart and a successful refresh redraw it through showCardStatus. Activation runs
 * as two chained requests: the activation post, then a re-login with the stored name and password
 * whose member_info replaces the saved user. The activate button is locked while the first request
 * is in flight.
 */
package com.cyrano.zyyd_new.person.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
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
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.cyrano.read1.R;
import com.cyrano.zyyd_new.info.CountInfo;
import com.cyrano.zyyd_new.info.StatusInfo;
import com.cyrano.zyyd_new.info.params.ParamsFactory;
import com.cyrano.zyyd_new.utils.Global;
import com.cyrano.zyyd_new.utils.HttpClient;
import com.cyrano.zyyd_new.utils.PersonSharedPreferences;
import com.cyrano.zyyd_new.utils.PersonUtil;
import com.cyrano.zyyd_new.utils.Utils;
import com.cyrano.zyyd_new.wxpay.AppPayActivity;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 激活阅读卡界面 (JH = 激活)
 * <p>
 * Shows the current card status with HeaderFragment's rules, activates a card by number and
 * password (act member.readcard.activate), and links to the purchase screen. After a successful
 * activation the member data is fetched again by re-login, as WXPayEntryActivity does after a payment,
 * so PersonUtil.hasPermission() and the header see the new card.
 */
public class JHReadCardActivity extends FragmentActivity implements View.OnClickListener {

    protected static final String TAG = "JHReadCardActivity";

    private TextView txt_card_status, txt_tip, txt_buy_card;
    private EditText edit_card_num, edit_card_password;
    private Button btn_activate;
    private Gson mGson = new GsonBuilder().disableHtmlEscaping().create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView. The layout supplies its own title text through
        // setTitle below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_read_card);
        initView();
        initEvent();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Also refreshes after a purchase made through the "购买阅读卡" link.
        showCardStatus();
    }

    private void initView() {
        setTitle("激活阅读卡");
        txt_card_status = (TextView) findViewById(R.id.txt_card_status);
        txt_tip = (TextView) findViewById(R.id.txt_tip);
        txt_buy_card = (TextView) findViewById(R.id.txt_buy_card);
        edit_card_num = (EditText) findViewById(R.id.edit_card_num);
        edit_card_password = (EditText) findViewById(R.id.edit_card_password);
        btn_activate = (Button) findViewById(R.id.btn_activate);
    }

    private void initEvent() {
        btn_activate.setOnClickListener(this);
        txt_buy_card.setOnClickListener(this);
    }

    public void onBack(View view) {
        onBackPressed();
    }

    /**
     * Writes into the layout's txt_title view, because the window title was removed in onCreate. A
     * layout without that view simply gets no title.
     */
    public void setTitle(String title) {
        TextView txt_title = (TextView) findViewById(R.id.txt_title);
        if (txt_title != null) {
            txt_title.setText(title);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_activate:
                activate();
                break;
            case R.id.txt_buy_card:
                startActivity(new Intent(this, AppPayActivity.class));
                break;
            default:
                break;
        }
    }

    private void showCardStatus() {
        // Logged-out users see a fixed text even if old card data is still saved, since
        // login_state alone decides.
        if (PersonUtil.isLogin(this)) {
            txt_card_status.setText(getCardStatusText(new PersonSharedPreferences(this).getUserInfo()));
        } else {
            txt_card_status.setText("未登录");
        }
    }

    /**
     * 阅读卡状态文字，规则与 HeaderFragment 相同："0" 或空 = 未购买阅读卡，否则显示前 11 个字符的有效期；
     * psbc_status 为 "1" 时显示"邮储用户"（最后判断，覆盖前两种）。
     */
    static String getCardStatusText(CountInfo countInfo) {
        String text;
        // A null timestamp is treated like "0" or "". A 19-character value is cut to its first 11
        // characters, while one of 11 characters or fewer is shown whole.
        String timestamp = countInfo.getTimestamp();
        if (timestamp == null || "0".equals(timestamp) || "".equals(timestamp)) {
            text = "未购买阅读卡";
        } else {
            String date = timestamp.length() > 11 ? timestamp.substring(0, 11) : timestamp;
            text = "阅读有效期至 :" + date;
        }
        // A null psbc_status just fails this equals test and leaves the card text in place.
        if ("1".equals(countInfo.getPsbc_status())) {
            text = "邮储用户";
        }
        return text;
    }

    /**
     * 激活阅读卡
     */
    private void activate() {
        // Without a login there is no user id to bind the card to, so the login dialog is shown
        // instead of sending.
        if (!PersonUtil.isLogin(this)) {
            Utils.showLoginDialog(this);
            return;
        }
        // Both fields are trimmed, so input of only spaces counts as empty and is rejected below.
        String cardNum = edit_card_num.getText().toString().trim();
        String cardPassword = edit_card_password.getText().toString().trim();
        if (TextUtils.isEmpty(cardNum)) {
            Toast.makeText(this, "请输入卡号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(cardPassword)) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Blocks a second tap from sending a duplicate activation while this one is pending. Both
        // callbacks turn it back on.
        btn_activate.setClickable(false);
        RequestParams params = new RequestParams();
        params.add("act", "member.readcard.activate");
        // The param value is the JSON of the factory's parameter object, carrying the current user
        // id together with the card number and password.
        params.add("param", mGson.toJson(ParamsFactory.getReadCardActivateParams(
                PersonUtil.getCurrentUserId(this), cardNum, cardPassword)));
        HttpClient.post(this, "http://api.reader.example/open_api/rest2.php", params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                if (Global.DEBUG) {
                    Log.i(TAG, responseBody);
                }
                // The button is re-enabled before parsing, so a malformed reply, which only prints
                // a stack trace, still leaves it usable.
                btn_activate.setClickable(true);
                try {
                    // The reply must hold a top-level result object with status_info as a JSON
                    // string. A missing key throws JSONException, which is caught below and ends
                    // the callback.
                    JSONObject result = new JSONObject(responseBody).getJSONObject("result");
                    StatusInfo statusInfo = mGson.fromJson(result.getString("status_info"), StatusInfo.class);
                    if (statusInfo == null) {
                        return;
                    }
                    // 100 is the only code treated as success. Any other code shows the server's
                    // message in both the tip line and a toast.
                    if (statusInfo.getStatus_code() == 100) {
                        txt_tip.setText("激活成功，正在更新账户信息...");
                        Toast.makeText(JHReadCardActivity.this, "激活成功", Toast.LENGTH_SHORT).show();
                        // The card is not shown yet at this point. The status line only changes
                        // once the re-login reply has been saved.
                        refreshMemberInfo();
                    } else {
                        txt_tip.setText(statusInfo.getStatus_message());
                        Toast.makeText(JHReadCardActivity.this, statusInfo.getStatus_message(), Toast.LENGTH_SHORT).show();
                    }
                } catch (JsonSyntaxException | JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable throwable) {
                btn_activate.setClickable(true);
                Toast.makeText(JHReadCardActivity.this, "网络连接异常，请重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 重新登录以获取新的会员信息（同 WXPayEntryActivity.Succeed）
     */
    private void refreshMemberInfo() {
        // getUserInfo never returns null for name or password, so trim() cannot fail here even
        // when nothing was saved.
        CountInfo userInfo = new PersonSharedPreferences(this).getUserInfo();
        final String name = userInfo.getUserName().trim();
        final String pass = userInfo.getPassword().trim();
        // This is the same login request LoginActivity sends. The device id may be null when it is
        // unavailable.
        PersonUtil.load_memberuserlogin(this, LoginActivity.getImei(this), name, pass, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                if (Global.DEBUG) {
                    Log.i(TAG, responseBody);
                }
                try {
                    JSONObject result = new JSONObject(responseBody).getJSONObject("result");
                    StatusInfo statusInfo = mGson.fromJson(result.getString("status_info"), StatusInfo.class);
                    if (statusInfo == null) {
                        return;
                    }
                    if (statusInfo.getStatus_code() == 100) {
                        // saveCountInfoToSP keeps the stored password when this member_info has
                        // none, so a later refresh can still log in again.
                        CountInfo countInfo = mGson.fromJson(result.getString("member_info"), CountInfo.class);
                        PersonUtil.saveCountInfoToSP(JHReadCardActivity.this, countInfo);
                        // Raises the same flag a normal login raises, since the saved user data
                        // has just been rewritten.
                        PersonUtil.setLoginStateChanged(true);
                        // Clears the "updating" tip, then redraws the status from the data saved
                        // just above.
                        txt_tip.setText("");
                        showCardStatus();
                    } else {
                        txt_tip.setText(statusInfo.getStatus_message());
                        Toast.makeText(JHReadCardActivity.this, statusInfo.getStatus_message(), Toast.LENGTH_SHORT).show();
                    }
                } catch (JsonSyntaxException | JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable throwable) {
                // On failure the tip still says the account is being updated, and the saved data
                // still holds the old card. The next onStart will show that old state.
                Toast.makeText(JHReadCardActivity.this, "网络连接异常，请重试", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
