/*
 * Checks the local-notification path from end to end under Robolectric. The game asks
 * AndroidSdkProvider for a notification, and the resulting alarm starts MainService, which posts
 * notification 100 with the given text. Opening LauncherActivity then removes that notification. A
 * second test follows the foreground flag as the game activity comes on and off screen.
 */
package com.dorrira.app.fzjh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dorrira.app.fzjh.activity.LauncherActivity;
import com.dorrira.app.fzjh.sdk.AndroidSdkProvider;
import com.dorrira.app.fzjh.service.MainService;

import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

public class NotificationTest extends AppTest {

    @Test
    public void notificationAppearsAfterTheDelayAndTheLauncherClearsIt() {
        ActivityController<AppActivity> game = launch(AppActivity.class);
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // The time is taken before posting, so the test asks only that the trigger time be at
        // least one second after the call.
        long now = System.currentTimeMillis();
        AndroidSdkProvider.postLocalNotification("体力已恢复", 0.2, "");
        // The alarm is read only after the game has paused and stopped. Until it fires, no
        // notification with id 100 may exist.
        game.pause().stop();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime >= now + 1000);
        assertNull(shadowOf(nm).getNotification(100));

        // In Robolectric, firing the alarm only records the service start. The service must be
        // built from that recorded intent by hand for its start command to run and post the
        // notification.
        alarms.fireAlarm(alarm);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(MainService.class, start).create().startCommand(0, 1);
        Notification notification = shadowOf(nm).getNotification(100);
        assertEquals("体力已恢复", String.valueOf(shadowOf(notification).getContentText()));
        assertEquals("Game", String.valueOf(shadowOf(notification).getContentTitle()));
        // The notification's content intent must reopen the game activity, not the launcher.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());

        // Opening the launcher is what clears notification 100.
        launch(LauncherActivity.class);
        assertNull(shadowOf(nm).getNotification(100));
    }

    @Test
    public void foregroundWhileTheGameIsOnScreen() {
        ActivityController<AppActivity> game = launch(AppActivity.class);
        assertTrue(AndroidSdkProvider.isForeground());
        game.pause().stop();
        assertFalse(AndroidSdkProvider.isForeground());
    }
}
