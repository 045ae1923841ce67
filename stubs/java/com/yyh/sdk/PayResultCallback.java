/* Stand-in for the pay SDK's result callback (the pay SDK is not available). */
package com.yyh.sdk;

public interface PayResultCallback {
    void onPayResult(int resultCode, String resultInfo);
}
