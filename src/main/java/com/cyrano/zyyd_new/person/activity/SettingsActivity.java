/*
 * Shows the system settings screen, where night mode, the 2G/3G/4G switch and the reading text
 * size are read from and written straight back to SettingsSharedPreferences. It also reports and
 * clears the cache through CacheUtils and offers a logout button that is active only while logged
 * in. Values are loaded again in onStart, so the screen is refreshed each time it comes back to
 * the front. Clicks all go to one onClick switch that persists each change right away.
 */
package com.cyrano.zyyd_new.person.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.cyrano.read1.R;
import com.cyrano.zyyd_new.utils.CacheUtils;
import com.cyrano.zyyd_new.utils.PersonSharedPreferences;
import com.cyrano.zyyd_new.utils.PersonUtil;
import com.cyrano.zyyd_new.utils.SettingsSharedPreferences;

import java.text.DecimalFormat;

/**
 * 系统设置界面
 */
public class SettingsActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Created again in every loadData call; onClick and the text-size dialog use it and can only
     * be reached after onStart has set it.
     */
    private SettingsSharedPreferences settings;

    private CheckedTextView txt_night_mode,txt_3g_4g;
    private TextView txt_about,txt_check_new,txt_text_size,txt_text_cache;
    private View layout_clear_cache,layout_text_size;
    private Button btn_exit;
    /**
     * Created once in onCreate before any view work, so loadData can read the cache size on the
     * first onStart.
     */
    private CacheUtils cacheUtils;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings);
        cacheUtils=new CacheUtils(this);
        initView();
        initEvent();
    }

    /**
     * Reloading here, not in onCreate, refreshes the values after returning from AboutActivity or
     * another screen.
     */
    @Override
    protected void onStart() {
        super.onStart();
        loadData();
    }

    protected void initView(){
        ((TextView)findViewById(R.id.txt_title)).setText("系统设置");
        txt_night_mode= (CheckedTextView) findViewById(R.id.txt_night_mode);
        txt_3g_4g= (CheckedTextView) findViewById(R.id.txt_3g_4g);
        txt_about= (TextView) findViewById(R.id.txt_about);
        txt_check_new= (TextView) findViewById(R.id.txt_check_new);
        txt_text_size= (TextView) findViewById(R.id.txt_text_size);
        txt_text_cache= (TextView) findViewById(R.id.txt_text_cache);
        layout_clear_cache=findViewById(R.id.layout_clear_cache);
        layout_text_size= findViewById(R.id.layout_text_size);
        btn_exit= (Button) findViewById(R.id.btn_exit);
    }

    protected void initEvent(){
        // Visibility follows the stored "login_state" flag; whether the button is selected and
        // clickable is set separately in loadData.
        if(new PersonSharedPreferences(this).getPersonPreferences().getBoolean("login_state",false)){
            btn_exit.setVisibility(View.VISIBLE);
        }else{
            btn_exit.setVisibility(View.GONE);
        }
        txt_night_mode.setOnClickListener(this);
        txt_3g_4g.setOnClickListener(this);
        txt_about.setOnClickListener(this);
        layout_text_size.setOnClickListener(this);
        layout_clear_cache.setOnClickListener(this);
        txt_check_new.setOnClickListener(this);
        // setOnClickListener makes the button clickable, but onStart runs loadData later and
        // resets clickability to the login state.
        btn_exit.setOnClickListener(this);
    }

    protected  void loadData(){
        settings=new SettingsSharedPreferences(this);
        txt_night_mode.setChecked(settings.getNightMode());
        txt_3g_4g.setChecked(settings.get2G_3G_4G());
        int textSize=settings.getTextSize();
        if(textSize==SettingsSharedPreferences.TEXT_SIZE_SMALL){
            txt_text_size.setText("小");
        }else if(textSize==SettingsSharedPreferences.TEXT_SIZE_MIDDLE){
            txt_text_size.setText("中");
        }else if(textSize==SettingsSharedPreferences.TEXT_SIZE_BIG){
            txt_text_size.setText("大");
        }

        // The size is formatted with grouping and at most two decimals; for example, 1234.5678
        // would show as "1,234.57M".
        txt_text_cache.setText(new DecimalFormat("###,###,###.##").format(cacheUtils.getCacheSize())+"M");
        //若用户处于非登录状态时,退出登录按钮不可用并且设置为灰色
        btn_exit.setSelected(PersonUtil.isLogin(this));
        btn_exit.setClickable(PersonUtil.isLogin(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.txt_night_mode://夜间模式
                // The view is toggled first and its new checked state is what gets saved.
                txt_night_mode.toggle();
                settings.saveNightMode(txt_night_mode.isChecked());
                break;
            case R.id.layout_text_size://正文字体
                showTextSizeDialog(this);
                break;
            case R.id.txt_3g_4g://2G/3G/4G模式
                txt_3g_4g.toggle();
                settings.save2G_3G_4G(txt_3g_4g.isChecked());
                break;
            case R.id.layout_clear_cache:
                // The label is refreshed only when clearCache returns true; otherwise the old size
                // stays on screen.
                if(cacheUtils.clearCache()){
                    txt_text_cache.setText(new DecimalFormat("###,###,###.##").format(cacheUtils.getCacheSize())+"M");
                }
                break;
            case R.id.txt_check_new://检测新版本
                checkNew();
                break;
            case R.id.txt_about://关于
                startActivity(new Intent(this,AboutActivity.class));
                break;
            case R.id.btn_exit://退出登录

                //设置按钮不可用
                btn_exit.setSelected(false);
                btn_exit.setClickable(false);

                // Logout ends the Umeng analytics profile, clears both the login state and
                // auto-login, and raises the login-changed flag before closing the screen.
                MobclickAgent.onProfileSignOff();
                new PersonSharedPreferences(this).saveLoginState(false);
                new PersonSharedPreferences(this). saveAutoLogin(false);
                PersonUtil.setLoginStateChanged(true);
                finish();
                break;
        }

    }

    public void onBack(View v){
        onBackPressed();
    }



    /**
     * 选择正文字号
     */
    private void showTextSizeDialog(Context mContext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_radiogroup, null, false);
        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radiogroup);
        // The radio child at index textSize minus 1 is preselected, so a stored value of 2 checks
        // the second child; the stored values must line up with the child order in
        // layout_radiogroup.
        RadioButton radioButton = (RadioButton)radioGroup.getChildAt(settings.getTextSize()-1);
        radioButton.setChecked(true);
        // The listener is attached after the preselection, so opening the dialog does not save
        // anything.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.txt_small:
                        settings.saveTextSize(SettingsSharedPreferences.TEXT_SIZE_SMALL);
                        txt_text_size.setText("小");
                        break;
                    case R.id.txt_mid:
                        settings.saveTextSize(SettingsSharedPreferences.TEXT_SIZE_MIDDLE);
                        txt_text_size.setText("中");
                        break;
                    case R.id.txt_big:
                        settings.saveTextSize(SettingsSharedPreferences.TEXT_SIZE_BIG);
                        txt_text_size.setText("大");

                        break;
                }
            }
        });
        // Each radio choice is saved as soon as it is checked; the positive button only dismisses
        // the dialog.
        AlertDialog alertDialog = builder.setView(view).setPositiveButton(R.string.txt_ensure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * 检测新版本
     */
    private void checkNew(){
        // Always shows this message; no version lookup is made.
        Toast.makeText(this,"已经是最新版本啦！",Toast.LENGTH_SHORT).show();
    }
}
