/*
 * Robolectric tests of launch and of the version check. Each test starts the stub server.
 * setCurrentVersion makes the server report a newer version, and stopping the server gives the
 * network error, whose OK button retries after server() brings it back. The hourly test moves the
 * stored CHECK_CONNECTION_LAST_TIME back and brings a screen back through its lifecycle, to show
 * where the check fires again.
 */
package com.talnotix.nissan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.talnotix.nissan.activity.InitAreaSelectActivity_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.ApiServer;

/** Launch, the version check, the network-error retry, the hourly re-check. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private ApiServer server;

    @Before
    public void setUp() {
        server = AppDriver.server();
    }

    @Test
    public void launchGreetsTheServerAndOpensTheMainScreen() {
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextStarted(launch).getComponent().getClassName());
        // A plain launch goes straight to the main screen with no dialog.
        assertNull(AppDriver.dialog());
    }

    @Test
    public void newerVersionShowsTheUpdateDialogAndCloseGoesOn() {
        server.setCurrentVersion("1.3");
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        AppDriver.waitFor("update dialog", () -> AppDriver.dialog() != null);
        assertEquals("Version 1.3 is available. Please update the app.", message());
        // Nothing starts while the update dialog is showing; only its negative button goes on.
        assertNull(shadowOf(launch).getNextStartedActivity());

        button(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(launch).getComponent().getClassName());
    }

    @Test
    public void serverDownShowsTheNetworkErrorAndOkRetries() {
        server.stop();
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        AppDriver.waitFor("network error", () -> AppDriver.dialog() != null);
        assertEquals(launch.getString(R.string.error_network), message());

        // The server is back before OK is tapped, so the retry succeeds.
        AppDriver.server();
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(launch).getComponent().getClassName());
    }

    @Test
    public void aScreenComingBackChecksTheVersionOncePerHour() {
        AppDriver.storedUser("JP");
        server.setCurrentVersion("2.0");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AppDriver.run(500);
        comeBack(main);
        assertEquals("never checked", "Version 2.0 is available. Please update the app.", message());
        button(DialogInterface.BUTTON_NEGATIVE).performClick();
        SharedPreferences sp = NissanApplication.getInstance().getSharedPreferences();
        // The time written when the dialog's check ran; the later steps move it back from this
        // value.
        long checked = sp.getLong("CHECK_CONNECTION_LAST_TIME", 0);

        // At 59 minutes no check happens and at 61 minutes it does, so the threshold lies between
        // them.
        sp.edit().putLong("CHECK_CONNECTION_LAST_TIME", checked - 59 * 60000L).commit();
        comeBack(main);
        assertNull("checked 59 minutes ago", AppDriver.dialog());
        sp.edit().putLong("CHECK_CONNECTION_LAST_TIME", checked - 61 * 60000L).commit();
        comeBack(main);
        assertEquals("checked 61 minutes ago", "Version 2.0 is available. Please update the app.", message());

        button(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The check just made set the time to now, so this screen's first return shows no dialog.
        ActivityController<?> plain = Robolectric.buildActivity(InitAreaSelectActivity_.class).setup();
        comeBack(plain);
        assertNull("an ActivityBase screen checked 0 minutes ago", AppDriver.dialog());
        sp.edit().putLong("CHECK_CONNECTION_LAST_TIME", checked - 61 * 60000L).commit();
        comeBack(plain);
        assertEquals("an ActivityBase screen", "Version 2.0 is available. Please update the app.", message());
    }

    /** The user coming back to the screen from another. */
    private static void comeBack(ActivityController<?> screen) {
        // Pause, stop, restart, start and resume, the order in which a screen returns from
        // another.
        screen.pause().stop().restart().start().resume();
        AppDriver.run(1000);
    }

    private static Intent nextStarted(Activity from) {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent, since getNextStartedActivity
        // consumes what it returns.
        AppDriver.waitFor("next activity", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    private static String message() {
        return ((TextView) AppDriver.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static android.widget.Button button(int which) {
        return ((AlertDialog) AppDriver.dialog()).getButton(which);
    }
}
