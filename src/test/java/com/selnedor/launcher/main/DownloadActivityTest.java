/*
 * Runs DownloadActivity in each install state against the file server from the rule. It checks
 * which screen opens next, which files are left on disk, and that downloaded archives are removed.
 * The static LauncherConfig and InstallState values survive between tests in one JVM, so each test
 * sets what it needs first.
 */
package com.selnedor.launcher.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.selnedor.core.R;

import config.InstallState;
import config.LauncherConfig;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

    @Rule
    public final ExternalResource server = LauncherTestSupport.server();

    private final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    private DownloadActivity activity;

    @Before
    public void setUp() throws Exception {
        // Every test starts without game files, so a check on settings.ini reflects only this
        // test's download.
        LauncherTestSupport.deleteGameFiles();
        LauncherConfig.cache = LauncherTestSupport.SERVER + "cache.zip";
        LauncherConfig.updateCache = LauncherTestSupport.SERVER + "update_cache.zip";
        LauncherConfig.updateLauncherUrl = LauncherTestSupport.SERVER + "launcher.apk";
    }

    /** Opens the download screen in the state and returns the screen it opens when done. */
    private Intent download(int state) throws Exception {
        InstallState.state = state;
        // setup() runs create, start and resume, so the download thread is already running when it
        // returns.
        activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        // Waits up to 10 s for the next screen, idling the main looper so that work posted by the
        // download thread can run.
        Intent next = LauncherTestSupport.nextScreen(activity, 10000);
        assertEquals("Встановлення...", ((TextView) activity.findViewById(R.id.selectcash4)).getText().toString());
        return next;
    }

    @Test
    public void installUnpacksGameFilesAndOpensMainScreen() throws Exception {
        assertEquals(MainActivity.class.getName(), download(0).getComponent().getClassName());
        // This line can only come from the unpacked settings.ini, so it shows the archive was
        // extracted into the game files folder.
        assertTrue(Files.readString(LauncherTestSupport.SETTINGS_INI.toPath()).contains("ChatMaxMessages = 15"));
        assertFalse(new File(downloads, "cache.zip").exists());
    }

    @Test
    public void gameFilesUpdateUnpacksCountsAndOpensMainScreen() throws Exception {
        // The counter is static and kept across tests, so the check is made against its value
        // before this update.
        int count = LauncherConfig.cacheUpdateCount;
        assertEquals(MainActivity.class.getName(), download(2).getComponent().getClassName());
        assertTrue(new File(LauncherTestSupport.GAME_FILES, "SAMP/update.txt").exists());
        assertFalse(new File(downloads, "updatecache.zip").exists());
        assertEquals(count + 1, LauncherConfig.cacheUpdateCount);
    }

    @Test
    public void launcherUpdateAsksToInstallTheApkThroughTheProvider() throws Exception {
        // Sets the external storage root this test relies on, so that the content URI of the
        // downloaded apk comes out as the fixed string asserted below.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        Intent install = download(1);
        assertEquals("android.intent.action.INSTALL_PACKAGE", install.getAction());
        assertEquals("content://com.selnedor.core.provider/external/Download/launcher.apk", install.getData().toString());
        assertTrue(new File(downloads, "launcher.apk").length() > 0);
        // Waits up to 5 s for the activity's install preference to read 0.
        assertTrue(LauncherTestSupport.idleUntil(() -> activity.getSharedPreferences("install", 0).getInt("install", -1) == 0, 5000));
    }

    @Test
    public void failedDownloadStillEndsOnMainScreen() throws Exception {
        // Port 1 on the loopback refuses the connection, so the download fails quickly instead of
        // hanging.
        LauncherConfig.cache = "http://127.0.0.1:1/cache.zip";
        assertEquals(MainActivity.class.getName(), download(0).getComponent().getClassName());
        assertFalse(LauncherTestSupport.SETTINGS_INI.exists());
    }

    @Test
    public void failedLauncherDownloadIsNotInstalled() throws Exception {
        LauncherConfig.updateLauncherUrl = "http://127.0.0.1:1/launcher.apk";
        InstallState.state = 1;
        // Built directly rather than through download, which would wait its full 10 s for a screen
        // that never opens.
        activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        assertTrue(LauncherTestSupport.idleUntil(() -> activity.getSharedPreferences("install", 0).getInt("install", -1) == 0, 5000));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
