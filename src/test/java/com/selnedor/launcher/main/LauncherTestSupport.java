package com.selnedor.launcher.main;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubs.LauncherServer;

/** Starts the launcher server's stand-in and runs the main looper while the app's threads work. */
public class LauncherTestSupport {

    public static final String SERVER = "http://127.0.0.1:" + LauncherServer.PORT + "/data/Mobile/";
    public static final File GAME_FILES = new File("/storage/emulated/0/Android/data/com.selnedor.core/files/");
    public static final File SETTINGS_INI = new File(GAME_FILES, "SAMP/settings.ini");

    public static HttpServer startServer() throws IOException {
        return LauncherServer.start(Paths.get("stubs/www"), LauncherServer.PORT);
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 20) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
