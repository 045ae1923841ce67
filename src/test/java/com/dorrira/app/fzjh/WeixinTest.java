/*
 * Drives the WeChat share and answer paths of AndroidSdkProvider and WXEntryActivity with no real
 * WeChat. A dynamic proxy for IWXAPI is written by reflection into WeixinHelper's static sApi. It
 * records every sendReq and turns an intent's "code" extra into a SendMessageToWX.Resp passed to
 * the event handler. Each test starts the game, loads the share link, title and content from the
 * server's release info, and registers script callback 21. The field is set back to null after
 * every test.
 */
package com.dorrira.app.fzjh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dorrira.app.fzjh.sdk.AndroidSdkProvider;
import com.dorrira.app.fzjh.yyh.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.cocos2dx.lua.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Share to WeChat and WeChat's answer; WeChat itself is played by a recording IWXAPI. */
public class WeixinTest extends AppTest {
    /**
     * Holds the requests the proxy got through sendReq, in call order, so index i belongs to the
     * i-th share call.
     */
    private final List<SendMessageToWX.Req> sent = new ArrayList<>();

    @Before
    public void startGame() throws Exception {
        launch(AppActivity.class);
        AndroidSdkProvider.WeiXin_setAboutLink(SERVER.release.getString("shareLink"),
                SERVER.release.getString("shareTitle"), SERVER.release.getString("shareContent"));
        AndroidSdkProvider.WeiXin_SetCallback(21);
    }

    @After
    public void forgetWeixin() throws Exception {
        // The field is static, so without this the proxy and its list would still be seen by later
        // tests.
        setWeixinApi(null);
    }

    @Test
    public void shareReportsItsLabelThenSendsTheLinkForItsScene() throws Exception {
        setWeixinApi(recordingWeixin());
        assertTrue(AndroidSdkProvider.shareToWeixinFriend());
        assertTrue(AndroidSdkProvider.shareToWeixinFriends());
        assertTrue(AndroidSdkProvider.shareToWeixinCollect());
        // Each share first reports its label to callback 21: friend chat, moments, then
        // favourites, in the order of the three calls.
        assertTrue(callbacks().contains("CallFunc 21 分享到微信好友\nCallFunc 21 分享到微信朋友圈\nCallFunc 21 分享到微信收藏\n"));
        assertEquals(3, sent.size());
        // Scene numbers follow the call order: 0, 1 and 2 are the SDK's WXSceneSession,
        // WXSceneTimeline and WXSceneFavorite.
        for (int scene = 0; scene < 3; scene++) {
            SendMessageToWX.Req req = sent.get(scene);
            assertEquals(scene, req.scene);
            // The link, title and content are the release values loaded in startGame, passed on
            // unchanged.
            assertEquals(BASE + "/share", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
            assertEquals("share title", req.message.title);
            assertEquals("share content", req.message.description);
        }
    }

    @Test
    public void shareWithoutWeChatAnswersFalse() {
        // No proxy is installed in this test. The share answers false, but its label still reaches
        // callback 21.
        assertFalse(AndroidSdkProvider.shareToWeixinFriend());
        assertTrue(callbacks().contains("CallFunc 21 分享到微信好友\n"));
    }

    @Test
    public void weChatAnswersReachTheWeChatCallback() throws Exception {
        setWeixinApi(recordingWeixin());
        // Each WeChat code maps to one script answer: OK gives success, user cancel gives cancel,
        // and auth denied or send failed give failure. ERR_UNSUPPORT reports nothing, so the new
        // slice of callback text is empty.
        assertEquals("CallFunc 21 成功", answer(BaseResp.ErrCode.ERR_OK));
        assertEquals("CallFunc 21 取消", answer(BaseResp.ErrCode.ERR_USER_CANCEL));
        assertEquals("CallFunc 21 失败", answer(BaseResp.ErrCode.ERR_AUTH_DENIED));
        assertEquals("CallFunc 21 失败", answer(BaseResp.ErrCode.ERR_SENT_FAILED));
        assertEquals("", answer(BaseResp.ErrCode.ERR_UNSUPPORT));
    }

    /** Starts WXEntryActivity as WeChat does with an answer of code; what the scripts got from it. */
    private String answer(int code) {
        // Only the callback text added after this point is returned, so answers from earlier calls
        // in the same test do not count.
        int before = callbacks().length();
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class,
                new Intent().putExtra("code", code)).create().get();
        // The entry activity must finish itself during create, after passing its intent on to
        // handleIntent.
        assertTrue(entry.isFinishing());
        // trim drops the newline that ends each callback line.
        return callbacks().substring(before).trim();
    }

    private IWXAPI recordingWeixin() {
        // A JDK dynamic proxy answers every IWXAPI method. Only sendReq and handleIntent do
        // anything.
        return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] {IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        sent.add((SendMessageToWX.Req) args[0]);
                        return true;
                    }
                    if (method.getName().equals("handleIntent")) {
                        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
                        // A missing "code" extra reads as 0, which is ERR_OK.
                        resp.errCode = ((Intent) args[0]).getIntExtra("code", 0);
                        ((IWXAPIEventHandler) args[1]).onResp(resp);
                        return true;
                    }
                    // Any other method answers false if it returns boolean, and null otherwise.
                    return method.getReturnType() == boolean.class ? false : null;
                });
    }

    private static void setWeixinApi(IWXAPI api) throws Exception {
        // sApi is a private static field, so it is reached by reflection, and set takes a null
        // target.
        Field field = WeixinHelper.class.getDeclaredField("sApi");
        field.setAccessible(true);
        field.set(null, api);
    }
}
