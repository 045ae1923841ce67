package org.cocos2dx.lua;

import android.os.Bundle;

import com.dorrira.app.fzjh.ads.AdsManager;
import com.dorrira.app.fzjh.sdk.AndroidSdkProvider;
import com.dorrira.app.fzjh.util.Log;
import com.dorrira.app.fzjh.yyh.IAppPaySDKConfig;
import com.yyh.sdk.PayResultCallback;
import com.yyh.sdk.YYHSDKAPI;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

/** The game activity: the engine runs the game's scripts, which call AndroidSdkProvider. */
public class AppActivity extends Cocos2dxActivity {
    private static final String TAG = "AppActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidSdkProvider.setActivity(this);
        AdsManager.loadInstance().setActivity(this);
        YYHSDKAPI.singleInit(this, IAppPaySDKConfig.createCPInfo());
    }

    @Override
    protected void onDestroy() {
        // the game no longer runs: a new launcher may start it again
        if (AndroidSdkProvider.getActivity() == this) {
            AndroidSdkProvider.setActivity(null);
        }
        super.onDestroy();
    }

    /**
     * Starts the payment of an order with the pay SDK; answers whether the SDK took it. The SDK's
     * result goes to the purchase callback: "1" when paid, "4" when not.
     */
    public boolean pay(String itemId, String name, String price, final String orderId) {
        JSONObject trans = new JSONObject();
        try {
            trans.put("appid", IAppPaySDKConfig.appid);
            trans.put("item", itemId);
            trans.put("name", name);
            trans.put("price", price);
            trans.put("orderId", orderId);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
        return YYHSDKAPI.startPay(this, trans.toString(), new PayResultCallback() {
            @Override
            public void onPayResult(int resultCode, String resultInfo) {
                Log.w(TAG, "pay " + orderId + ": " + resultCode + " " + resultInfo);
                AndroidSdkProvider.Purchase_CallFunc(resultCode == YYHSDKAPI.PAY_SUCCESS ? "1" : "4");
            }
        });
    }
}
