package com.dorrira.app.fzjh.util;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dorrira.app.fzjh.service.MainService;

public class LocalUtil {

    /** Removes all of the app's notifications. */
    public static void clearAllNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    /**
     * Shows a notification with message under id after the given seconds, opening contentIntent
     * when tapped. An alarm hands it to MainService then, even when the game is no longer running.
     */
    public static void notification(Context context, String message, int id, PendingIntent contentIntent, int seconds) {
        Intent intent = new Intent(context, MainService.class)
                .putExtra(MainService.EXTRA_MESSAGE, message)
                .putExtra(MainService.EXTRA_ID, id)
                .putExtra(MainService.EXTRA_CONTENT_INTENT, contentIntent);
        PendingIntent operation = PendingIntent.getService(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000L, operation);
    }
}
