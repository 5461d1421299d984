package com.selnedor.launcher.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sun.net.httpserver.HttpServer;

import config.LauncherConfig;
import news.NewsList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class RequestActivityTest {

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = LauncherTestSupport.startServer();
        NewsList.items.clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private RequestActivity startSplash(String parsUrl) {
        LauncherConfig.parsUrl = parsUrl;
        return Robolectric.buildActivity(RequestActivity.class).setup().get();
    }

    @Test
    public void loadsServerDataAndOpensMainScreenOncePermissionsAreAnswered() throws Exception {
        RequestActivity activity = startSplash(LauncherTestSupport.SERVER + "pars.json");
        ShadowActivity splash = shadowOf(activity);

        ShadowActivity.PermissionsRequest request = splash.getLastRequestedPermission();
        assertEquals(1000, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        activity.onRequestPermissionsResult(1000, request.requestedPermissions, new int[]{
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", splash.getNextStartedActivity().getAction());
        Intent[] next = new Intent[1];
        assertTrue(LauncherTestSupport.idleUntil(() -> (next[0] = splash.getNextStartedActivity()) != null, 5000));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(LauncherTestSupport.SERVER + "cache.zip", LauncherConfig.cache);
        assertEquals(LauncherTestSupport.SERVER + "update_cache.zip", LauncherConfig.updateCache);
        assertEquals(LauncherTestSupport.SERVER + "launcher.apk", LauncherConfig.updateLauncherUrl);
        assertEquals("1.0", LauncherConfig.launcherVersion);
        assertEquals("1", LauncherConfig.cacheVersion);
        assertEquals(2, NewsList.items.size());
        assertEquals("Сервер відкрито", NewsList.items.get(0).name);
        assertEquals(LauncherTestSupport.SERVER + "news2.png", NewsList.items.get(1).image);
    }

    private void assertNoMainScreen(String parsUrl, int loadState) throws Exception {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        RequestActivity activity = startSplash(parsUrl);
        LauncherTestSupport.idleUntil(() -> false, 2500);
        assertEquals(loadState, activity.loadState);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void serverDownKeepsMainScreenClosed() throws Exception {
        assertNoMainScreen("http://127.0.0.1:1/data/Mobile/pars.json", 1);
    }

    @Test
    public void badJsonKeepsMainScreenClosed() throws Exception {
        assertNoMainScreen(LauncherTestSupport.SERVER + "news1.png", 2);
    }
}
