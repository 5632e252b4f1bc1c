/*
 * Keeps only the resultStatus entry of the result map; with a null map, or no such entry,
 * getResultStatus returns null.
 */
package com.galravex.pay.alipay;

import java.util.Map;

/**
 * The map PayTask.payV2 answers with.
 */
public class PayResult {
    private String resultStatus;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
