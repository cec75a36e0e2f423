// Stand-in for the WeChat SDK's WXAPIFactory, written for this app: a local payment service that answers every payment as not paid.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

/**
 * WeChat is not reachable from this app, so the API made here plays its part locally:
 * sendReq(PayReq) answers at once, as WeChat would, by starting the app's
 * {@code <package>.wxapi.WXPayEntryActivity} with the answer in the Intent's extras, and
 * handleIntent reads that answer back into a {@link PayResp} for the handler's onResp. The answer
 * is always "not paid" (errCode -1), so the app never grants anything for a payment; only a test
 * may switch it to "paid" through {@link #answerPaidForTest(boolean)}.
 */
public class WXAPIFactory {

    private static final String EXTRA_COMMAND_TYPE = "com.tencent.mm.sdk.standin.command_type";
    private static final String EXTRA_ERR_CODE = "com.tencent.mm.sdk.standin.err_code";
    private static final String EXTRA_ERR_STR = "com.tencent.mm.sdk.standin.err_str";

    private static final int ERR_OK = 0;
    private static final int ERR_COMM = -1;

    private static volatile boolean answerPaid;

    private WXAPIFactory() {
    }

    /** {@code appId} may be null; registerApp can give it later. */
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new LocalWXAPI(context, appId);
    }

    /** For tests only (the app never calls it): makes later payments answer paid (true) or not paid (false). */
    public static void answerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    private static final class LocalWXAPI implements IWXAPI {
        private final Context context;
        private String appId;

        LocalWXAPI(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            // This always returns true, whereas the SDK's registerApp returns false when WeChat is
            // not installed.
            this.appId = appId;
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            // Only payment requests are handled here; any other request fails with false instead
            // of being passed on to WeChat as the SDK would.
            if (!(req instanceof PayReq)) {
                return false;
            }
            boolean paid = answerPaid;
            String packageName = context.getPackageName();
            Intent intent = new Intent();
            intent.setClassName(packageName, packageName + ".wxapi.WXPayEntryActivity");
            intent.putExtra(EXTRA_COMMAND_TYPE, ConstantsAPI.COMMAND_PAY_BY_WX);
            intent.putExtra(EXTRA_ERR_CODE, paid ? ERR_OK : ERR_COMM);
            intent.putExtra(EXTRA_ERR_STR, paid ? null : "微信支付暂不可用");
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || handler == null
                    || intent.getIntExtra(EXTRA_COMMAND_TYPE, 0) != ConstantsAPI.COMMAND_PAY_BY_WX) {
                return false;
            }
            PayResp resp = new PayResp();
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, ERR_COMM);
            resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
            handler.onResp(resp);
            return true;
        }
    }
}
