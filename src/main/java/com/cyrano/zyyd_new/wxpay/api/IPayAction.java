/*
 * Contract for payment actions: listing purchasable goods for a user and creating an order, with
 * results delivered through a Callback, plus a completion method.
 */
package com.cyrano.zyyd_new.wxpay.api;

import com.cyrano.zyyd_new.wxpay.CommodityInfo;
import com.cyrano.zyyd_new.wxpay.Weixin_info;

/**
 * 
 * 支付action接口
 *
 */

public interface IPayAction{
	public void doGetCommodityList(String userId, Callback<ActionResponse<CommodityInfo>> callback);
	public void doCreateOrder(String userId, int goods_id, Callback<Weixin_info> callback);
	public void onSucceed(String user_id, String order_id, String verify_code, String payment_order_id);
}
