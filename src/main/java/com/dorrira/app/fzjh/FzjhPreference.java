/*
 * Reads and writes the app's settings in the private shared-preferences file "fzjh": the stored
 * uuid, the version code and path of the verified downloaded APK, and the last check time. Every
 * write goes through apply(), so the disk write is queued in the background while reads in the
 * same process see the new value at once.
 */
package com.dorrira.app.fzjh;

import android.content.Context;
import android.content.SharedPreferences;

public class FzjhPreference {
    private static final String NAME = "fzjh";
    private static final String UUID = "uuid";
    private static final String CURRENT_APK_CODE = "currentApkCode";
    private static final String CURRENT_APK_PATH = "currentApkPath";
    private static final String LAST_CHECK_TIME = "lastCheckTime";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getUUID(Context context) {
        // Gives an empty string, not null, when no uuid has been stored yet.
        return prefs(context).getString(UUID, "");
    }

    public static void setUUID(Context context, String uuid) {
        setValue(context, UUID, uuid);
    }

    public static void setValue(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /** Version code of the last downloaded APK whose md5 was verified. */
    public static int getCurrentApkCode(Context context, int defaultValue) {
        return prefs(context).getInt(CURRENT_APK_CODE, defaultValue);
    }

    public static String getCurrentApkPath(Context context) {
        return prefs(context).getString(CURRENT_APK_PATH, "");
    }

    /**
     * Code and path go into one edit, so once it is applied a reader never sees the code of one
     * APK paired with the path of another.
     */
    public static void setCurrentApk(Context context, int code, String path) {
        prefs(context).edit().putInt(CURRENT_APK_CODE, code).putString(CURRENT_APK_PATH, path).apply();
    }

    public static void setLastCheckTime(Context context, long time) {
        prefs(context).edit().putLong(LAST_CHECK_TIME, time).apply();
    }
}
