/*
 * Screen that receives WeChat payment results and, on success, refreshes the signed-in account.
 * WeChat's intent is passed to the SDK in onCreate or onNewIntent, and the SDK calls back onResp.
 * A zero error code starts Succeed, which logs in again with the stored user name, password and
 * device IMEI. If the server answers with status 100, the returned member info replaces the saved
 * account, the login-changed flag is set, and the screen closes. Otherwise the server's message is
 * shown.
 */
package com.cyrano.read1.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.TextHttpResponseHandler;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.cyrano.read1.R;
import com.cyrano.zyyd_new.info.CountInfo;
import com.cyrano.zyyd_new.info.StatusInfo;
import com.cyrano.zyyd_new.utils.PersonSharedPreferences;
import com.cyrano.zyyd_new.utils.PersonUtil;
import com.cyrano.zyyd_new.utils.Utils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler, View.OnClickListener {
	private String TAG = "WXPayEntryActivity";
	private String imei;

	private TextView txt_title;
	private TextView tv_tip;

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wxpay_result_activity);

		txt_title = (TextView) this.findViewById(R.id.txt_title);
		txt_title.setText("支付结果");
		
		tv_tip = (TextView) this.findViewById(R.id.tv_tip);

		// The handle uses the app id held in Utils.info; handleIntent parses the WeChat intent and
		// calls onReq or onResp on this activity.
		api = WXAPIFactory.createWXAPI(this, Utils.info.getAppid());
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// When the activity is already running and gets a new result intent, it arrives here
		// rather than in onCreate, so it must be handed to the SDK again.
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		Log.d(TAG, "onPayFinish,errCode=" + req.toString());
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "onPayFinish,errCode=" + resp.errCode);
		// Only error code 0 counts as paid; every other code, whatever its cause, shows the retry
		// message and does nothing more.
		if (resp.errCode == 0) {
			tv_tip.setText("支付成功，正在激活...");
			Succeed();
		}else{
			tv_tip.setText("支付失败，请重试");
		}
	}

	public void onBack(View v) {
		this.onBackPressed();
	}

	/**
	 * Runs only after a successful payment: it logs in again so the server returns member info
	 * that reflects the payment. The stored user name and password are trimmed before they are
	 * sent.
	 */
	private void Succeed() {
		PersonSharedPreferences sp = new PersonSharedPreferences(this);
		CountInfo userInfo = sp.getUserInfo();
		String name = userInfo.getUserName();
		String pass =  userInfo.getPassword();
		// 获得IMEI
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		imei = telephonyManager.getDeviceId();

		Log.d(TAG, "Succeed:从PersonSharedPreferences获取数据:imei =" + imei + "name= "
				+ name);

		Log.d(TAG, "Succeed:从Utils中获取数据:imei =" + imei + "name= "
				+ Utils.getName(this, "name"));

		PersonUtil.load_memberuserlogin(this, imei, name.trim(), pass.trim(),
				new TextHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseBody) {
						try {
							JSONObject jsonObject = new JSONObject(responseBody);
							Log.i(TAG, responseBody);

							StatusInfo statusinfo;

							Gson gson = new GsonBuilder().disableHtmlEscaping().create();
							// The response nests its status as a JSON string under
							// result.status_info, which Gson parses into StatusInfo. A null
							// StatusInfo falls through silently.
							statusinfo = gson.fromJson(jsonObject.getJSONObject("result").getString("status_info"), StatusInfo.class);//result status_info
							if (statusinfo != null) {
								// Status 100 is success: the saved account is overwritten from
								// result.member_info, and the flag tells other screens that the
								// login state changed.
								if (statusinfo.getStatus_code() == 100) {
									CountInfo countInfo = gson.fromJson(jsonObject.getJSONObject("result").getString("member_info"), CountInfo.class);
									Log.i(TAG, countInfo.toString());
									new PersonSharedPreferences(WXPayEntryActivity.this).getPersonPreferences().edit().clear();
									PersonUtil.saveCountInfoToSP(WXPayEntryActivity.this, countInfo);
									PersonUtil.setLoginStateChanged(true);
									finish();
									
								}else{
									// On any other status, the server's message is shown both as a
									// toast and in the tip text.
									Toast.makeText(WXPayEntryActivity.this, statusinfo.getStatus_message(), Toast.LENGTH_SHORT).show();
									tv_tip.setText(statusinfo.getStatus_message());
								}

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseBody,
							Throwable throwable) {

						// A network failure only shows a toast. The tip text keeps its
						// "activating" message.
						Toast.makeText(WXPayEntryActivity.this, "网络连接异常，请重试",
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	@Override
	public void onClick(View v) {

	}

}
