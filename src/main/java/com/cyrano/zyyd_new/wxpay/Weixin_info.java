/*
 * Read-only holder for the six string fields of a WeChat prepay order, exposed through getters
 * only. The timestamp is a string like the others, and an unset field reads as null.
 */
package com.cyrano.zyyd_new.wxpay;

/**
 * 微信预支付订单（pay.order.add 的 result.weixin_info），用来组装 PayReq。
 */
public class Weixin_info {

    private String appid;
    private String partnerid;
    private String prepayid;
    private String noncestr;
    private String timestamp;
    private String sign;

    public String getAppid() {
        return appid;
    }

    public String getPartnerid() {
        return partnerid;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getSign() {
        return sign;
    }
}
