/*
 * Lets the signed-in user type a feedback message and post it to a remote REST endpoint. onCreate
 * looks up the views and then wires the listeners. A TextWatcher keeps the length counter and the
 * post button's state in step with the text. On click, the message is trimmed, combined with the
 * current user id into a JSON "param" and posted. The reply's result.status_info decides whether a
 * thank-you toast is shown and the field cleared.
 */
package com.cyrano.zyyd_new.person.activity;

import android.graphics.Color;
import android.os.Bundle;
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
import com.cyrano.zyyd_new.info.StatusInfo;
import com.cyrano.zyyd_new.info.params.ParamsFactory;
import com.cyrano.zyyd_new.utils.HttpClient;
import com.cyrano.zyyd_new.utils.PersonUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionPostActivity extends FragmentActivity{
	
	/**
	 * Log tag for the typed text and the raw server reply.
	 */
	protected static final String TAG = "SuggestionPostActivity";
	private EditText edt_write;
	private TextView txt_rest_num;
	private Button btn_post;
	private TextView txt_title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_suggestion_post);
		
		// initEvent dereferences the fields that initView assigns, so swapping these two calls
		// causes a NullPointerException.
		initView();
		initEvent();
	}

	private void initView(){
		this.edt_write = (EditText)this.findViewById(R.id.editText);
		this.txt_rest_num = (TextView)this.findViewById(R.id.txt_rest_num);
		this.btn_post = (Button)this.findViewById(R.id.btn_post);
		this.btn_post.setText(this.getResources().getText(R.string.up_nick));
		this.txt_title = (TextView)this.findViewById(R.id.txt_title);
		this.txt_title.setText(R.string.text_suggetion);
	}
	
	private void initEvent(){
		this.edt_write.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Shows the current length over a fixed 100; for example, 37 characters display as
				// "37/100".
				txt_rest_num.setText(String.valueOf(s.length()) + "/"
						+ 100);
				// Any non-empty text enables the button, even spaces only; the click handler
				// catches that case after trimming.
				btn_post.setSelected(s.length() == 0 ? false : true);
				btn_post.setClickable(s.length() == 0 ? false : true);
				// From 90 characters on, the counter turns red; below that it goes back to grey.
				if(s.length() >= 90){
					Log.i(TAG, s.toString());
					txt_rest_num.setTextColor(Color.RED);
				}else{
					txt_rest_num.setTextColor(Color.parseColor("#656565"));
				}
			}
		});
		
		this.btn_post.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Trimming makes input of only spaces count as empty, so it is rejected below.
				String content = edt_write.getText().toString().trim();
				if (content.length() == 0) {//只有空格时不发送
					Toast.makeText(SuggestionPostActivity.this, "输入内容不能为空！", Toast.LENGTH_SHORT).show();
					return;
				}
				Log.i(TAG, content);
				String user_id = PersonUtil.getCurrentUserId(SuggestionPostActivity.this);
				// HTML escaping is off so characters such as < > & = stay literal in the JSON
				// param. The instance is final because the response callback reuses it for
				// parsing.
				final Gson gson = new GsonBuilder().disableHtmlEscaping().create(); 
				RequestParams params = new RequestParams();
				// "act" names the server method; "param" carries the serialised opinion
				// parameters.
				params.add("act", "module.app.opinion.add");
				params.add("param", gson.toJson(ParamsFactory.getOpinionAddParams(user_id, content)));
				HttpClient.post(SuggestionPostActivity.this, "http://api.magreader.example/open_api/rest2.php", params, new TextHttpResponseHandler(){

					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						Log.i(TAG, responseString);
						try {
							JSONObject object = new JSONObject(responseString);
							// status_info sits as a string inside result and is parsed separately
							// into StatusInfo.
							StatusInfo status = gson.fromJson(object.getJSONObject("result").getString("status_info"), StatusInfo.class);
							// Only status code 100 counts as success; any other code keeps the
							// text and shows no message.
							if (status.getStatus_code() == 100) {
								Toast.makeText(SuggestionPostActivity.this, "发送成功，感谢您的意见，我们将及时采纳！", Toast.LENGTH_SHORT).show();
								edt_write.setText("");
							}
						} catch (JsonSyntaxException | JSONException e) {
							e.printStackTrace();
							Toast.makeText(SuggestionPostActivity.this, "网络请求异常，请重试！", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						Toast.makeText(SuggestionPostActivity.this, "网络请求异常，请重试！", Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
		
	}
	
	/**
	 * Has the public (View) signature that a layout onClick attribute needs, and falls back to the
	 * default back behaviour.
	 */
	public void onBack(View view){
		this.onBackPressed();
	}
	
}
