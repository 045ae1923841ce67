/*
 * Keeps one process-wide ad manager whose ad platform is chosen once, when the instance is first
 * created, from a configured constant. It stores the activity and application context and owns a
 * main-looper handler for platform code to use. Every platform switch shown falls to its default
 * branch, so show and showReword return false whatever the platform.
 */
package com.dorrira.app.fzjh.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dorrira.app.fzjh.Constants;
import com.dorrira.app.fzjh.util.Log;

/**
 * 广告sdk管理类
 */
public class AdsManager {

    private static final String TAG = "AdsManager";
    private static final int ADS_FLAG = 6001;

    private long lastTime;

    /**
     * 广告类型
     */
    private enum Plat {
        unityads, 	// unity
        youmi,		// 有米
        vungle,		// Vungle
        none		// 无
    }

    private final Plat nPlat;
    private Context nAppContext;
    private Activity nActivity;
    private Handler nHandler;

    private static AdsManager instance;

    /**
     * Lazy singleton. The method is synchronized so that threads racing on the first call still
     * build only one instance, and the platform is read only in that one constructor run.
     */
    public static synchronized AdsManager loadInstance() {
        if (null == instance) {
            instance = new AdsManager();
        }
        return instance;
    }

    private AdsManager() {
        Log.w(TAG, "ads = " + Constants.ADS_DEFAULT_PLAT);
        // Enum.valueOf throws IllegalArgumentException unless the constant matches one of the four
        // enum names exactly, including case.
        nPlat = Plat.valueOf(Constants.ADS_DEFAULT_PLAT);

        // The handler is bound to the main looper, so ADS_FLAG messages are handled on the UI
        // thread whichever thread sends them.
        nHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case ADS_FLAG:
                        switch (nPlat) {
                            default:
                                break;
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    public void setActivity(Activity activity) {
        // Passing a null activity throws NullPointerException here, before any field is set.
        nAppContext = activity.getApplicationContext();
        nActivity = activity;

        switch (nPlat) {
            default:
                break;
        }
    }

    public boolean show() {
        switch (nPlat) {
            default:
                return false;
        }
    }


    /**
     * Delegates to show for youmi and vungle and reports false for every other platform.
     */
    public boolean showReword() {
        boolean shown = false;

        switch (nPlat) {
            case youmi:
                shown = show();
                break;

            case vungle:
                shown = show();

            default:

                break;
        }

        return shown;
    }
}
