// Stand-in for the WeChat SDK's PayResp, written for this app: the answer to a PayReq, delivered through IWXAPI.handleIntent.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseResp;

/** A payment answer: errCode 0 paid, anything else not paid. */
public class PayResp extends BaseResp {

    public PayResp() {
    }

    @Override
    public int getType() {
        return ConstantsAPI.COMMAND_PAY_BY_WX;
    }
}
