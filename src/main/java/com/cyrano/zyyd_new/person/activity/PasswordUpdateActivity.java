/*
 * Lets the signed-in user change their password. Three text fields feed watchers that set shared
 * boolean flags, and tryToSetClickable enables save only when the old password is non-empty and
 * both new entries have at least six characters. Pressing save checks the input, clears the fields
 * and passes the captured values to postPassword, which posts them to the REST endpoint. The
 * response handler reads result.status_info; on a confirmed change it writes the new password into
 * PersonSharedPreferences, and each recognised outcome gets a toast.
 */
package com.cyrano.zyyd_new.person.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.cyrano.zyyd_new.info.PasswordChangeInfo;
import com.cyrano.zyyd_new.info.StatusInfo;
import com.cyrano.zyyd_new.info.params.ParamsFactory;
import com.cyrano.zyyd_new.utils.HttpClient;
import com.cyrano.zyyd_new.utils.PersonSharedPreferences;
import com.cyrano.zyyd_new.utils.PersonUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PasswordUpdateActivity extends FragmentActivity {

	protected static final String TAG = "PasswordUpdateActivity";
	private EditText editText_old,editText_new,editText_repeat;
	private Button btn_save;
	/**
	 * Each flag is written by one field's watcher and read only together in tryToSetClickable; all
	 * start false, so save stays disabled until every field has been edited.
	 */
	private boolean isOldPasswordEntered,isNewPasswordLongEnough,isRepeatPasswordLongEnough;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_password_update);
		
		initView();
		initEvent();
	}

	
	private void initView() {
		// A String literal resolves to this class's setTitle(String) overload, which writes into
		// the layout's txt_title view, so it has to run after setContentView.
		setTitle("修改密码");
		editText_old=(EditText) findViewById(R.id.editText_old);
		editText_new=(EditText) findViewById(R.id.editText_new);
		editText_repeat=(EditText) findViewById(R.id.editText_repeat);
		btn_save=(Button) findViewById(R.id.btn_save);
	}
	
	private void initEvent() {
		editText_old.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				isOldPasswordEntered=(s.length()>0);
				tryToSetClickable();
			}
		});
		
		editText_new.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// More than five means at least six characters: "abcde" leaves the flag false,
				// "abcdef" sets it.
				isNewPasswordLongEnough=(s.length()>5);
				tryToSetClickable();
			}
		});
		
		editText_repeat.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				isRepeatPasswordLongEnough=(s.length()>5);
				tryToSetClickable();
			}
		});
		
		btn_save.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String old_psd=editText_old.getText().toString();
				String new_psd=editText_new.getText().toString();
				String repeat_psd=editText_repeat.getText().toString();
				
				// Any empty field is reported before a mismatch, so "", "abcdef", "abcdeg" shows
				// the empty-input toast rather than the repeat error.
				if(TextUtils.isEmpty(old_psd)||TextUtils.isEmpty(new_psd)||TextUtils.isEmpty(repeat_psd)){
					Toast.makeText(PasswordUpdateActivity.this, "输入内容不能为空！", Toast.LENGTH_SHORT).show();
				}else if(!new_psd.equals(repeat_psd)){
					Toast.makeText(PasswordUpdateActivity.this, "重复密码错误！", Toast.LENGTH_SHORT).show();
				}else{
					// The strings were read above, so clearing the fields does not change what is
					// posted; each setText("") also runs a watcher, which resets its flag and
					// keeps save disabled until all three fields are filled again.
					v.setClickable(false);
					editText_old.setText("");
					editText_new.setText("");
					editText_repeat.setText("");
					postPassword(old_psd, new_psd, repeat_psd);
				}
			}
		});
		
		// Must come after setOnClickListener, which marks the view clickable; this starts the
		// button disabled until the watchers report valid input.
		btn_save.setClickable(false);
		btn_save.setSelected(false);
	}

	protected void tryToSetClickable() {
		btn_save.setClickable(isOldPasswordEntered&&isNewPasswordLongEnough&&isRepeatPasswordLongEnough);
		btn_save.setSelected(isOldPasswordEntered&&isNewPasswordLongEnough&&isRepeatPasswordLongEnough);
	}
	
	protected void postPassword(String old_psd, final String new_psd,
			String repeat_psd) {
		final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		RequestParams params = new RequestParams();
		params.add("act", "member.password.change");
		params.add("param",gson.toJson(ParamsFactory.getmemberpasswordchange(PersonUtil.getCurrentUserId(this), old_psd, new_psd, repeat_psd)));
		HttpClient.post(this, "https://api.app.example/open_api/rest2.php", params, new TextHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				Log.i(TAG, responseString);
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(responseString);
					// status_info is a JSON string inside result, parsed separately with Gson; a
					// missing key or malformed content is only logged, and the user sees no toast.
					StatusInfo statusInfo=gson.fromJson(jsonObject.getJSONObject("result").getString("status_info"), StatusInfo.class);
					// Only after 100 is change_password_status read, and change_status 1 confirms
					// the change; 144 and 147 get their own toasts, and any other code ends
					// silently.
					if(statusInfo.getStatus_code()==100){
						PasswordChangeInfo passwordChangeInfo=gson.fromJson(jsonObject.getJSONObject("result").getString("change_password_status"), PasswordChangeInfo.class);
						if(passwordChangeInfo.getChange_status()==1){
							// The stored password is what WXPayEntryActivity and JHReadCardActivity log in again with.
							PersonSharedPreferences sp=new PersonSharedPreferences(PasswordUpdateActivity.this);
							// The stored CountInfo is read, changed and written back, so only its
							// password differs afterwards.
							CountInfo countInfo=sp.getUserInfo();
							countInfo.setPassword(new_psd);
							sp.saveUserInfo(countInfo);
							Toast.makeText(PasswordUpdateActivity.this, "修改成功！", Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(PasswordUpdateActivity.this, "修改失败！", Toast.LENGTH_SHORT).show();
						}
					}else if(statusInfo.getStatus_code()==144){
						Toast.makeText(PasswordUpdateActivity.this, "原密码输入错误！", Toast.LENGTH_SHORT).show();
					}else if(statusInfo.getStatus_code()==147){
						Toast.makeText(PasswordUpdateActivity.this, "新旧密码不能一致！", Toast.LENGTH_SHORT).show();
					}
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				// The fields were already cleared, so retrying means retyping all three passwords.
				Toast.makeText(PasswordUpdateActivity.this, "网络异常，请重试！", Toast.LENGTH_SHORT).show();
			}});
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
