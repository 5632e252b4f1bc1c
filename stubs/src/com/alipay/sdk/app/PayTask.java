// Stand-in for the payment service's client (Alipay's PayTask). It pays nothing: payV2 answers
// with the static resultStatus, unpaid ("6001", cancelled by the user) unless a test sets it
// (e.g. to "9000", paid), and keeps the order string it was given in lastOrderInfo.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public static String resultStatus = "6001";
    public static String lastOrderInfo;

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        lastOrderInfo = orderInfo;
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", resultStatus);
        result.put("result", "");
        result.put("memo", "");
        return result;
    }
}
