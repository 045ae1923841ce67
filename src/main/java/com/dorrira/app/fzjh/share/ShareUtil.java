package com.dorrira.app.fzjh.share;

import android.content.Context;

import com.dorrira.app.fzjh.WeixinHelper;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

public class ShareUtil {

    /**
     * Sends a web page (link, title, description) to WeChat for a scene: 0 a chat, 1 the moments,
     * 2 the favourites. Answers whether WeChat took the request.
     */
    public static boolean shareToWeixin(Context context, String link, String title, String description, int scene) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = link;
        WXMediaMessage message = new WXMediaMessage(webpage);
        message.title = title;
        message.description = description;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        req.scene = scene;
        return WeixinHelper.getWeixinApi().sendReq(req);
    }
}
