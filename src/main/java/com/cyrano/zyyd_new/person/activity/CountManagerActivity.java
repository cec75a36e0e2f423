/*
 * Shows the signed-in account from the user info saved in preferences and offers a password change
 * and a sign-out. The views are filled in onStart rather than onCreate, so each return to the
 * screen, for example from the password screen, reloads them. Sign-out only clears saved flags and
 * closes the screen.
 */
package com.cyrano.zyyd_new.person.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.cyrano.read1.R;
import com.cyrano.zyyd_new.info.CountInfo;
import com.cyrano.zyyd_new.utils.MyImageLoader;
import com.cyrano.zyyd_new.utils.PersonSharedPreferences;
import com.cyrano.zyyd_new.utils.PersonUtil;

/**
 * 账号管理界面：头像、用户名（11 位手机号中间四位隐藏）、阅读卡状态、修改密码、退出登录
 */
public class CountManagerActivity extends FragmentActivity implements View.OnClickListener {

    private ImageView img_avatar;
    private TextView txt_user_name, txt_nick_name, txt_card_status, txt_update_password;
    private Button btn_logout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_count_manager);
        initView();
        initEvent();
    }

    @Override
    protected void onStart() {
        super.onStart();
        loadData();
    }

    private void initView() {
        setTitle("账号管理");
        img_avatar = (ImageView) findViewById(R.id.img_avatar);
        txt_user_name = (TextView) findViewById(R.id.txt_user_name);
        txt_nick_name = (TextView) findViewById(R.id.txt_nick_name);
        txt_card_status = (TextView) findViewById(R.id.txt_card_status);
        txt_update_password = (TextView) findViewById(R.id.txt_update_password);
        btn_logout = (Button) findViewById(R.id.btn_logout);
    }

    private void initEvent() {
        txt_update_password.setOnClickListener(this);
        btn_logout.setOnClickListener(this);
    }

    /**
     * Reads the saved user info on every start. An empty avatar leaves the layout's default image,
     * and the nick name row is hidden when the nick name is empty.
     */
    private void loadData() {
        CountInfo countInfo = new PersonSharedPreferences(this).getUserInfo();
        if (!TextUtils.isEmpty(countInfo.getAvatar())) {
            MyImageLoader.loadBitmap(countInfo.getAvatar(), img_avatar, this, R.drawable.avatar_default);
        }
        txt_user_name.setText(maskUserName(countInfo.getUserName()));
        if (!TextUtils.isEmpty(countInfo.getNick_name())) {
            txt_nick_name.setText(countInfo.getNick_name());
            txt_nick_name.setVisibility(View.VISIBLE);
        } else {
            txt_nick_name.setVisibility(View.GONE);
        }
        // The card status text comes from JHReadCardActivity, so both screens word it the same
        // way.
        txt_card_status.setText(JHReadCardActivity.getCardStatusText(countInfo));
    }

    /**
     * 11 位的用户名是手机号，隐藏中间四位（同 HeaderFragment）："12345678901" -> "123****8901"
     */
    static String maskUserName(String userName) {
        // Null gives an empty string, so setText never receives null.
        if (userName == null) {
            return "";
        }
        // Any other length, shorter or longer, is shown unmasked.
        if (userName.length() != 11) {
            return userName;
        }
        // Keeps characters 0 to 2 and 7 to 10; the four at positions 3 to 6 become stars.
        return userName.substring(0, 3) + "****" + userName.substring(7);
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
            case R.id.txt_update_password://修改密码
                startActivity(new Intent(this, PasswordUpdateActivity.class));
                break;
            case R.id.btn_logout://退出登录（同 SettingsActivity）
                // The button is made unclickable first, so a second tap before finish cannot
                // repeat the sign-out.
                btn_logout.setSelected(false);
                btn_logout.setClickable(false);

                // Ends the Umeng analytics user profile for this device.
                MobclickAgent.onProfileSignOff();
                // Login state and auto login are both cleared; the stored user info itself is not
                // removed here.
                new PersonSharedPreferences(this).saveLoginState(false);
                new PersonSharedPreferences(this).saveAutoLogin(false);
                // Marks the login state as changed for code that reads this flag later.
                PersonUtil.setLoginStateChanged(true);
                finish();
                break;
            default:
                break;
        }
    }
}
