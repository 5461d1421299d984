/*
 * Opens MainActivity with the file server running and checks the news rows, the settings button,
 * and which update, if any, it starts. setUp sets launcherVersion to 1.0, the versionName these
 * tests take as installed, so only tests that change a version see an update.
 */
package com.selnedor.launcher.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnedor.core.R;

import config.InstallState;
import config.LauncherConfig;
import model.NewsItem;
import news.NewsList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final ExternalResource server = LauncherTestSupport.server();

    @Before
    public void setUp() {
        NewsList.items.clear();
        LauncherConfig.launcherVersion = "1.0";
        LauncherConfig.cacheVersion = "1";
    }

    private MainActivity openMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String nextScreen(MainActivity activity) {
        // Throws a NullPointerException when no screen was started, which fails the test.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void showsNewsNamesAndImagesAndOpensNothingWhenCurrent() throws Exception {
        NewsItem item = new NewsItem();
        item.name = "news1";
        item.image = LauncherTestSupport.SERVER + "news1.png";
        NewsList.items.add(item);
        MainActivity activity = openMain();
        LinearLayout list = activity.findViewById(R.id.news_list);
        assertEquals("news1", ((TextView) list.getChildAt(0).findViewById(R.id.news_name)).getText().toString());
        ImageView image = list.getChildAt(0).findViewById(R.id.news_image);
        // The image arrives from a background thread through the main looper, so the test idles
        // until it is set.
        assertTrue(LauncherTestSupport.idleUntil(() -> image.getDrawable() != null, 5000));
        // With matching versions and no saved cache version, no screen starts.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void settingsButtonOpensSettings() {
        MainActivity activity = openMain();
        LauncherTestSupport.click(activity, "Налаштування");
        assertEquals(SettingsActivity.class.getName(), nextScreen(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherLauncherVersionOpensLauncherUpdate() {
        LauncherConfig.launcherVersion = "0.9";
        assertEquals(DownloadActivity.class.getName(), nextScreen(openMain()));
        assertEquals(1, InstallState.state);
    }

    @Test
    public void otherCacheVersionIsSavedAndOpensGameFilesUpdate() {
        // The first opening saves cacheversion 1. Raising the config to 2 then makes the second
        // opening start the game files update and save 2.
        openMain();
        LauncherConfig.cacheVersion = "2";
        MainActivity activity = openMain();
        assertEquals(DownloadActivity.class.getName(), nextScreen(activity));
        assertEquals(2, InstallState.state);
        assertEquals("2", activity.getSharedPreferences("install", 0).getString("cacheversion", null));
    }
}
