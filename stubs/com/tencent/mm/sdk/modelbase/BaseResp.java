// Stand-in for the WeChat SDK's BaseResp, written for this app: the answer handed to IWXAPIEventHandler.onResp.
package com.tencent.mm.sdk.modelbase;

/** An answer from WeChat. errCode 0 means the request succeeded (for a payment: paid). */
public abstract class BaseResp {

    public int errCode;
    public String errStr;

    /** Which request this answers, a ConstantsAPI value. */
    public abstract int getType();
}
