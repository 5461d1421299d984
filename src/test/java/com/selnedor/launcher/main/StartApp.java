/*
 * Drives the launcher from the splash screen to the main screen against the file server. On the
 * way it prints each screen's texts and whether its images are shown. run does the steps and is
 * shared with RequestActivityTest; start lets JUnit run it on its own.
 */
package com.selnedor.launcher.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnedor.core.R;

import config.LauncherConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start (README): runs the launcher under Robolectric from RequestActivity against the
 * launcher server's stand-in, answers the permission request as a user would, and prints
 * what each screen shows on the way from the splash to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Rule
    public final ExternalResource server = LauncherTestSupport.server();

    @Test
    public void start() throws Exception {
        run();
    }

    /** Goes from the splash to the main screen; returns the main screen with its news images loaded. */
    public static MainActivity run() throws Exception {
        // Set every time, since another test may have left parsUrl pointing elsewhere.
        LauncherConfig.parsUrl = LauncherTestSupport.SERVER + "pars.json";
        RequestActivity splash = Robolectric.buildActivity(RequestActivity.class).setup().get();
        print(splash);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        System.out.println("permissions asked and granted: " + String.join(", ", request.requestedPermissions));
        // Removes the permission dialog's intent from the queue, so the next intent read is the
        // one the splash starts itself.
        shadowOf(splash).getNextStartedActivity(); // the system's permission dialog
        splash.onRequestPermissionsResult( // all PERMISSION_GRANTED (0)
                request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);

        Intent next = LauncherTestSupport.nextScreen(splash, 5000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Passes the splash's intent so the main screen gets the extras it was started with.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ImageView image = main.findViewById(R.id.news_image);
        // The result is ignored, so after 5 s the print below may still report an empty image.
        LauncherTestSupport.idleUntil(() -> image.getDrawable() != null, 5000);
        print(main);
        return main;
    }

    public static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Buttons and edit fields are TextViews too, so their text is printed.
        if (view instanceof TextView) {
            System.out.println("  text: " + ((TextView) view).getText());
        } else if (view instanceof ImageView) {
            System.out.println("  image: " + (((ImageView) view).getDrawable() != null ? "shown" : "empty"));
        }
        // Walks children depth-first. For a view that is not a group, the condition fails at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
