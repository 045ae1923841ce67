/*
 * Runs the startup gate that decides whether the game may launch. onCreate checks five runtime
 * permissions and either requests them or calls startGame, and the permission callback feeds the
 * same decision. startGame does its network work on a background thread: it obtains and registers
 * a device identifier only if none is stored, then fetches update information and posts the parsed
 * result to the main handler. On the main thread the response fills static Constants fields and
 * then either offers an update (a local download or a jump to a store link) or opens the game
 * activity after a minimum splash delay. Every exit goes through finish, which also kills the
 * process.
 */
package com.dorrira.app.fzjh.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.widget.TextView;

import com.dorrira.app.fzjh.Constants;
import com.dorrira.app.fzjh.FzjhApplication;
import com.dorrira.app.fzjh.FzjhPreference;
import com.dorrira.app.fzjh.WeixinHelper;
import com.dorrira.app.fzjh.sdk.AndroidSdkProvider;
import com.dorrira.app.fzjh.util.HttpUtil;
import com.dorrira.app.fzjh.util.LocalUtil;
import com.dorrira.app.fzjh.util.Log;
import com.dorrira.app.fzjh.util.Md5;
import com.dorrira.app.fzjh.util.UpdateTool;
import com.dorrira.app.fzjh.util.Xt;
import com.dorrira.app.fzjh.yyh.R;

import java.io.File;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splash and update-check screen shown before the game activity; it stays the entry point for
 * every launch but hands off to an existing game activity when one is already running.
 */
public class LauncherActivity extends BaseActivity {
    public static final String TAG = "LauncherActivity";
    /**
     * Download task kept across calls so a second tap on the continue button reuses a running task
     * instead of starting another.
     */
    private UpdateTool updateApp;
    /**
     * Wall-clock time of onCreate, used later to keep the splash screen up for at least three
     * seconds in total.
     */
    private long createdTime;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the only one used, by the requestPermissions call in onCreate.
        if (requestCode == 1) {
            boolean isFinish = false;
            for (int i = 0; i < permissions.length; i++) {
                Log.w(TAG, permissions[i] + ":" + grantResults[i]);
            }
            // Any single denied permission ends the app through alert; if grantResults is empty
            // the loop finds nothing denied and the game still starts.
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    isFinish = true;
                }
            }
            if (isFinish) {
                alert("缺少必须权限，游戏退出");
            } else {
                startGame();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.w(TAG, "onNewIntent");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.w(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        createdTime = System.currentTimeMillis();

        LocalUtil.clearAllNotification(this);

        Intent comeIntent = getIntent();
        if (comeIntent.getCategories() != null) {
            Log.w(TAG, comeIntent.getCategories().toString());
        }
        if (comeIntent.getComponent() != null) {
            Log.w(TAG, comeIntent.getComponent().toString());
        }
        Log.w(TAG, "action = " + comeIntent.getAction());
        Log.w(TAG, "flags = " + comeIntent.getFlags());

        // When a game activity already exists, super.finish is called directly rather than the
        // overridden finish, so this launcher closes without killing the process that the running
        // game lives in.
        if (AndroidSdkProvider.getActivity() != null) {
            super.finish();
            return;
        }

        setContentView(R.layout.activity_launcher);

        TextView view = findViewById(R.id.zhengzaiqidong_View);
        // Debug builds append the channel name to the startup text so the build flavour is visible
        // on screen.
        if (getResources().getBoolean(R.bool.is_debug)) {
            view.setText(view.getText() + "(" + getString(R.string.app_channel) + ")");
        }
        // checkSelfPermission returns 0 for granted and a negative value for denied, so the sum is
        // 0 only when all five are granted; for example one denial gives -1 and triggers the
        // request.
        int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permission += ActivityCompat.checkSelfPermission(this, Manifest.permission.INTERNET);
        permission += ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE);
        permission += ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE);
        permission += ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        Log.w(TAG, "permission = " + permission);
        if (permission != 0) {
            String[] permission_list = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_NETWORK_STATE};
            ActivityCompat.requestPermissions(this, permission_list, 1);
        } else {
            startGame();
        }
    }

    private void startGame() {
        // Network calls must not run on the main thread, so all HTTP work happens here and every
        // UI change is posted back through the main handler.
        final  Thread updateThread = new Thread("getUpdate") {
            public void run() {
                boolean bError = false;
                Xt x = new Xt(LauncherActivity.this);

                String uuid = FzjhPreference.getUUID(LauncherActivity.this);
                Log.w(TAG, "uuid = " + uuid);
                // A device identifier is fetched only on the first run or after the stored one is
                // lost; once saved this block is skipped.
                if (TextUtils.isEmpty(uuid)) {
                    HttpUtil.HttpResult content = HttpUtil.uuidRequest(Constants.GET_UUID, "GET", null, "UTF-8", "");
                    if (content == null || TextUtils.isEmpty(content.content)) {
                        bError = true;
                    } else {
                        String result = x.decrypt(content.content);
                        Log.w(TAG, "content = " + result);
                        try {
                            JSONObject json = new JSONObject(result);
                            // A nonzero errcode, a missing data object or an empty uuid all count
                            // as failure.
                            if (json.getInt("errcode") == 0) {
                                JSONObject data = json.getJSONObject("data");
                                if (data != null) {
                                    uuid = data.getString("uuid");
                                }
                                if (TextUtils.isEmpty(uuid)) {
                                    bError = true;
                                }
                            } else {
                                bError = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            bError = true;
                        }
                    }
                    Log.w(TAG, "uuid = " + uuid);
                    // The new identifier is reported back to the server, and it is saved locally
                    // only when that report returns errcode 0, so a failed report leads to a fresh
                    // fetch on the next launch.
                    if (!bError) {
                        String newUuidJson = "{\"new_uuid\": \"" + uuid + "\"}";
                        content = HttpUtil.uuidRequest(Constants.UPDATE_UUID, "POST", null, "UTF-8", x.encrypt(newUuidJson));
                        if (content == null || TextUtils.isEmpty(content.content)) {
                            bError = true;
                        } else {
                            String result = x.decrypt(content.content);
                            Log.w(TAG, "content = " + result);
                            try {
                                JSONObject json = new JSONObject(result);
                                if (json.getInt("errcode") == 0) {
                                    FzjhPreference.setUUID(LauncherActivity.this, uuid);
                                } else {
                                    bError = true;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                bError = true;
                            }
                        }
                    }
                    // On failure the thread returns before the update check, so the only outcome
                    // is an exit dialog.
                    if (bError) {
                        FzjhApplication.getMainHander().post(new Runnable() {
                            @Override
                            public void run() {
                                alert("启动失败，请稍后再试。");
                            }
                        });
                        return;
                    }
                }
                HttpUtil.HttpResult content = null;
                // Exceptions from the update request are logged and leave content null, which the
                // main-thread code turns into the startup-failure alert.
                try {
                    content = HttpUtil.updateRequest(Constants.GET_UPDATE_INFO, "POST", null, "UTF-8", "");
                }catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
                final HttpUtil.HttpResult finalContent = content;
                // Parsing and all following decisions run on the main thread because they create
                // dialogs and start activities.
                FzjhApplication.getMainHander().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (finalContent == null || TextUtils.isEmpty(finalContent.content)) {
                                alert("启动失败，请稍后再试。");
                            } else {
                                Xt x = new Xt(LauncherActivity.this);
                                String result = x.decrypt(finalContent.content);
                                Log.w(TAG, "get_update_info: " + result);
                                JSONObject json = new JSONObject(result);
                                // Any nonzero errcode stops startup; a missing field read with
                                // getInt or getString throws and lands in the outer catch, which
                                // shows the update-failure alert.
                                if (json.getInt("errcode") != 0) {
                                    alert("启动失败，请稍后再试。");
                                } else {
                                    json = json.getJSONObject("data");
                                    if (json.has("ads")) {
                                        Constants.ADS_DEFAULT_PLAT = json.getString("ads");
                                    }
                                    // If the server omits the ads field or sends an empty value,
                                    // the ad platform falls back to youmi.
                                    if (TextUtils.isEmpty(Constants.ADS_DEFAULT_PLAT)) {
                                        Constants.ADS_DEFAULT_PLAT = "youmi";
                                    }
                                    // getJson keeps the current value whenever a key is missing,
                                    // so absent keys leave the built-in Constants values in place.
                                    Constants.YOUMI_ADS_APP_ID = getJson(json, "youmiAdsAppId", Constants.YOUMI_ADS_APP_ID);
                                    Constants.YOUMI_ADS_APP_SECRET = getJson(json, "youmiAdsAppSecret", Constants.YOUMI_ADS_APP_SECRET);
                                    Constants.VUNGLE_ADS_APP_ID = getJson(json, "vungleAdsAppId", Constants.VUNGLE_ADS_APP_ID);
                                    Constants.UNITY_ADS_APP_ID = getJson(json, "unityAdsAppId", Constants.UNITY_ADS_APP_ID);
                                    Constants.WEIXIN_APP_ID = getJson(json, "weixinAppId", Constants.WEIXIN_APP_ID);
                                    Log.w(TAG, "Constants.YOUMI_ADS_APP_ID: " + Constants.YOUMI_ADS_APP_ID);
                                    // Secrets are logged only as a mask so the value itself never
                                    // reaches the log.
                                    Log.w(TAG, "Constants.YOUMI_ADS_APP_SECRET: " + (TextUtils.isEmpty(Constants.YOUMI_ADS_APP_SECRET) ? "" : "***"));
                                    Log.w(TAG, "Constants.VUNGLE_ADS_APP_ID: " + Constants.VUNGLE_ADS_APP_ID);
                                    Log.w(TAG, "Constants.UNITY_ADS_APP_ID: " + Constants.UNITY_ADS_APP_ID);
                                    Log.w(TAG, "Constants.WEIXIN_APP_ID: " + Constants.WEIXIN_APP_ID);
                                    Constants.DCN_APP_ID = getJson(json, "dcnAppId", Constants.DCN_APP_ID);
                                    Constants.DCN_APP_KEY = getJson(json, "dcnAppId", Constants.DCN_APP_KEY);
                                    Constants.DCN_MERCHAT_ID = getJson(json, "dcnAppId", Constants.DCN_MERCHAT_ID);
                                    Log.w(TAG, "Constants.DCN_APP_ID: " + Constants.DCN_APP_ID);
                                    Log.w(TAG, "Constants.DCN_APP_KEY: " + (TextUtils.isEmpty(Constants.DCN_APP_KEY) ? "" : "***"));
                                    Log.w(TAG, "Constants.DCN_MERCHAT_ID: " + Constants.DCN_MERCHAT_ID);
                                    // The share fields are optional; a missing one is logged and
                                    // startup continues.
                                    try {
                                        AndroidSdkProvider.WeiXin_setAboutLink(json.getString("shareLink"),
                                                json.getString("shareTitle"),
                                                json.getString("shareContent"));
                                    } catch (Exception e) {
                                        Log.w(TAG, e.getMessage());
                                    }
                                    // Runs after WEIXIN_APP_ID has been overwritten from the
                                    // response, so the helper is initialised with the server value
                                    // when one is given.
                                    WeixinHelper.init(getApplicationContext());
                                    // Without a payChannel from the server, the build's own
                                    // channel string is stored instead.
                                    if (json.has("payChannel")) {
                                        String payChannel = json.getString("payChannel");
                                        FzjhPreference.setValue(FzjhApplication.sContext, "payChannel", payChannel);
                                    } else {
                                        FzjhPreference.setValue(FzjhApplication.sContext, "payChannel", getString(R.string.app_channel));
                                    }
                                    // Updates are enabled by default; only a server value other
                                    // than yes (case-insensitive) turns them off.
                                    String isOpen = "yes";

                                    if (json.has("isOpen")) {
                                        isOpen = json.getString("isOpen").toLowerCase();
                                    }
                                    final int code = json.getInt("versionCode");
                                    final String versionName = json.getString("versionName");

                                    PackageManager pm = getPackageManager();
                                    // An update is offered only when the server versionCode is
                                    // greater than the installed one and updates are enabled; for
                                    // example server 12 against installed 11 offers an update,
                                    // while 11 against 11 goes straight to the game.
                                    if (code > pm.getPackageInfo(FzjhApplication.sContext.getPackageName(), 0).versionCode && isOpen.equals("yes")) {
                                        final String md5 = json.getString("md5");
                                        // Without an md5 the downloaded package could not be
                                        // verified, so the update is abandoned with an error
                                        // dialog.
                                        if (TextUtils.isEmpty(md5)) {
                                            updateError();
                                            return;
                                        }
                                        int storeCode = FzjhPreference.getCurrentApkCode(LauncherActivity.this, 0);
                                        String filePath = FzjhPreference.getCurrentApkPath(LauncherActivity.this);
                                        Log.w(TAG, "code = " + storeCode + " filePath = " + filePath);
                                        // A package downloaded earlier is installed directly, with
                                        // no new download, when its stored code is at least the
                                        // required one and the file's checksum matches the server
                                        // md5.
                                        if (storeCode >= code && !TextUtils.isEmpty(filePath)) {
                                            File file = new File(filePath);
                                            if (file.exists() && md5.equals(Md5.md5sum(file.getAbsolutePath()).toLowerCase())) {
                                                Log.w(TAG, "file exists");
                                                UpdateTool.installApk(LauncherActivity.this, file);
                                                finish();
                                                return;
                                            }
                                        }
                                        int size;
                                        // The size is divided by 1024 for display, so the default
                                        // 61440 shows as 60 because of integer division.
                                        if (json.has("size")) {
                                            size = json.getInt("size");
                                        } else {
                                            size = 61440;
                                        }
                                        String updateWay = "false";
                                        if (json.has("updateWay")) {
                                            updateWay = json.getString("updateWay");
                                        }
                                        String url = "";
                                        if (json.has("url")) {
                                            url = json.getString("url");
                                        }
                                        AlertDialog.Builder builder = new AlertDialog.Builder(LauncherActivity.this, R.style.UpdateTheme);
                                        // A local update downloads the package inside the app
                                        // after the user confirms; any other updateWay value is
                                        // shown to the user as a destination and the url is opened
                                        // through an external app.
                                        if ("local".equalsIgnoreCase(updateWay)) {
                                            builder.setMessage("更新包大小:" + size / 1024 + "m，"
                                                    + "建议在wifi环境下更新，是否继续？");
                                            builder.setNegativeButton("取消",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.cancel();
                                                            finish();
                                                        }
                                                    });
                                            final String finalUrl = url;
                                            final int finalSize = size;
                                            builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    dialog.cancel();
                                                    gotoDownload(versionName, md5, code, finalSize, finalUrl);
                                                }
                                            });
                                        } else {
                                            String jumpTips = "放置江湖新版本" + versionName + "，必须更新后进入游戏。\n跳转到" + updateWay + "进行更新？";
                                            builder.setTitle("更新提示");
                                            builder.setMessage(jumpTips);
                                            builder.setNegativeButton("取消",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.cancel();
                                                            finish();
                                                        }
                                                    });
                                            final String finalUrl = url;
                                            final String finalUpdateWay = updateWay;
                                            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    dialog.cancel();
                                                    // If no app can open the link, the user is told and
                                                    // the dialog closes the app; on success the launcher
                                                    // finishes.
                                                    if (!jumpToChannelApp(finalUrl)) {
                                                        alert("跳转到" + finalUpdateWay + "失败，请先安装。");
                                                    } else {
                                                        finish();
                                                    }
                                                }
                                            });
                                        }
                                        // Non-cancelable so the user must choose one of the
                                        // buttons; back and outside taps cannot dismiss it and
                                        // leave the screen stuck.
                                        builder.setCancelable(false);
                                        builder.create().show();
                                    } else {
                                        // keep the launcher screen visible for at least three seconds
                                        long remainTime = createdTime + 3000 -  System.currentTimeMillis();
                                        // For example, created at 1000 ms and reaching here at
                                        // 2200 ms gives a remaining 1800 ms delay; a negative
                                        // value means three seconds have already passed and the
                                        // game starts at once.
                                        if(remainTime < 0) {
                                            startGameActivity();
                                        } else {
                                            FzjhApplication.getMainHander().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    startGameActivity();
                                                }
                                            }, remainTime);
                                        }
                                    }
                                }
                            }
                        }catch(Exception e){
                            Log.e(TAG, e.getMessage(), e);
                            updateError();
                        }
                    }
                });
                // Runs on the worker thread right after the post, without waiting for the
                // main-thread work to finish.
                System.gc();
            }
        };
        updateThread.start();
    }

    /**
     * Returns true when an activity was started for the url; the fallback retries the same intent
     * with the new-task flag and returns false for an empty url or a second failure.
     */
    private boolean jumpToChannelApp(String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            if (TextUtils.isEmpty(url)) {
                return false;
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (Exception e1) {
                    Log.e(TAG, e1.getMessage(), e1);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns defaultValue when the key is absent or its value cannot be read as a string, so
     * callers can pass the current field and keep it unchanged.
     */
    private String getJson(JSONObject json, String name, String defaultValue) {
        if(json.has(name)){
            try {
                defaultValue = json.getString(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }

    private void updateError(){
        alert("新版本《放置江湖》更新失败，请稍后再试");
    }

    /**
     * Every alert has a single exit button and cannot be cancelled, so showing one always ends in
     * finish and the process being killed.
     */
    private void alert(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.UpdateTheme);
        builder.setMessage(message);
        builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                finish();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    private void startGameActivity() {
        // Records when the check last succeeded, before the game activity is started.
        FzjhPreference.setLastCheckTime(LauncherActivity.this, System.currentTimeMillis());

        // Posting again to the main handler also lets the delayed path and the immediate path
        // start the activity the same way.
        FzjhApplication.getMainHander().post(new Runnable() {
            @Override
            public void run() {
                final Intent intent = new Intent(LauncherActivity.this, AppActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Killing the process after finishing means every exit path, including dialog buttons and a
     * successful store jump, terminates the whole app rather than just this activity.
     */
    @Override
    public void finish() {
        super.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * A running task is only given this activity again and left alone; a finished task is replaced
     * with a new one, and a task that was created but not yet started is reused and started.
     */
    private void gotoDownload(String versionName, String md5, int code, int size, String url) {
        if (updateApp == null) {
            updateApp = new UpdateTool(LauncherActivity.this, versionName, md5, code, size);
        } else {
            if (updateApp.getStatus() == AsyncTask.Status.RUNNING) {
                updateApp.setActivity(LauncherActivity.this);
                return;
            } else if (updateApp.getStatus() == AsyncTask.Status.FINISHED){
                updateApp = new UpdateTool(LauncherActivity.this, versionName, md5, code, size);
            }
        }
        updateApp.download(url);
    }

    @Override
    protected void onDestroy() {
        Log.w(TAG, "onDestroy");
        // A download still in progress is cancelled so it does not keep running for an activity
        // that no longer exists.
        if (updateApp != null && updateApp.getStatus() == AsyncTask.Status.RUNNING) {
            updateApp.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back sends the task to the background instead of finishing, since finish would kill the
        // process in the middle of startup.
        moveTaskToBack(false);
    }
}
