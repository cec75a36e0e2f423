// Stand-in for the WeChat SDK's BaseReq, written for this app: the base type of requests passed to IWXAPI.sendReq.
package com.tencent.mm.sdk.modelbase;

/** A request sent to WeChat; {@link com.tencent.mm.sdk.modelpay.PayReq} is the only kind the app sends. */
public abstract class BaseReq {
}
