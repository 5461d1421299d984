/*
 * Checks that the splash screen opens the main screen only after the server data has loaded and
 * the permission request is answered. It also checks that a refused connection, an unreadable file
 * or a server that never replies keeps the main screen closed.
 */
package com.selnedor.launcher.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.LinearLayout;

import java.net.ServerSocket;

import com.selnedor.core.R;

import config.LauncherConfig;
import news.NewsList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestActivityTest {

    @Rule
    public final ExternalResource server = LauncherTestSupport.server();

    @Test
    public void loadsServerDataAndOpensMainScreenOncePermissionsAreAnswered() throws Exception {
        NewsList.items.clear();
        MainActivity main = StartApp.run();
        // The server's data fills the static config, and its news gives two rows on the main
        // screen.
        assertEquals(LauncherTestSupport.SERVER + "update_cache.zip", LauncherConfig.updateCache);
        assertEquals("1.0", LauncherConfig.launcherVersion);
        assertEquals("Сервер відкрито", NewsList.items.get(0).name);
        assertEquals(2, ((LinearLayout) main.findViewById(R.id.news_list)).getChildCount());
    }

    private void assertNoMainScreen(String parsUrl, int loadState) throws Exception {
        // Permissions are granted first, so only the load can hold the main screen back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        LauncherConfig.parsUrl = parsUrl;
        RequestActivity activity = Robolectric.buildActivity(RequestActivity.class).setup().get();
        assertNull(LauncherTestSupport.nextScreen(activity, 2500));
        assertEquals(loadState, activity.loadState);
        // The test expects the splash to finish after a failed load, but to stay open while
        // loadState is still -1.
        assertEquals(loadState != -1, activity.isFinishing());
    }

    @Test
    public void serverDownKeepsMainScreenClosed() throws Exception {
        assertNoMainScreen("http://127.0.0.1:1/data/Mobile/pars.json", 1);
    }

    @Test
    public void badJsonKeepsMainScreenClosed() throws Exception {
        // A PNG served as pars.json gives data that is not JSON.
        assertNoMainScreen(LauncherTestSupport.SERVER + "news1.png", 2);
    }

    @Test
    public void slowServerKeepsMainScreenClosedUntilLoaded() throws Exception {
        // A socket on a free port listens but never accepts, so the request gets no answer.
        // Closing it afterwards frees the port.
        try (ServerSocket silent = new ServerSocket(0)) {
            assertNoMainScreen("http://127.0.0.1:" + silent.getLocalPort() + "/pars.json", -1);
        }
    }
}
