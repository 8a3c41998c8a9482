/*
 * Runs the app from launch the way a user would see it and reports where it ends up.
 * LaunchActivity is built and each activity the current one starts is followed, up to ten hops,
 * with 3 s of clock at every screen. The last screen's class, its header text and any dialog
 * message are printed, and the screen is drawn to a PNG.
 */
package com.talnotix.nissan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ApiServer;

/**
 * The start: runs the app as Android would, in Robolectric, against the stub API server. It
 * launches LaunchActivity, follows the activities the app starts, prints the screen that shows and
 * writes it to target/start-screen.png. Not one of the tests (surefire's default names skip it):
 * run it with mvn test -Dtest=AppStart. -Dstart.server=false runs it with no server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Only the exact value "false" skips the reset; with the property unset the server is
        // reset.
        if (!"false".equals(System.getProperty("start.server"))) {
            ApiServer.shared().reset();
        }
        Activity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The ten-hop limit ends the run even when activities keep starting each other.
        for (int step = 0; step < 10; step++) {
            AppDriver.run(3000);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                break;
            }
            System.out.println("[start] " + activity.getClass().getSimpleName() + " -> " + next.getComponent().getShortClassName());
            // Earlier activities are left created, not finished or destroyed.
            activity = AppDriver.start(next);
        }
        System.out.println("[start] screen: " + activity.getClass().getSimpleName()
                + ", title: " + text(activity.findViewById(R.id.headerText)));
        Dialog dialog = AppDriver.dialog();
        if (dialog != null) {
            System.out.println("[start] dialog: " + text(dialog.findViewById(android.R.id.message)));
        }
        File png = new File("target/start-screen.png");
        AppDriver.writeScreen(activity, png.getPath());
        System.out.println("[start] wrote " + png.getAbsolutePath());
    }

    /**
     * Returns "-" for null or a view that is not a TextView, so a screen without a header or
     * message still prints.
     */
    private static String text(Object view) {
        return view instanceof TextView ? ((TextView) view).getText().toString() : "-";
    }
}
