/*
 * Posts local notifications that were scheduled for later and tracks whether any of the app's
 * activities is visible. A start intent carries a message, an id and an optional tap intent in its
 * extras; onStartCommand builds and posts the notification, then stops that start request at once.
 * watch, called from the application's onCreate, keeps a counter of started activities that
 * isForeground reads.
 */
package com.dorrira.app.fzjh.service;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.dorrira.app.fzjh.yyh.R;

/** Posts the local notifications that LocalUtil schedules, and knows whether the app is in front. */
public class MainService extends Service {
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_CONTENT_INTENT = "contentIntent";

    /** How many of the app's activities are started (visible). */
    private static int sStarted;

    /**
     * True while at least one activity is between onStart and onStop; during a switch between two
     * activities the count can briefly be 2, then drops back to 1.
     */
    public static boolean isForeground() {
        return sStarted > 0;
    }

    /** Counts the application's visible activities; called once, when the application starts. */
    public static void watch(Application application) {
        // The count starts from zero; the callbacks below add one per onActivityStarted and take
        // one away per onActivityStopped.
        sStarted = 0;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                sStarted++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                sStarted--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without the message extra, such as a null intent, posts nothing but is still
        // stopped below.
        if (intent != null && intent.hasExtra(EXTRA_MESSAGE)) {
            Notification notification = new Notification.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(intent.getStringExtra(EXTRA_MESSAGE))
                    .setContentIntent(intent.getParcelableExtra(EXTRA_CONTENT_INTENT))
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .build();
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The id becomes the notify id, so a later notification with the same id replaces this
            // one; a missing id falls back to 0.
            nm.notify(intent.getIntExtra(EXTRA_ID, 0), notification);
        }
        // stopSelf(startId) stops the service only if no newer start has arrived meanwhile;
        // START_NOT_STICKY keeps the system from restarting it with a null intent after a kill.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
