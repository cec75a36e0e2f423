package com.cyrano.zyyd_new.wxpay.api;

/**
 * 
 * http回调接口
 *
 * @param <T>
 */
public interface Callback<T> {
	/**
	 * 网络请求成功回调
	 * @param t
	 */
	public void onSuccess(T t);
	
	/**
	 * 网络请求失败回调
	 * @param tag
	 * @param errorMsg
	 */
	public void onFailture(int tag, String errorMsg);

}
