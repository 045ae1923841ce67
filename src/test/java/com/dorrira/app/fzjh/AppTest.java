/*
 * Base for Robolectric tests that run the app's activities against an in-process game server. The
 * static block writes a 300 KB file of zeros, starts the server on it and sets the fzjh.server
 * property. Each test resets the server and captures System.out; teardown waits for the app's
 * worker threads, destroys every launched activity and prints the captured output. Helpers drive
 * the main looper until a dialog or a started activity appears.
 */
package com.dorrira.app.fzjh;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.yyh.sdk.YYHSDKAPI;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Runs the app under Robolectric against the game-server stand-in, started once on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final GameServer SERVER;
    protected static final String BASE;

    static {
        try {
            File apk = File.createTempFile("release", ".apk");
            apk.deleteOnExit();
            FileOutputStream out = new FileOutputStream(apk);
            out.write(new byte[300 * 1024]);
            out.close();
            SERVER = new GameServer(apk);
            // Port 0 lets the system pick a free port; the returned value is used as the base URL
            // from here on.
            BASE = SERVER.start(0);
            // This must happen before Constants is first loaded, since Constants.SERVER reads the
            // property only once, when the class initializes.
            System.setProperty("fzjh.server", BASE);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void setUpServerAndOutput() {
        SERVER.reset();
        stdout = System.out;
        // Autoflush keeps the output in order; callbacks() reads this buffer, so everything
        // printed during the test can be inspected.
        System.setOut(new PrintStream(out, true));
        ShadowProcess.clearKilledProcesses();
        // Shared static state from an earlier test is cleared, so each test starts unpaid and with
        // no killed processes recorded.
        YYHSDKAPI.setPaid(false);
    }

    @After
    public void tearDownActivities() throws InterruptedException {
        // the app's worker threads must not post into the next test
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads are matched by name; each join waits at most 15 s and returns even if the
            // thread is still running.
            if (thread.getName().equals("getUpdate") || thread.getName().equals("pay")) {
                thread.join(15000);
            }
        }
        for (ActivityController<?> controller : controllers) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // The real stdout is restored before the captured text is replayed to it, so test output
        // still appears in the run log.
        System.setOut(stdout);
        System.out.print(out.toString());
    }

    protected <T extends Activity> ActivityController<T> launch(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type);
        controllers.add(controller);
        // setup() takes the activity through create, start, post-create, resume and visible.
        return controller.setup();
    }

    protected static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_PHONE_STATE);
    }

    /** What the game's scripts received through JniNative.CallFunc so far. */
    protected String callbacks() {
        return out.toString();
    }

    /** Runs the main looper, as the app's worker threads post to it, until done or 15 s pass. */
    protected static <T> T await(Callable<T> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = done.call();
            // A null or Boolean.FALSE result means not yet; any other value, including TRUE, ends
            // the wait and is returned.
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    protected static AlertDialog awaitDialog() throws Exception {
        return await(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() ? dialog : null;
        });
    }

    protected static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The next activity that activity starts, skipping the permission request. */
    protected static Intent awaitStarted(Activity activity) throws Exception {
        return await(() -> {
            // Advances the looper clock by 100 ms on each pass, so delayed posts get to run.
            idleFor(Duration.ofMillis(100));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // Permission requests show up as started activities whose action contains
            // REQUEST_PERMISSIONS; they are skipped so that the next real start is returned.
            return intent == null || intent.getAction() != null && intent.getAction().contains("REQUEST_PERMISSIONS") ? null : intent;
        });
    }

    protected static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
