/*
 * First step of sign-up: the user enters a phone number, possibly prefilled from the phoneNumber
 * extra, and must keep the terms checkbox ticked before next becomes usable. Pressing next
 * disables the button, validates the number with Utils.isMobileNO and posts it to the REST
 * endpoint. A registered number opens a login dialog, and an unregistered one moves on to
 * SMSCodeActivity. The text watcher and the checkbox listener both route through
 * tryToSetClickable, which holds the button's clickable and selected states.
 */
package com.cyrano.zyyd_new.person.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.cyrano.read1.R;
import com.cyrano.zyyd_new.activity.H5Activity;
import com.cyrano.zyyd_new.info.StatusInfo;
import com.cyrano.zyyd_new.info.params.ParamsFactory;
import com.cyrano.zyyd_new.utils.HttpClient;
import com.cyrano.zyyd_new.utils.Utils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends FragmentActivity implements OnClickListener{

	private EditText edit_count;
	private TextView txt_user_note;
	private CheckBox checkbox_read;
	private Button btn_next;
	private String phoneNumber;
	private boolean isPhoneEntered;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register);
		
		initView();
		initEvent();
		Utils.add(this);
	}

	@SuppressLint("NewApi")
	private void initView() {
		setTitle("注册");
		edit_count=(EditText) findViewById(R.id.edit_count);
		txt_user_note=(TextView) findViewById(R.id.txt_user_note);
		checkbox_read=(CheckBox) findViewById(R.id.checkbox_read);
		btn_next=(Button) findViewById(R.id.btn_next);
		// Ticked by default, so a non-empty number alone is enough to enable next.
		checkbox_read.setChecked(true);
	}
	
	@SuppressLint("NewApi")
	private void initEvent() {
		txt_user_note.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		edit_count.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Empty input also shows an inline error on the field, and the first typed
				// character clears it.
				isPhoneEntered=(s.length()>0);
				if(isPhoneEntered){
					edit_count.setError(null);
				}else{
					edit_count.setError("手机号不能为空！");
				}
				tryToSetClickable();
			}
		});
		checkbox_read.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				tryToSetClickable();
			}
		});

		if(getIntent().getExtras()!=null){
			// setText runs the watcher above, so a prefilled number sets isPhoneEntered and can
			// enable the button; a missing key falls back to an empty string.
			phoneNumber=getIntent().getExtras().getString("phoneNumber","");
			edit_count.setText(phoneNumber);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_next:
			// Disabled before the request so repeated taps send no duplicate checks; onFailure
			// re-enables it, and an invalid number leaves it disabled until the next edit fires
			// the watcher.
			btn_next.setClickable(false);
			btn_next.setSelected(false);
			checkPhoneNumIsRegister();
			break;
		case R.id.txt_user_note:
			startActivity(new Intent(this, H5Activity.class).putExtra("link", "https://www.baidu.com/"));
			break;
		}
	}
	
	protected void checkPhoneNumIsRegister() {
		final String phoneNum=edit_count.getText().toString();
		if(Utils.isMobileNO(phoneNum)){
			edit_count.setError(null);
		}else{
			edit_count.setError("请输入正确的手机号！");
			return;//号码不对不发请求；改号码时按钮重新可用
		}
		final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		RequestParams params = new RequestParams();
		params.add("act", "member.mobilenum.judge");
		params.add("param",gson.toJson(ParamsFactory.getMemberJudgeParams(phoneNum)));
		HttpClient.post("https://api.app.example/open_api/rest2.php", params, new TextHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(responseString);
					// Only status code 100 is acted on; other codes and a JSONException leave the
					// screen as it is, with the button still disabled.
					StatusInfo statusInfo=gson.fromJson(jsonObject.getJSONObject("result").getString("status_info"), StatusInfo.class);
					if(statusInfo.getStatus_code()==100){
						// a status of 0 means the number is already registered
						int mobilenum_status=jsonObject.getJSONObject("result").getJSONObject("mobilenum_info").getInt("mobilenum_status");
						if(mobilenum_status==0){
							Utils.showRegisteredLoginDialog(RegisterActivity.this);
						}else{
							// Passes the validated number and the title text on to the SMS code
							// step.
							startActivity(new Intent(RegisterActivity.this, SMSCodeActivity.class).putExtra("phoneNum", phoneNum).putExtra("title", "注册"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				Toast.makeText(RegisterActivity.this, "网络异常，请重试！", Toast.LENGTH_SHORT).show();
				btn_next.setClickable(true);
				btn_next.setSelected(true);
			}});
	}

	protected void tryToSetClickable() {
		// Both conditions are read fresh on every call, so ticking the box and editing the number
		// each re-evaluate them; selected always mirrors clickable.
		btn_next.setClickable(isPhoneEntered&&checkbox_read.isChecked());
		btn_next.setSelected(isPhoneEntered&&checkbox_read.isChecked());
	}
	
	public void onBack(View view){
		onBackPressed();
	}
	
	public void setTitle(String title){
		TextView titleTextView=(TextView) findViewById(R.id.txt_title);
		if(titleTextView!=null){
			titleTextView.setText(title);
		}
	}
}
