/*
 * Shared constants for payment requests: the server endpoint and a timeout.
 */
package com.cyrano.zyyd_new.wxpay.api;

/**
 * 
 * API基础接口
 *
 */
public interface Api {
	public static final String SERVER_URL = "https://api.reader.example/open_api/rest2.php";
	public static final int TIME_OUT = 15000;
}
