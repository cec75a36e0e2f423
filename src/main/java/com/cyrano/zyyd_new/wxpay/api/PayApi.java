/*
 * Extends Api with the action names that the server dispatches on and two methods that post a
 * request and report to a text response handler.
 */
package com.cyrano.zyyd_new.wxpay.api;

import com.loopj.android.http.TextHttpResponseHandler;

/**
 * 
 * 支付API接口
 *
 */
public interface PayApi extends Api{
	public static final String COMMODITY_LIST_API = "pay.goods.list.get";
	public static final String ORDER_CREATE_API = "pay.order.add";
	public static final String PAY_SUCCESS_API = "pay.order.succeed";
	
	public void doGetCommodityList(String user_id, TextHttpResponseHandler handler);
	public void doCreateOrder(String userId, int goods_id, TextHttpResponseHandler handler);
}
