/*
 * Follows LauncherActivity from its start up to the game. It shows a starting label and asks, with
 * request code 1, for permissions that include storage, internet, Wi-Fi state, network state and
 * phone state. A denial ends the process after a dialog. On a first run it fetches a device id
 * from the server and stores it. It then reads update info, applies it to Constants and
 * preferences, and starts AppActivity no sooner than three seconds later. A server failure on the
 * id or update call stops it with an error dialog. A launcher opened while the game activity runs
 * finishes without asking for anything.
 */
package com.dorrira.app.fzjh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.widget.TextView;

import com.dorrira.app.fzjh.AppTest;
import com.dorrira.app.fzjh.Constants;
import com.dorrira.app.fzjh.FzjhPreference;
import com.dorrira.app.fzjh.sdk.AndroidSdkProvider;
import com.dorrira.app.fzjh.yyh.R;

import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.Arrays;

public class LauncherActivityTest extends AppTest {

    @Test
    public void missingPermissionsAreRequestedAndADenialEndsTheLauncher() throws Exception {
        LauncherActivity launcher = launch(LauncherActivity.class).get();
        // The label must already read "starting" right after launch.
        assertEquals("正在启动", ((TextView) launcher.findViewById(R.id.zhengzaiqidong_View)).getText().toString());

        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_PHONE_STATE)));

        // Java zero-fills the array and PERMISSION_GRANTED is 0, so only the last permission is
        // denied. That single denial is enough to bring up the exit dialog.
        int[] results = new int[request.requestedPermissions.length];
        results[results.length - 1] = PackageManager.PERMISSION_DENIED;
        launcher.onRequestPermissionsResult(1, request.requestedPermissions, results);
        AlertDialog dialog = awaitDialog();
        assertEquals("缺少必须权限，游戏退出", message(dialog));
        // After a denial, no request reaches the server.
        assertTrue(SERVER.requests.isEmpty());

        // Only the dialog's positive button ends things. The activity finishes and the process is
        // killed, which ShadowProcess records instead of dying.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(launcher.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void grantedPermissionsStartTheGame() throws Exception {
        LauncherActivity launcher = launch(LauncherActivity.class).get();
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        grantPermissions();
        // The zero-filled results array reports every requested permission as granted.
        launcher.onRequestPermissionsResult(1, request.requestedPermissions, new int[request.requestedPermissions.length]);
        Intent started = awaitStarted(launcher);
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void firstStartGetsAndStoresADeviceId() throws Exception {
        grantPermissions();
        LauncherActivity launcher = launch(LauncherActivity.class).get();
        // The stored id reads as empty until the launcher saves one. emptyToNull turns that into
        // null, so the wait does not accept an empty id.
        String uuid = await(() -> emptyToNull(FzjhPreference.getUUID(launcher)));
        // The server's id is a random UUID without its dashes: 36 characters minus 4 gives 32.
        assertEquals(32, uuid.length());
        // The id is first fetched and then sent back through update_uuid, and these must be the
        // first two requests.
        assertEquals(Arrays.asList("/api/get_uuid", "/api/update_uuid"), SERVER.requests.subList(0, 2));
    }

    @Test
    public void aDeviceIdTheServerRefusesStopsTheLauncher() throws Exception {
        // When update_uuid fails, the fetched id must not be kept: the preference stays empty and
        // no update info is asked for.
        SERVER.failing.add("/api/update_uuid");
        grantPermissions();
        LauncherActivity launcher = launch(LauncherActivity.class).get();
        assertEquals("启动失败，请稍后再试。", message(awaitDialog()));
        assertEquals("", FzjhPreference.getUUID(launcher));
        assertFalse(SERVER.requests.contains("/api/get_update_info"));
    }

    @Test
    public void failedUpdateInfoStopsTheLauncher() throws Exception {
        SERVER.failing.add("/api/get_update_info");
        grantPermissions();
        // With a device id already stored, the launcher skips the id exchange, which the absence
        // of get_uuid confirms.
        FzjhPreference.setUUID(RuntimeEnvironment.getApplication(), "known-device");
        launch(LauncherActivity.class);
        assertEquals("启动失败，请稍后再试。", message(awaitDialog()));
        assertFalse(SERVER.requests.contains("/api/get_uuid"));
    }

    @Test
    public void updateInfoIsAppliedAndTheGameStartsAfterThreeSeconds() throws Exception {
        // ads and dcnAppId are added to the release so their copies in Constants can be seen. The
        // other values come from the server's default release.
        SERVER.release.put("ads", "unityads").put("dcnAppId", "dcn-app");
        grantPermissions();
        FzjhPreference.setUUID(RuntimeEnvironment.getApplication(), "known-device");
        LauncherActivity launcher = launch(LauncherActivity.class).get();
        // The Constants fields are filled while the launcher works, so the test waits until the
        // WeChat id and the ad platform both appear. The rest are then checked once.
        await(() -> "wx0123456789abcdef".equals(Constants.WEIXIN_APP_ID) && "unityads".equals(Constants.ADS_DEFAULT_PLAT));
        assertEquals("youmi-app", Constants.YOUMI_ADS_APP_ID);
        assertEquals("youmi-secret", Constants.YOUMI_ADS_APP_SECRET);
        assertEquals("vungle-app", Constants.VUNGLE_ADS_APP_ID);
        assertEquals("unity-app", Constants.UNITY_ADS_APP_ID);
        assertEquals("dcn-app", Constants.DCN_APP_ID);
        // payChannel goes into the "fzjh" shared preferences, not into Constants.
        assertEquals("yyh-server", RuntimeEnvironment.getApplication()
                .getSharedPreferences("fzjh", Context.MODE_PRIVATE).getString("payChannel", null));
        // The game must not start before the delay has passed.
        assertNull(shadowOf(launcher).getNextStartedActivity());

        idleFor(Duration.ofSeconds(3));
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        // On this path, starting the game does not finish the launcher.
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void theGameActivityTakesOverAndALauncherOpenedMeanwhileCloses() {
        AppActivity game = launch(AppActivity.class).get();
        // The running game becomes the provider's current activity and can take a payment before
        // any launcher is opened.
        assertSame(game, AndroidSdkProvider.getActivity());
        assertTrue(game.pay("gold_60", "60 gold", "6", "order-1"));

        LauncherActivity launcher = launch(LauncherActivity.class).get();
        // A launcher opened meanwhile finishes at once, requests no permission and leaves the
        // process alive.
        assertTrue(launcher.isFinishing());
        assertNull(shadowOf(launcher).getLastRequestedPermission());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    private static String emptyToNull(String value) {
        return value.isEmpty() ? null : value;
    }
}
