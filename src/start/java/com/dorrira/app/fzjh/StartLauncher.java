package com.dorrira.app.fzjh;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.dorrira.app.fzjh.activity.LauncherActivity;
import com.dorrira.app.fzjh.sdk.AndroidSdkProvider;
import com.dorrira.app.fzjh.yyh.R;

import org.cocos2dx.lua.AppActivity;
import org.junit.Test;

/**
 * Starts the app as a user would: the launcher under Robolectric against the game-server
 * stand-in, permissions granted when asked; prints what the launcher shows and what it starts.
 * Run with the README's start command.
 */
public class StartLauncher extends AppTest {

    @Test
    public void start() throws Exception {
        System.out.println("game server stand-in: " + BASE);
        LauncherActivity launcher = launch(LauncherActivity.class).get();
        System.out.println("launcher shows: " + ((TextView) launcher.findViewById(R.id.zhengzaiqidong_View)).getText());
        String[] asked = shadowOf(launcher).getLastRequestedPermission().requestedPermissions;
        System.out.println("launcher asks for: " + String.join(", ", asked) + " -> granted");
        grantPermissions();
        launcher.onRequestPermissionsResult(1, asked, new int[asked.length]);

        Intent started = awaitStarted(launcher);
        System.out.println("server was asked: " + SERVER.requests);
        System.out.println("launcher starts: " + started.getComponent().getClassName());
        if (AppActivity.class.getName().equals(started.getComponent().getClassName())) {
            launch(AppActivity.class);
        }
        System.out.println("game activity running: " + AndroidSdkProvider.getActivity());
        System.out.println("device info for the scripts: " + AndroidSdkProvider.getDevInfo());
    }
}
