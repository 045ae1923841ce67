package com.dorrira.app.fzjh;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeixinHelper {
    private static IWXAPI sApi;

    public static void init(Context context) {
        sApi = WXAPIFactory.createWXAPI(context, Constants.WEIXIN_APP_ID, true);
        sApi.registerApp(Constants.WEIXIN_APP_ID);
    }

    /** WeChat may start WXEntryActivity in a new process, before the launcher called init. */
    public static IWXAPI getWeixinApi() {
        if (sApi == null) {
            init(FzjhApplication.sContext);
        }
        return sApi;
    }
}
