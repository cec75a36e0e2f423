// Stand-in for the WeChat SDK's ConstantsAPI, written for this app: the type number of a payment answer.
package com.tencent.mm.sdk.constants;

/** The value of {@link com.tencent.mm.sdk.modelbase.BaseResp#getType()} for a payment answer. */
public final class ConstantsAPI {

    public static final int COMMAND_PAY_BY_WX = 5;

    private ConstantsAPI() {
    }
}
