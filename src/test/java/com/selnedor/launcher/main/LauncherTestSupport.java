/*
 * Helpers shared by the tests: a JUnit rule that serves stubs/www on the loopback port, the paths
 * where the app keeps game files, and ways to wait on and click through screens. Background
 * threads post their results to the main looper. Under Robolectric that looper runs posted work
 * only when a test idles it, so every wait here idles it while polling.
 */
package com.selnedor.launcher.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;

import stubs.LauncherServer;

/** Serves the launcher server's stand-in and runs the main looper while the app's threads work. */
public class LauncherTestSupport {

    /**
     * Base address of the data/Mobile folder under stubs/www, which the server rule serves.
     */
    public static final String SERVER = "http://127.0.0.1:" + LauncherServer.PORT + "/data/Mobile/";
    public static final File GAME_FILES = new File("/storage/emulated/0/Android/data/com.selnedor.core/files/");
    public static final File SETTINGS_INI = new File(GAME_FILES, "SAMP/settings.ini");

    public static ExternalResource server() {
        return new ExternalResource() {
            private HttpServer server;

            @Override
            protected void before() throws IOException {
                server = LauncherServer.start(Paths.get("stubs/www"), LauncherServer.PORT);
            }

            @Override
            protected void after() {
                server.stop(0);
            }
        };
    }

    public static void deleteGameFiles() throws IOException {
        if (GAME_FILES.exists()) {
            try (Stream<Path> files = Files.walk(GAME_FILES.toPath())) {
                // Reverse order puts each file before its folder, e.g. SAMP/settings.ini before
                // SAMP, because a folder that still holds files is not deleted.
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    /** Runs the main looper until the condition holds (and once more after) or the time is up. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        // Polls every 20 ms, so 5000 allows at most 250 checks. Time spent in the condition and in
        // idling adds on top.
        for (long waited = 0; waited < millis; waited += 20) {
            boolean done = condition.getAsBoolean();
            // Idles even on the pass where the condition first holds, so that work posted by the
            // step that satisfied it also runs.
            shadowOf(Looper.getMainLooper()).idle();
            if (done) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** The intent of the next screen that the activity opens, or null when it opens none in time. */
    public static Intent nextScreen(Activity activity, long millis) throws InterruptedException {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it took. getNextStartedActivity
        // removes that intent from the queue, and null comes back on timeout.
        idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, millis);
        return next[0];
    }

    /** Clicks the button that shows the text, as a user does. */
    public static void click(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view whose text contains the string, ignoring case. If no view matches,
        // this throws IndexOutOfBoundsException.
        views.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
