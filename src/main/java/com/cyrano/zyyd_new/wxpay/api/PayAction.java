/*
 * Turns the raw text responses from the PayApiImpl singleton into typed Callback results. For the
 * goods list, result.goods_list is mapped by Gson into CommodityInfo objects wrapped in an
 * ActionResponse. An order response is accepted only when result.status_info has status code 100;
 * result.weixin_info then becomes a Weixin_info that is passed to the caller and also stored in
 * Utils.info. HTTP failures report tag 1001 to the caller.
 */
package com.cyrano.zyyd_new.wxpay.api;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.TextHttpResponseHandler;
import com.cyrano.zyyd_new.info.StatusInfo;
import com.cyrano.zyyd_new.utils.Utils;
import com.cyrano.zyyd_new.wxpay.CommodityInfo;
import com.cyrano.zyyd_new.wxpay.Weixin_info;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 支付action
 *
 */
public class PayAction implements IPayAction {
	
	private PayApi mPayApi;
	private Gson mGson;
	private Weixin_info info;
	private StatusInfo statusInfo;
	public PayAction(){
		mGson =  new GsonBuilder()
						 .disableHtmlEscaping()
						 .create();
		mPayApi = PayApiImpl.getInstance();
	}
	
	@Override
	public void doGetCommodityList(String user_id, final Callback<ActionResponse<CommodityInfo>> callback) {
		mPayApi.doGetCommodityList(user_id, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int arg0, Header[] arg1, String arg2) {
				Log.i("商品列表返回数据", arg2);
				 JSONObject jsonobject;
				try {
					jsonobject = new JSONObject(arg2);
					String r = jsonobject.getJSONObject("result").getString("goods_list");
					List<CommodityInfo> list =mGson.fromJson(r, new TypeToken<List<CommodityInfo>>() {
					}.getType());					
					// SUCCESS (100) matches the success status code that doCreateOrder tests.
					ActionResponse<CommodityInfo> pay = new ActionResponse<CommodityInfo>(ActionResponse.SUCCESS, "请求成功");
					pay.setList(list);					
					callback.onSuccess(pay);					
				} catch (JSONException e) {
					// On a JSONException, such as a missing result or goods_list or a body that is
					// not JSON, only the stack trace is printed; neither callback method runs, so
					// the caller gets no message.
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
				// Any HTTP failure, whatever the status code, maps to tag 1001 with a fixed
				// message.
				callback.onFailture(1001, "网络异常");
			}
		});
	}

	@Override
	public void doCreateOrder(String userId, int goods_id, final Callback<Weixin_info> callback) {
		mPayApi.doCreateOrder(userId, goods_id, new TextHttpResponseHandler() {
			
			

			@Override
			public void onSuccess(int arg0, Header[] arg1, String arg2) {
				Log.i("创建订单返回数据", arg2);
				JSONObject jsonobject;
				try {
					jsonobject = new JSONObject(arg2);
					String r = jsonobject.getJSONObject("result").getString("status_info");
					statusInfo=mGson.fromJson(r, StatusInfo.class);
					// Any other status code is forwarded as the failure tag, with the server's
					// status message as the text.
					if(statusInfo.getStatus_code()==100){
						String re = jsonobject.getJSONObject("result").getString("weixin_info");
						info=mGson.fromJson(re, Weixin_info.class);
						// Also stored in the static Utils.info, so it outlives this call and is
						// replaced by each later order.
						Utils.info=info;
						callback.onSuccess(info);
					}
					else{
						callback.onFailture(statusInfo.getStatus_code(), statusInfo.getStatus_message());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
				callback.onFailture(1001, "网络异常，请重试");
			}
		});
	}

	@Override
	public void onSucceed(String user_id, String order_id, String verify_code, String payment_order_id) {
		
	}
}
