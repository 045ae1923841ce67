/*
 * Calls AndroidSdkProvider's static entry points as the game scripts do, with AppActivity running.
 * The package gets a single known signature, so the expected signature md5 can be computed. Ads
 * answer false but still pass their events to the script callback. Purchase_BuyItem stops before
 * any server call. A goods request made directly, with the web time set and TEA encoding, still
 * gets a full answer. YYHSDKAPI pay results reach the script as 4 or 1. Further tests cover device
 * and app info, network-type names, the back-key pair and the fatal dialog.
 */
package com.dorrira.app.fzjh.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;

import com.dorrira.app.fzjh.AppTest;
import com.dorrira.app.fzjh.Constants;
import com.dorrira.app.fzjh.FzjhPreference;
import com.dorrira.app.fzjh.jni.JniNative;
import com.dorrira.app.fzjh.util.HttpUtil;
import com.yyh.sdk.YYHSDKAPI;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

import java.security.MessageDigest;
import java.util.Iterator;

/** The calls of the game's scripts, with the game activity running. */
public class AndroidSdkProviderTest extends AppTest {
    /**
     * These bytes become the package's only signature, and the test compares only their MD5 with
     * getSignature.
     */
    private static final byte[] CERTIFICATE = {0x30, 0x03, 0x02, 0x01, 0x07};

    private AppActivity game;

    @Before
    public void startGame() {
        Application app = RuntimeEnvironment.getApplication();
        // The signature is set on the shadow package info before the game is launched.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature(CERTIFICATE)};
        game = launch(AppActivity.class).get();
    }

    @Test
    public void adsAnswerFalseAndReportToTheAdsCallback() {
        // Both video calls answer false. A callback set afterwards still receives the event string
        // unchanged.
        assertFalse(AndroidSdkProvider.UnityAds_ShowVideo());
        assertFalse(AndroidSdkProvider.UnityAds_ShowRewardVideo());
        AndroidSdkProvider.UnityAds_SetCallback(11);
        AndroidSdkProvider.UnityAds_CallFunc("closed");
        assertTrue(callbacks().contains("CallFunc 11 closed\n"));
    }

    @Test
    public void purchaseStopsAtTheSignatureCheck() throws Exception {
        AndroidSdkProvider.Purchase_SetCallback(12);
        AndroidSdkProvider.Purchase_BuyItem("gold_60");
        // The sleep and the main-looper idle give background and posted work time to run. Only
        // then do the empty request list and the missing callback show that the purchase stopped.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SERVER.requests.isEmpty());
        assertFalse(callbacks().contains("CallFunc"));
    }

    @Test
    public void goodsRequestBehindTheCheckIsStampedAndEncoded() throws Exception {
        // The local web time is set first. The server refuses get_good_info with errcode 2 when
        // the request lacks the web-time header.
        HttpUtil.sFzjhLocalWebTime = JniNative.getWebTime();
        // The body is TEA-encrypted JSON, and the reply decrypts with TeaDecrypt into errcode and
        // data.
        HttpUtil.HttpResult result = HttpUtil.fzjhRequest(Constants.GET_GOOD_INFO, "POST", null, "UTF-8",
                JniNative.TeaEncrypt("{\"key\":\"gold_60\"}"));
        JSONObject answer = new JSONObject(JniNative.TeaDecrypt(result.content));
        assertEquals(0, answer.getInt("errcode"));
        JSONObject goods = answer.getJSONObject("data").getJSONObject("goods");
        assertEquals("60 gold", goods.getString("name"));
        // 6.99 is the default price of gold_60, and a delta of 0 requires an exact match.
        assertEquals(6.99, goods.getDouble("real_price"), 0);
        // The server makes a fresh random order id for each goods request.
        assertFalse(answer.getJSONObject("data").getString("orderId").isEmpty());
    }

    @Test
    public void payReportsUnpaidAsFourAndPaidAsOne() throws Exception {
        AndroidSdkProvider.Purchase_SetCallback(13);
        // pay answers true once the request is handed over, but the result is posted to the UI
        // thread, hence the idle. YYHSDKAPI answers PAY_FAIL (1) by default, and that reaches
        // callback 13 as 4.
        assertTrue(game.pay("gold_60", "60 gold", "6", "order-1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(callbacks().contains("CallFunc 13 4\n"));

        // setPaid is read when a payment starts, so it must come before the second call.
        // PAY_SUCCESS (0) then reaches the script as 1.
        YYHSDKAPI.setPaid(true);
        assertTrue(game.pay("gold_60", "60 gold", "6", "order-2"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(callbacks().contains("CallFunc 13 1\n"));
    }

    @Test
    public void deviceAndAppInfo() throws Exception {
        FzjhPreference.setUUID(game, "device-9");
        // An active Wi-Fi network gives the name WIFI, whatever the subtype.
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals("yyh", AndroidSdkProvider.getChannel());
        assertEquals("device-9", AndroidSdkProvider.getIdfv());
        assertEquals("android phone", AndroidSdkProvider.getUserId());
        assertEquals("android 35", AndroidSdkProvider.getSystemName());
        assertEquals("android", AndroidSdkProvider.getPlatformName());
        assertEquals("1.0.0", AndroidSdkProvider.getVersion());
        assertEquals("com.dorrira.app.fzjh.yyh", AndroidSdkProvider.getPackageName());
        assertEquals("WIFI", AndroidSdkProvider.GetNetWorkType());

        // The id built from device info is 32 lowercase hex characters and stays the same on every
        // call.
        String deviceId = AndroidSdkProvider.getUuidByDeviceInfo();
        assertTrue(deviceId.matches("[0-9a-f]{32}"));
        assertEquals(deviceId, AndroidSdkProvider.getUuidByDeviceInfo());

        // getDevInfo answers a JSON string with ten fields, none of them empty. dev_idfv carries
        // the stored device id.
        JSONObject info = new JSONObject(AndroidSdkProvider.getDevInfo());
        assertEquals(10, info.length());
        for (Iterator<String> names = info.keys(); names.hasNext(); ) {
            assertFalse(info.getString(names.next()).isEmpty());
        }
        assertEquals("device-9", info.getString("dev_idfv"));
        assertEquals("Game", info.getString("app_name"));

        // Lowercase hex MD5 of the certificate bytes, two digits per byte, so 16 bytes give 32
        // characters.
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(CERTIFICATE)) {
            md5.append(String.format("%02x", b));
        }
        assertEquals(md5.toString(), AndroidSdkProvider.getSignature());
    }

    @Test
    public void networkTypeFollowsTheActiveNetwork() {
        // Mobile subtypes are grouped: EDGE gives 2G, HSPA gives 3G and LTE gives 4G. NR, outside
        // these groups, gives WWAN, and so does no active network at all.
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals("2G", AndroidSdkProvider.GetNetWorkType());
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA);
        assertEquals("3G", AndroidSdkProvider.GetNetWorkType());
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("4G", AndroidSdkProvider.GetNetWorkType());
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR);
        assertEquals("WWAN", AndroidSdkProvider.GetNetWorkType());
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("WWAN", AndroidSdkProvider.GetNetWorkType());
    }

    @Test
    public void backKeyPairMakesTheGameGoBack() {
        // The first event alone leaves the game open; only the second finishes it. The main looper
        // is idled after each because the work is posted there.
        AndroidSdkProvider.platformProcessKeyEvent(6, 40);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(game.isFinishing());
        AndroidSdkProvider.platformProcessKeyEvent(6, 39);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.isFinishing());
    }

    @Test
    public void fatalDialogEndsTheProcess() throws Exception {
        // The process lives on until the dialog's confirm button is pressed.
        AndroidSdkProvider.showDialogAndExit("连接已断开");
        AlertDialog dialog = awaitDialog();
        assertEquals("警告", String.valueOf(shadowOf(dialog).getTitle()));
        assertEquals("连接已断开", message(dialog));
        assertEquals("确认", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    private void setNetwork(int type, int subtype) {
        // Builds a connected, available network of the given type and subtype and makes it the
        // active one.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, true);
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }
}
