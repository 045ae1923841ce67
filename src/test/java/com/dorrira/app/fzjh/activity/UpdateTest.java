/*
 * Covers what LauncherActivity does when the server offers version 2 over the default version 1.
 * For a local update it asks with a size dialog, downloads the APK from the test server and checks
 * it against the release md5. It then stores the APK's path and version code and opens the
 * installer; a later launch reuses the kept file. A wrong md5 gives a failure dialog instead. For
 * an appstore update it opens the release url, or shows an alert when nothing handles the link.
 * Cancel in either dialog finishes the launcher.
 */
package com.dorrira.app.fzjh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.dorrira.app.fzjh.AppTest;
import com.dorrira.app.fzjh.FzjhPreference;

import gameserver.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

public class UpdateTest extends AppTest {

    @Before
    public void newerRelease() throws Exception {
        // A granted state and a known device id let the launcher go straight to the update info.
        // versionCode 2 makes the release newer than the default 1.
        grantPermissions();
        FzjhPreference.setUUID(RuntimeEnvironment.getApplication(), "known-device");
        SERVER.release.put("versionCode", 2).put("versionName", "2.0.0");
    }

    @Test
    public void localUpdateDownloadsVerifiesAndInstallsThenReusesTheKeptFile() throws Exception {
        LauncherActivity launcher = launch(LauncherActivity.class).get();
        AlertDialog dialog = awaitDialog();
        // The server sends the size in whole kilobytes: 300 * 1024 bytes gives 300. The prompt
        // shows that as 0 megabytes.
        assertEquals("更新包大小:0m，建议在wifi环境下更新，是否继续？", message(dialog));
        click(dialog, AlertDialog.BUTTON_POSITIVE);

        Intent install = awaitStarted(launcher);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // The downloaded file has the served APK's full 300 * 1024 bytes. Only a file that passes
        // the md5 check gets the installer intent.
        assertEquals(300 * 1024, apk.length());
        // The version code and path stored here are what the next launch uses to skip the
        // download.
        assertEquals(2, FzjhPreference.getCurrentApkCode(launcher, 0));
        assertEquals(apk.getAbsolutePath(), FzjhPreference.getCurrentApkPath(launcher));
        assertEquals(1, Collections.frequency(SERVER.requests, GameServer.APK_PATH));

        // A second launch with the same release opens the installer on the same file with no
        // second download, and this time the launcher finishes.
        LauncherActivity next = launch(LauncherActivity.class).get();
        Intent again = awaitStarted(next);
        assertEquals(Uri.fromFile(apk), again.getData());
        assertTrue(next.isFinishing());
        assertEquals(1, Collections.frequency(SERVER.requests, GameServer.APK_PATH));
    }

    @Test
    public void aDownloadWithTheWrongMd5InstallsNothing() throws Exception {
        // An md5 set in the release overrides the one the server computes from the APK, so the
        // downloaded file cannot match it.
        SERVER.release.put("md5", "00000000000000000000000000000000");
        LauncherActivity launcher = launch(LauncherActivity.class).get();
        click(awaitDialog(), AlertDialog.BUTTON_POSITIVE);

        AlertDialog failed = awaitDialog();
        assertEquals("新版本下载失败，请稍后再试", message(failed));
        assertTrue(SERVER.requests.contains(GameServer.APK_PATH));
        assertNull(shadowOf(launcher).getNextStartedActivity());
        // A failed check stores no APK path.
        assertEquals("", FzjhPreference.getCurrentApkPath(launcher));
        click(failed, AlertDialog.BUTTON_POSITIVE);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void storeUpdateOpensTheStore() throws Exception {
        // updateWay "appstore" selects the store dialog, and the url replaces the APK download
        // link.
        SERVER.release.put("updateWay", "appstore").put("url", "market://details?id=com.dorrira.app.fzjh.yyh");
        LauncherActivity launcher = launch(LauncherActivity.class).get();
        AlertDialog dialog = awaitDialog();
        assertEquals("更新提示", String.valueOf(shadowOf(dialog).getTitle()));
        assertTrue(message(dialog).contains("跳转到appstore进行更新？"));
        click(dialog, AlertDialog.BUTTON_POSITIVE);

        Intent store = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.dorrira.app.fzjh.yyh"), store.getData());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void storeUpdateWithNoAppForTheLinkShowsTheAlert() throws Exception {
        SERVER.release.put("updateWay", "appstore").put("url", "market://details?id=com.dorrira.app.fzjh.yyh");
        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // resolves an intent, as happens here with the market link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        LauncherActivity launcher = launch(LauncherActivity.class).get();
        click(awaitDialog(), AlertDialog.BUTTON_POSITIVE);

        AlertDialog failed = awaitDialog();
        assertEquals("跳转到appstore失败，请先安装。", message(failed));
        // After that alert the launcher stays open.
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void cancelEndsTheLauncherInEitherDialog() throws Exception {
        LauncherActivity local = launch(LauncherActivity.class).get();
        // Cancelling the local dialog finishes the launcher without downloading anything.
        click(awaitDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(local.isFinishing());
        assertFalse(SERVER.requests.contains(GameServer.APK_PATH));

        // Only updateWay changes for the second launcher, and cancelling its dialog opens nothing.
        SERVER.release.put("updateWay", "appstore");
        LauncherActivity store = launch(LauncherActivity.class).get();
        click(awaitDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(store.isFinishing());
        assertNull(shadowOf(store).getNextStartedActivity());
    }
}
