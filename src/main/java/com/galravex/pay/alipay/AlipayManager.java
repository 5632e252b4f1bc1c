/*
 * Runs an Alipay payment by calling PayTask.payV2 on a new thread and posting its result map to a
 * Handler, so the result callbacks run on the handler's thread. A result status of "9000" counts
 * as success; every other status is reported as failure. Both outcomes notify GMPayManager first
 * and then the optional ZfbPayCallback set through setCallback.
 */
package com.galravex.pay.alipay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.galravex.pay.GMPayManager;
import com.galravex.pay.callback.ZfbPayCallback;

import java.util.Map;

public class AlipayManager {
    /**
     * Message tag that the handler matches to recognise payment results.
     */
    private final int SDK_PAY_FLAG = 1;
    private final String RESULT_CODE_PAY_SUCCESS = "9000";
    private final String RESULT_CODE_PAY_CACEL = "6001";

    /**
     * Overwritten by each pay call and read only when a result arrives, so the handler reports the
     * value current at that moment.
     */
    private int payType = 1;

    private ZfbPayCallback zfbPayCallback = null;

    public void pay(Activity activity, String orderInfo, Integer type) {
        // A null type throws NullPointerException on unboxing here, before any thread starts.
        payType = type;
        Runnable payRunnable = () -> {
            PayTask alipay = new PayTask(activity);
            Map<String, String> result = alipay.payV2(orderInfo, true);
            Message msg = new Message();
            msg.what = SDK_PAY_FLAG;
            msg.obj = result;
            mHandler.sendMessage(msg);
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultStatus = payResult.getResultStatus();
                    if (TextUtils.equals(resultStatus, RESULT_CODE_PAY_SUCCESS)) {
                        // GMPayManager gets the stored payType; the per-instance callback is
                        // notified afterwards.
                        GMPayManager.INSTANCE.paySuccessCallback(payType);
                        if (zfbPayCallback != null) {
                            zfbPayCallback.payResultSuccess();
                        }
                    } else {
                        GMPayManager.INSTANCE.payErrorCallback("支付失败");
                        if (zfbPayCallback != null) {
                            zfbPayCallback.payResultError();
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Passing null is allowed; the handler checks before calling it.
     */
    public void setCallback(ZfbPayCallback zfbPayCallback) {
        this.zfbPayCallback = zfbPayCallback;
    }
}
