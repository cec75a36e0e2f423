/*
 * Singleton that builds form requests. Each method puts the action name under act and a
 * user-specific value from ParamsFactory under param, then posts to SERVER_URL through HttpClient.
 * Parsing the response is left to the handler the caller passes in.
 */
package com.cyrano.zyyd_new.wxpay.api;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.cyrano.zyyd_new.info.params.ParamsFactory;
import com.cyrano.zyyd_new.utils.HttpClient;

/**
 * 
 * 支付Api
 *
 */
public class PayApiImpl implements PayApi{
	
	/**
	 * Built when the class loads; the private constructor keeps it the only instance.
	 */
	private static final PayApiImpl mPayApiImpl = new PayApiImpl();
	
	public static boolean DEBUG = true;
	
	private PayApiImpl() {
	}
	
	public static synchronized PayApiImpl getInstance(){
		return mPayApiImpl;
	}

	@Override
	public void doGetCommodityList(String user_id, TextHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("act", COMMODITY_LIST_API);
		params.put("param", ParamsFactory.getCommodityListParams(user_id));
		HttpClient.post(SERVER_URL, params, handler);
	}

	@Override
	public void doCreateOrder(String userId, int goods_id, TextHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("act", ORDER_CREATE_API);
		params.put("param", ParamsFactory.getOrgerCreateParam(userId, goods_id));
		HttpClient.post(SERVER_URL, params, handler);
	}


}
