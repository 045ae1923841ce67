/*
 * Static bridge that the game engine calls to reach Android features: ads, in-app purchase, device
 * and app details, local notifications, WeChat sharing, key events and a fatal dialog. Each
 * feature keeps a numeric callback ID that the engine registers through its SetCallback method.
 * The matching CallFunc sends a string code back through JniNative.CallFunc with that ID. Purchase
 * fetches item data on a worker thread, then moves back to the UI thread to start payment or to
 * report code "4". All state is static and shared, so setActivity must have stored an activity
 * before purchase, key handling or the exit dialog run.
 */
package com.dorrira.app.fzjh.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import com.dorrira.app.fzjh.Constants;
import com.dorrira.app.fzjh.FzjhApplication;
import com.dorrira.app.fzjh.FzjhPreference;
import com.dorrira.app.fzjh.ads.AdsManager;
import com.dorrira.app.fzjh.jni.JniNative;
import com.dorrira.app.fzjh.service.MainService;
import com.dorrira.app.fzjh.share.ShareUtil;
import com.dorrira.app.fzjh.util.HttpUtil;
import com.dorrira.app.fzjh.util.LocalUtil;
import com.dorrira.app.fzjh.util.Log;
import com.dorrira.app.fzjh.util.MassUtil;
import com.dorrira.app.fzjh.util.Network;
import com.dorrira.app.fzjh.util.NetworkUtil;
import com.dorrira.app.fzjh.yyh.R;

import java.util.UUID;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidSdkProvider {
    private static final String TAG = "AndroidSdkProvider";
    /**
     * Set only by setActivity. Purchase and key handling call into it directly, and
     * showDialogAndExit checks it for null first.
     */
    private static AppActivity sActivity;
    /**
     * Cache for getIdfv. It stays null until the first call that finds a non-empty stored value.
     */
    private static String uuid;

    // -------------------------------------------------------------------------
    // ads begin

    // 广告回调ID
    private static int nAdsCallback;

    /**
     * Returns whatever AdsManager.showReword reports. With the platform switches in AdsManager,
     * that is false for every platform.
     */
    public static boolean UnityAds_ShowVideo() {
        Log.w(TAG, "UnityAds_ShowVideo");

        return AdsManager.loadInstance().showReword();
    }

    /**
     * Takes the same path as UnityAds_ShowVideo, so plain and rewarded requests behave the same.
     */
    public static boolean UnityAds_ShowRewardVideo() {
        Log.w(TAG, "UnityAds_ShowRewardVideo");

        return AdsManager.loadInstance().showReword();
    }

    /**
     * Stores the ID that UnityAds_CallFunc later hands to native code. It is 0 until this is
     * called.
     */
    public static void UnityAds_SetCallback(final int callback) {
        Log.w(TAG, "UnityAds_SetCallback");
        nAdsCallback = callback;
    }

    public static void UnityAds_CallFunc(String code) {
        Log.w(TAG, "UnityAds_CallFunc");
        JniNative.CallFunc(nAdsCallback, code);
    }

    // ads end
    // -------------------------------------------------------------------------


    // -------------------------------------------------------------------------
    // purchase begin

    // 充值回调ID
    private static int nPurchaseCalback;
    /**
     * Entry point for buying itemId. When the signature check fails, the method returns without
     * any callback, so the engine gets no result code at all.
     */
    public static void Purchase_BuyItem(final String itemId) {
          if(MassUtil.checkSignature(FzjhApplication.sContext)){

              // Stores native web time in a static field of HttpUtil just before the request is
              // sent on the worker thread.
              HttpUtil.sFzjhLocalWebTime = JniNative.getWebTime();
              Log.w(TAG, "Purchase_BuyItem sFzjhLocalWebTime = " + HttpUtil.sFzjhLocalWebTime);

              // The HTTP request runs on its own thread, because Android throws
              // NetworkOnMainThreadException for network calls on the main thread.
              new Thread("pay") {
                  @Override
                  public void run() {
                      // The plaintext body is {"key":"<itemId>"}; it is encrypted natively before
                      // being sent as the POST body.
                      String data = "{\"key\":\"" + itemId + "\"}";
                      String param = JniNative.TeaEncrypt(data);

                      // Every failing step below sets this flag instead of returning, so all
                      // failures reach the single "4" report at the end.
                      boolean error = false;
                      String name = "";
                      String price = "";
                      String orderId = "";

                      try {
                          HttpUtil.HttpResult hr = HttpUtil.fzjhRequest(Constants.GET_GOOD_INFO, "POST", null, "UTF-8", param);
                          // A null or empty response counts as failure without any decode attempt.
                          if (hr != null && !TextUtils.isEmpty(hr.content)) {
                              Log.w(TAG, hr.content);
                              String decode = JniNative.TeaDecrypt(hr.content);
                              Log.w(TAG, "decode: " + decode);
                              try {
                                  JSONObject jsonObject = new JSONObject(decode);
                                  int errcode = jsonObject.getInt("errcode");
                                  // Only errcode 0 is success; any other value, or a missing key
                                  // (JSONException), is treated as failure.
                                  if (errcode == 0) {
                                      JSONObject dataObject = jsonObject.getJSONObject("data");
                                      JSONObject goods = dataObject.getJSONObject("goods");
                                      name = goods.getString("name");
                                      orderId = dataObject.getString("orderId");
                                      double real_price = goods.getDouble("real_price");
                                      // The int cast drops the fraction toward zero: a real_price
                                      // of 6.99 becomes "6", and 30.0 becomes "30".
                                      price = (int)real_price + "";
                                  } else {
                                      error = true;
                                  }
                              } catch (JSONException e) {
                                  e.printStackTrace();
                                  error = true;
                              }
                          } else {
                              error = true;
                          }
                      } catch (Exception e) {
                          Log.e(TAG, e.getMessage());
                          error = true;
                      }

                      if (error) {
                          // The failure code is posted to the main handler, so Purchase_CallFunc
                          // always runs on the UI thread.
                          FzjhApplication.getMainHander().post(new Runnable() {
                              @Override
                              public void run() {
                                  Purchase_CallFunc("4");
                              }
                          });
                      } else {
                          // The anonymous Runnable needs effectively final captures, and name,
                          // price and orderId were reassigned above, so they are copied first.
                          final String finalName = name;
                          final String finalPrice = price;
                          final String finalOrderId = orderId;
                          sActivity.runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  // pay returning false means payment could not start, and that is
                                  // reported with the same code "4" as a fetch failure.
                                  if (!sActivity.pay(itemId, finalName, finalPrice, finalOrderId)) {
                                      Purchase_CallFunc("4");
                                  }
                              }
                          });
                      }

                  }
              }.start();
        }
    }

    /**
     * Sets the ID that Purchase_CallFunc uses for every later purchase result.
     */
    public static void Purchase_SetCallback(final int callback) {
        Log.w(TAG, "Purchase_SetCallback");
        nPurchaseCalback = callback;
    }

    public static void Purchase_CallFunc(String code) {
        Log.w(TAG, "Purchase_CallFunc");
        JniNative.CallFunc(nPurchaseCalback, code);
    }

    // purchase end
    // -------------------------------------------------------------------------

    // -------------------------------------------------------------------------
    // device info begin

    public static String getChannel() {
        return FzjhApplication.sContext.getString(R.string.app_channel);
    }

    /**
     * getIdfv reads the stored UUID once and then returns the cached copy. While the stored value
     * is empty, each call reads preferences again.
     */
    public static String getIdfv() {
        if (TextUtils.isEmpty(uuid)) {
            uuid = FzjhPreference.getUUID(FzjhApplication.sContext);
        }
        return uuid;
    }

    public static String getUuidByDeviceInfo() {
        // Builds "35" followed by seven digits, each being a Build field's length mod 10. For
        // example, a BRAND of "google" (length 6) gives the digit 6, and a 12-character MODEL
        // gives 2.
        final String m_szDevIDShort = "35" +
                (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) +
                (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) +
                (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) +
                (Build.PRODUCT.length() % 10);

        String serial = null;
        String m_szUniqueID = null;
        try {
            // Reads SERIAL by reflection. Any failure here, including a null value whose toString
            // throws, is caught, and the catch branch builds the same UUID from Build.SERIAL.
            serial = Build.class.getField("SERIAL").get(null).toString();
            // The int hash codes are widened to long with sign extension and become the UUID's
            // high and low halves. The result is fixed for a given build string and serial.
            UUID deviceUuid = new UUID(m_szDevIDShort.hashCode(), serial.hashCode());
            // Removing the four hyphens turns the 36-character UUID text into 32 hex digits.
            m_szUniqueID = deviceUuid.toString().replace("-", "");
        } catch (Exception e) {
            serial = Build.SERIAL;
            UUID deviceUuid = new UUID(m_szDevIDShort.hashCode(), serial.hashCode());
            m_szUniqueID = deviceUuid.toString().replace("-", "");
        }

        return m_szUniqueID;
    }


    // 登录信息
    public static String getUserId() {
        Log.w(TAG, "getSystemName");

        // Returns a fixed string, whatever the device or user.
        return "android phone";
    }

    // 设备信息
    public static String getSystemName() {
        Log.w(TAG, "getSystemName");

        // For example, a device on API level 28 yields "android 28".
        return "android " + Build.VERSION.SDK_INT;
    }

    public static String getPlatformName() {
        Log.w(TAG, "getPlatformName");

        return "android";
    }

    public static String getVersion() {
        Log.w(TAG, "getVersion");

        PackageManager packageManager = FzjhApplication.sContext.getPackageManager();

        String versionName = null;
        // If the package lookup throws, the version falls back to a resource string, so the result
        // is not null from that path.
        try {
            PackageInfo info = packageManager.getPackageInfo(FzjhApplication.sContext.getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            versionName = FzjhApplication.sContext.getString(R.string.not_found_version_name);
        }

        return versionName;
    }

    /**
     * Collects device and app details into one JSON string. The calls to getIdfv, GetNetWorkType
     * and getVersion run in this order, each time the method is called.
     */
    public static String getDevInfo() {
        Log.w(TAG, "getDevInfo");

        JSONObject jsonObject = new JSONObject();
        String json = "";

        try{
            jsonObject.put("dev_name", Build.DEVICE);
            jsonObject.put("dev_model", Build.MODEL);
            jsonObject.put("dev_systemName", getSystemName());
            jsonObject.put("dev_systemVersion", Build.VERSION.RELEASE);

            jsonObject.put("dev_idfv", getIdfv());
            jsonObject.put("dev_net", GetNetWorkType());
            jsonObject.put("app_name", FzjhApplication.sContext.getString(R.string.app_name));
            jsonObject.put("app_version", getVersion());
            jsonObject.put("app_build", FzjhApplication.sContext.getString(R.string.app_compile_version));
            jsonObject.put("app_channel", FzjhApplication.sContext.getString(R.string.app_channel));

            json = jsonObject.toString();
        }catch (Exception e){
            e.printStackTrace();
        }

        return json;
    }

    public static String GetNetWorkType() {
        Log.w(TAG, "GetNetWorkType");

        Network network = NetworkUtil.getCurrentNetwork(FzjhApplication.sContext);
        // Only 2G, 3G, 4G and Wi-Fi get their own labels. Every other network value, including no
        // connection, is reported as "WWAN".
        switch (network) {
            case NT_2G:
                return "2G";
            case NT_3G:
                return "3G";
            case NT_4G:
                return "4G";
            case NT_WIFI:
                return "WIFI";
            default:
                return "WWAN";

        }
    }

    /**
     * Only logs; no store page is opened.
     */
    public static void go2Apptore() {
        Log.w(TAG, "go2Apptore");
    }

    /**
     * Only logs; no rating page is opened.
     */
    public static void go2ApptoreRate() {
        Log.w(TAG, "go2ApptoreRate");
    }

    // device info end
    // -------------------------------------------------------------------------

    // 通知回调ID
    private static int nNoticeCallback;

    /**
     * Stores the ID that Noti_CallFunc passes to native code.
     */
    public static void Noti_SetCallback(final int callback) {
        Log.w(TAG, "Noti_SetCallback");
        nNoticeCallback = callback;
    }

    public static void Noti_CallFunc(String code) {
        Log.w(TAG, "Noti_CallFunc");
        JniNative.CallFunc(nNoticeCallback, code);
    }

    public static void postLocalNotification(String message, double delaySeconds, String soundName) {
        Log.w(TAG, "postLocalNotification");

        // Tapping the notification opens AppActivity through a PendingIntent built with request
        // code 100.
        Intent intent = new Intent();
        intent.setClass(FzjhApplication.sContext, AppActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(FzjhApplication.sContext, 100, intent, 0);
        // Fractional delays round up, for example 1.2 becomes 2 seconds and 3.0 stays 3. soundName
        // plays no part in the call.
        int seconds = (int) Math.ceil(delaySeconds);
        System.out.print(seconds);
        LocalUtil.notification(FzjhApplication.sContext, message, 100, pendingIntent, seconds);
    }

    public static boolean isForeground() {
        Log.w(TAG, "isForeground");

        return MainService.isForeground();
    }

    public static boolean shareToWeixinFriend() {
        // The WeChat callback is fired with the friend text before the share is tried, so native
        // code hears it even when sharing then fails.
        WeiXin_CallFunc(FzjhApplication.sContext.getString(R.string.text_share_to_friend));
        Log.w(TAG, "shareToWeixinFriend");
        boolean shareRet;
        try {
            // Scene 0 is the friend share; shareToWeixinFriends uses 1 and shareToWeixinCollect
            // uses 2. Any exception is logged and reported as false.
            shareRet = ShareUtil.shareToWeixin(FzjhApplication.sContext, SHARE_TEXT, SHARE_TITLE, SHARE_DESC, 0);
            Log.w(TAG, "share ret = " + shareRet);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            shareRet = false;
        }

        return shareRet;
    }

    public static boolean shareToWeixinFriends() {
        // Same flow as shareToWeixinFriend, but with the friends text and scene 1.
        WeiXin_CallFunc(FzjhApplication.sContext.getString(R.string.text_share_to_friends));
        Log.w(TAG, "shareToWeixinFriends");
        boolean shareRet;
        try {
            shareRet = ShareUtil.shareToWeixin(FzjhApplication.sContext, SHARE_TEXT, SHARE_TITLE, SHARE_DESC, 1);
            Log.w(TAG, "share ret = " + shareRet);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            shareRet = false;
        }

        return shareRet;
    }

    public static boolean shareToWeixinCollect() {
        // Same flow again, with the collect text and scene 2.
        WeiXin_CallFunc(FzjhApplication.sContext.getString(R.string.text_share_to_collect));
        Log.w(TAG, "shareToWeixinCollect");
        boolean collectRet;
        try {
            collectRet = ShareUtil.shareToWeixin(FzjhApplication.sContext, SHARE_TEXT, SHARE_TITLE, SHARE_DESC, 2);
            Log.w(TAG, "share ret = " + collectRet);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            collectRet = false;
        }

        return collectRet;
    }

    /**
     * The share text, title and description start empty and are filled by WeiXin_setAboutLink. A
     * share made before that call sends empty strings.
     */
    private static String SHARE_TEXT = "";
    private static String SHARE_TITLE = "";
    private static String SHARE_DESC = "";

    public static void WeiXin_setAboutLink(String wxlink, String wxtitle, String wxdescription) {
        Log.w(TAG, "WeiXin_setAboutLink wxLink =  " + wxlink);

        // The fields are overwritten only while at least one is empty. After ("a","b","c") is
        // stored, a later ("x","y","z") is ignored. If an earlier call stored an empty title, the
        // next call replaces all three.
        if (TextUtils.isEmpty(SHARE_TEXT) || TextUtils.isEmpty(SHARE_TITLE) || TextUtils.isEmpty(SHARE_DESC)) {
            SHARE_TEXT = wxlink;
            SHARE_TITLE = wxtitle;
            SHARE_DESC = wxdescription;
        }
    }

    // 微信回调ID
    private static int nWxCallback;

    /**
     * Stores the ID that WeiXin_CallFunc uses, including the calls made at the start of each share
     * method.
     */
    public static void WeiXin_SetCallback(final int callback) {
        Log.w(TAG, "WeiXin_SetCallback callback = " + callback);
        nWxCallback = callback;
    }

    public static void WeiXin_CallFunc(String code) {
        Log.w(TAG, "WeiXin_CallFunc");
        JniNative.CallFunc(nWxCallback, code);
    }

    /**
     *
     * @param keyCode KeyCode
     * @param keyEvent Event Code
     */
    public static void platformProcessKeyEvent(int keyCode, int keyEvent) {
        Log.w(TAG, "platformProcessKeyEvent " + keyCode + " " + keyEvent);
        // Only the pair keyCode 6 and keyEvent 39 is acted on; all other pairs are just logged.
        // The back press is posted to the main handler because activity methods must run on the UI
        // thread.
        if (keyCode == 6 && keyEvent == 39) {// out app
            FzjhApplication.getMainHander().post(new Runnable() {
                public void run() {
                    sActivity.onBackPressed();
                }
            });
        }
    }

    public static String getPackageName() {
        return FzjhApplication.sContext.getPackageName();
    }

    /**
     * Returns the MD5 of the first signing certificate, computed by MassUtil. It returns null when
     * the package cannot be found.
     */
    public static String getSignature() {
        String sign = null;
        PackageInfo packageInfo = null;

        try {
            packageInfo = FzjhApplication.sContext.getPackageManager().getPackageInfo(FzjhApplication.sContext.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signature is used, even when the package has several.
            Signature s = packageInfo.signatures[0];
            sign = MassUtil.encryptionMD5(s.toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return sign ;
    }

    /**
     * Returns the stored AppActivity typed as a plain Activity. It is null until setActivity runs.
     */
    public static Activity getActivity() {
        return sActivity;
    }

    public static void setActivity(AppActivity activity) {
        sActivity = activity;
    }

    /**
     * Does nothing while no activity is stored. Otherwise it posts to the main thread a dialog
     * that shows message, and its single button ends the process.
     */
    public static void showDialogAndExit(final String message) {
        if (null != sActivity) {
            FzjhApplication.getMainHander().post(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(sActivity, R.style.UpdateTheme);
                    builder.setTitle("警告");
                    builder.setMessage(message);
                    // With cancelling turned off, back presses and outside taps cannot close the
                    // dialog, so the button is the only way out.
                    builder.setCancelable(false);
                    builder.setPositiveButton("确认",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                                // Kills the app's own process right after the dialog is dismissed.
                                Process.killProcess(Process.myPid());
                            }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }
    }
}
