/*
 * Writes a known settings.ini into the game files folder before each test and opens
 * SettingsActivity. The tests check that its fields show the file and that each change, the reset
 * and the navigation buttons act on it, reading the file back with ini4j.
 */
package com.selnedor.launcher.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import config.InstallState;

import java.io.File;
import java.nio.file.Files;

import org.ini4j.Wini;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final File ini = LauncherTestSupport.SETTINGS_INI;
    private SettingsActivity activity;

    @Before
    public void setUp() throws Exception {
        LauncherTestSupport.deleteGameFiles();
        ini.getParentFile().mkdirs();
        // ChatMaxMessages 15 here shows as seekChat progress 3, and progress 1 writes 5 below,
        // which gives five lines per step in these cases.
        Files.writeString(ini.toPath(), "[client]\nname = Player\n[gui]\nChatMaxMessages = 15\nfpscounter = 1\nandroidKeyboard = 0\n");
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private String gui(String key) throws Exception {
        return new Wini(ini).get("gui", key);
    }

    private String nextScreen() {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void showsTheValuesOfSettingsIni() {
        assertEquals("Player", activity.editNick.getText().toString());
        assertEquals(3, activity.seekChat.getProgress());
        assertEquals(View.VISIBLE, activity.chat15.getVisibility());
        assertTrue(activity.switchFPS.isChecked());
        assertFalse(activity.switchKLav.isChecked());
    }

    @Test
    public void nicknameChatLinesAndSwitchesAreWritten() throws Exception {
        // Each change is written at once, with no save button, so the file can be read right
        // after.
        activity.editNick.setText("Selnedor");
        activity.seekChat.setProgress(1);
        activity.switchFPS.performClick();
        activity.switchKLav.performClick();
        assertEquals("Selnedor", new Wini(ini).get("client", "name"));
        // The nickname also goes to the preferences store under NICKNAME.
        assertEquals("Selnedor", activity.getSharedPreferences("preferences", 0).getString("NICKNAME", null));
        assertEquals("5", gui("ChatMaxMessages"));
        assertEquals("0", gui("fpscounter"));
        assertEquals("1", gui("androidKeyboard"));
    }

    @Test
    public void resetWritesDefaultsAndReopensSettings() throws Exception {
        // Reset writes fixed defaults and then restarts the settings screen so that it shows them.
        LauncherTestSupport.click(activity, "Скинути");
        assertEquals("", new Wini(ini).get("client", "name"));
        assertEquals("10", gui("ChatMaxMessages"));
        assertEquals("0", gui("fpscounter"));
        assertEquals("1", gui("androidKeyboard"));
        assertEquals(SettingsActivity.class.getName(), nextScreen());
    }

    @Test
    public void homeOpensMainScreen() {
        LauncherTestSupport.click(activity, "Головна");
        assertEquals(MainActivity.class.getName(), nextScreen());
    }

    @Test
    public void installOpensDownloadInStateZero() {
        // Starts from state 2 so the test proves the button sets 0 rather than leaving the old
        // value.
        InstallState.state = 2;
        LauncherTestSupport.click(activity, "Встановити гру");
        assertEquals(DownloadActivity.class.getName(), nextScreen());
        assertEquals(0, InstallState.state);
    }

    @Test
    public void changeWithoutSettingsIniShowsNotInstalled() {
        // The file is deleted after the screen opened, so the change finds no settings.ini and a
        // toast reports it.
        ini.delete();
        activity.switchFPS.performClick();
        assertEquals("Гра не встановлена!", ShadowToast.getTextOfLatestToast());
    }
}
