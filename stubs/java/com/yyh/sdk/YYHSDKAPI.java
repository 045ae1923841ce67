/*
 * Stand-in for the pay SDK (not available here). It takes the merchant settings and payment
 * requests, and answers every payment unpaid; only a test's own call to setPaid changes that.
 */
package com.yyh.sdk;

import android.app.Activity;

public class YYHSDKAPI {
    public static final int PAY_SUCCESS = 0;
    public static final int PAY_FAIL = 1;

    private static CPInfo sInfo;
    private static boolean sPaid;

    public static void singleInit(Activity activity, CPInfo info) {
        sInfo = info;
    }

    /** Answers false when the SDK was not set up; else the result reaches callback on the UI thread. */
    public static boolean startPay(Activity activity, String transData, final PayResultCallback callback) {
        if (sInfo == null || transData == null) {
            return false;
        }
        final boolean paid = sPaid;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onPayResult(paid ? PAY_SUCCESS : PAY_FAIL, paid ? "paid" : "not paid");
            }
        });
        return true;
    }

    /** For tests only. */
    public static void setPaid(boolean paid) {
        sPaid = paid;
    }
}
