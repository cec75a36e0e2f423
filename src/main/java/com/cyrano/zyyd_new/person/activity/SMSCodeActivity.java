/*
 * Drives the phone-number verification screen used for both new-account registration and password
 * reset, chosen by the "isPassword" intent extra. Opening the screen immediately requests an SMS
 * code for the passed phone number and starts a 300-second countdown that keeps the resend label
 * disabled. Two text watchers track the code and password fields and enable the confirm button
 * only when both are filled. Confirming posts either a register or find-password request; each
 * response handler reads result.status_info and reacts only when status_code equals 100.
 */
package com.cyrano.zyyd_new.person.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.cyrano.zyyd_new.activity.MainActivity;
import com.cyrano.zyyd_new.info.CountInfo;
import com.cyrano.zyyd_new.info.StatusInfo;
import com.cyrano.zyyd_new.info.params.ParamsFactory;
import com.cyrano.zyyd_new.utils.HttpClient;
import com.cyrano.zyyd_new.utils.PersonSharedPreferences;
import com.cyrano.zyyd_new.utils.PersonUtil;
import com.cyrano.zyyd_new.utils.Utils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 短信验证码发送界面
 */
public class SMSCodeActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Taken from the "phoneNum" extra in onCreate and reused by the first send, every resend and
     * both submit requests.
     */
    private String phoneNum;
    private EditText edit_sms_code,edit_psd;
    private TextView txt_sms_code,txt_tip;
    private Button btn_ensure;
    /**
     * Selects the flow: true sends member.user.find.password on confirm, false sends
     * member.user.register.
     */
    private boolean isPassword;
    /**
     * Written only by the two text watchers; tryToSetClickable ANDs them to decide whether the
     * confirm button is active.
     */
    private boolean isSmsCodeComplete,isPasswordEntered;
    /**
     * Replaced on every startTimer call; the countdown thread posts its label updates through it
     * onto the thread that created it.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sms_code);
        // Must be read before initView, because initView already sends the first code request with
        // this number.
        phoneNum=getIntent().getStringExtra("phoneNum");
        initView();
        initEvent();
        Utils.add(this);

    }

    private void initView(){
        setTitle(getIntent().getStringExtra("title"));
        isPassword=getIntent().getBooleanExtra("isPassword",false);
        txt_sms_code= (TextView) findViewById(R.id.txt_sms_code);
        txt_sms_code.setText("发送验证码");
        txt_sms_code.setTextColor(Color.parseColor("#393939"));
        txt_tip= (TextView) findViewById(R.id.txt_tip);
        edit_sms_code= (EditText) findViewById(R.id.edit_sms_code);
        edit_psd= (EditText) findViewById(R.id.edit_psd);
        btn_ensure= (Button) findViewById(R.id.btn_ensure);
        // The confirm button keeps its layout text in registration mode and only takes the
        // txt_ensure string for password reset.
        if(isPassword){
            btn_ensure.setText(getResources().getText(R.string.txt_ensure));
        }
        // The label, timer and first request all start here, so the user gets a code on opening
        // the screen without tapping anything.
        txt_sms_code.setText("300秒后重新发送");
        startTimer();
        getSmsCode(phoneNum);
    }

    private void initEvent(){
        txt_sms_code.setOnClickListener(this);
        txt_sms_code.setClickable(false);//首次倒计时结束前不能重发（setOnClickListener 会设为可点击）
        edit_psd.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty password counts as entered here; the real format check happens on
                // submit through Utils.isPsd.
                isPasswordEntered = s.length() > 0;
                tryToSetClickable();
                edit_psd.setError(null);
            }
        });
        edit_sms_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Exactly six characters marks the code complete, so a 5- or 7-character entry
                // leaves the confirm button inactive.
                isSmsCodeComplete = s.length() == 6;
                edit_sms_code.setError(null);
                tryToSetClickable();
            }
        });
    }


    /**
     * Recomputes the confirm button from both flags on every keystroke in either field, so its
     * state always follows the current input.
     */
    protected void tryToSetClickable() {
            btn_ensure.setOnClickListener(this);//会设为可点击，所以放在 setClickable 之前
            btn_ensure.setClickable(isSmsCodeComplete & isPasswordEntered);
            btn_ensure.setSelected(isSmsCodeComplete & isPasswordEntered);
    }


    public void onBack(View view) {
        onBackPressed();
    }

    /**
     * Writes into the layout's txt_title view; if the layout has no such view, the title is left
     * unset.
     */
    public void setTitle(String title) {
        TextView txt_title=(TextView) findViewById(R.id.txt_title);
        if(txt_title!=null){
            txt_title.setText(title);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.txt_sms_code:
                // Resending restores the 300-second label, sends a new code and locks the label
                // until the new countdown posts "重新发送".
                txt_sms_code.setText("300秒后重新发送");
                getSmsCode(phoneNum);
                txt_sms_code.setClickable(false);
                txt_sms_code.setTextColor(Color.parseColor("#949494"));
                startTimer();
                break;
            case R.id.btn_ensure:
                // The same button submits either flow, chosen by the isPassword extra.
                if(isPassword){
                    findPassword();
                }else{
                    register();
                }
                // The button is cleared even when validation fails and returns early, so it comes
                // back only when a field is edited and tryToSetClickable runs again.
                btn_ensure.setSelected(false);
                btn_ensure.setClickable(false);
                break;
            default:
                break;
        }

    }

    /**
     * 发送验证码
     */
    private void getSmsCode(final String phoneNum){
        final Gson gson=new GsonBuilder().disableHtmlEscaping().create();
        RequestParams params=new RequestParams();
        params.add("act","member.smscode.send");
        // The request body is the act name plus one "param" field holding the JSON built by
        // ParamsFactory; the Gson instance does not HTML-escape, so characters such as < or = are
        // sent as they are.
        params.add("param",gson.toJson(ParamsFactory.getSMSCode(phoneNum)));
        HttpClient.post("http://api.reader.example/open_api/rest2.php",params,new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.i("sssss",responseString);
                try {
                    JSONObject jsonObject=new JSONObject(responseString);
                    // status_info is held as a JSON string inside result and is parsed again with
                    // Gson into StatusInfo.
                    StatusInfo statusInfo=gson.fromJson(jsonObject.getJSONObject("result").getString("status_info"),StatusInfo.class);
                    if(statusInfo.getStatus_code()==100){
                        JSONObject smsInfo=jsonObject.getJSONObject("result").getJSONObject("sms_send_info");
                        // The tip names the phone only when status_code is 100 and sms_send_status
                        // is 1; with any other sms_send_status the tip keeps its earlier text.
                        if(smsInfo.getInt("sms_send_status")==1){
                            txt_tip.setText("已向手机"+phoneNum+"发送验证信息");
                        }
                    }else{
                        // For any other status_code the server's own status_message is shown.
                        Toast.makeText(SMSCodeActivity.this,statusInfo.getStatus_message(),Toast.LENGTH_SHORT).show();
                    }
                } catch (JsonSyntaxException | JSONException e) {
                    e.printStackTrace();
                }
                // Runs after every success response, even one that failed to parse, so the tip
                // shows whatever text it currently holds.
                txt_tip.setVisibility(View.VISIBLE);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.i("sssss",String.valueOf(responseString));//断网时没有响应内容（null）
            }
        });
    }

    /**
     * 发送注册信息
     */
    private void register(){
        String smsCode=edit_sms_code.getText().toString();
        // Both inputs are checked locally first; a failing check marks the field with an error and
        // sends nothing.
        if(!Utils.isSmsCode(smsCode)){
            edit_sms_code.setError("含有非法字符，请重新输入验证码！");
            return;
        }
        final String psd=edit_psd.getText().toString();
        if(!Utils.isPsd(psd)){
            edit_psd.setError("请输入6-20位英文或数字");
            return;
        }
        final Gson gson=new GsonBuilder().disableHtmlEscaping().create();
        RequestParams params=new RequestParams();
        params.add("act","member.user.register");
        params.add("param", gson.toJson(ParamsFactory.getRegisterParams(phoneNum, smsCode, psd)));
        HttpClient.post("http://api.reader.example/open_api/rest2.php",params,new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.i("ssss",responseString);
                try {
                    JSONObject object = new JSONObject(responseString);
                    StatusInfo statusInfo = gson.fromJson(object.getJSONObject("result").getString("status_info"), StatusInfo.class);
                    if (statusInfo.getStatus_code() == 100) {
                        // member_info is parsed into CountInfo, and the typed password and a
                        // first-login flag are added before it is saved.
                        CountInfo countInfo = gson.fromJson(object.getJSONObject("result").getString("member_info"), CountInfo.class);
                        countInfo.setPassword(psd);
                        countInfo.setIsfirst(true);
                        PersonSharedPreferences personSharedPreferences=new PersonSharedPreferences(SMSCodeActivity.this);
                        personSharedPreferences.getPersonPreferences().edit().clear().apply();//先清空SP(所有用户共享一个SP)
                        personSharedPreferences.saveUserInfo(countInfo);
                        personSharedPreferences.saveAutoLogin(true);
                        PersonUtil.setLoginStateChanged(true);
                        Intent intent=new Intent(SMSCodeActivity.this, MainActivity.class);
                        // register runs only from the non-password branch of onClick, so this
                        // condition holds whenever it is reached.
                        if(!isPassword) {
                            intent.putExtra("isFirstLogin", true);
                        }
                            startActivity(intent);
                    }else{
                        // Any status_code other than 100 gets this fixed message, not the server's
                        // status_message.
                        Toast.makeText(SMSCodeActivity.this,"验证码错误或者验证码已超过300秒有效期",Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }
        });

    }

    private void findPassword(){
        // Uses the same two local checks as register, with a different password error message.
        String smsCode=edit_sms_code.getText().toString();
        if(!Utils.isSmsCode(smsCode)){
            edit_sms_code.setError("含有非法字符，请重新输入验证码！");
            return;
        }
        final String psd=edit_psd.getText().toString();
        if(!Utils.isPsd(psd)){
            edit_psd.setError("含有非法字符，请重新输入密码！");
            return;
        }
        final Gson gson=new GsonBuilder().disableHtmlEscaping().create();
        RequestParams params=new RequestParams();
        params.add("act","member.user.find.password");
        params.add("param", gson.toJson(ParamsFactory.getFindPassWrod(phoneNum, smsCode, psd)));
        HttpClient.post("http://api.reader.example/open_api/rest2.php",params,new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject object=new JSONObject(responseString);
                    StatusInfo statusInfo=gson.fromJson(object.getJSONObject("result").getString("status_info"),StatusInfo.class);
                    // A status_code of 100 opens a confirmation dialog; only its OK choice leaves
                    // the screen.
                    if(statusInfo.getStatus_code()==100) {
                        //找回密码成功
                        Utils.getGeneralContentDialog(SMSCodeActivity.this, 0.4f, true, "取消", "确定", "密码已修改，请登录！",
                                new Utils.DialogCallBack() {
                                    @Override
                                    public void ok() {
                                         startActivity(new Intent(SMSCodeActivity.this,LoginActivity.class));
                                         // Utils.exit runs right after LoginActivity starts;
                                         // Utils.add registered this activity in onCreate.
                                         Utils.exit();
                                    }

                                    @Override
                                    public void cancel() {

                                    }
                                });
                    }else{
                        Toast.makeText(SMSCodeActivity.this,"验证码错误或者验证码已超过300秒有效期",Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }
        });

    }

    /**
     * Counts from 300 to 1 on a background thread, sleeping one second per step, then posts the
     * final label and unlocks the resend label; for example, after 300 iterations the label reads
     * "重新发送" and becomes clickable again.
     */
    private void startTimer(){
        handler=new Handler();
        new Thread(new Runnable() {
            int i =300;
            @Override
            public void run() {
                while (i>0) {
                    // View changes must run on the main thread, so each tick is posted through
                    // handler rather than done on the worker thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            txt_sms_code.setText(i+"s后重新发送");
                        }
                    });
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    i--;
                }
                // Posted once after the loop ends, so the label is never clickable while the
                // countdown is running.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        txt_sms_code.setText("重新发送");
                        txt_sms_code.setClickable(true);
                        txt_sms_code.setTextColor(Color.parseColor("#393939"));
                    }
                });
            }
        }).start();
    }
}
