/*
 * Robolectric tests for the settings screen cover two things: picking an area in two steps, group
 * then country, and logging out. The area path starts SettingAreaSelectActivity_ and then
 * SettingCountrySelectActivity_, hands the country screen's result back to the group screen by
 * hand, and checks the stored code and the name shown after the settings resume. The logout test
 * fills the preferences first and then checks which keys are cleared and which are kept.
 */
package com.talnotix.nissan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talnotix.nissan.activity.InitActivity_;
import com.talnotix.nissan.activity.SettingAreaSelectActivity_;
import com.talnotix.nissan.activity.SettingCountrySelectActivity_;
import com.talnotix.nissan.util.AreaHelper;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings' area choice and logging out. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    SharedPreferences prefs;

    @Before
    public void setUp() {
        // Called for its setup work; the server itself is not used here.
        AppDriver.server();
        prefs = NissanApplication.getInstance().getSharedPreferences();
    }

    @Test
    public void changingTheAreaByGroupThenCountryIsStoredAndShown() {
        AppDriver.storedUser("JP");
        Activity main = AppDriver.menu(AppDriver.home(), R.id.btnMenuSetting);
        TextView area = main.findViewById(R.id.textChooseArea);
        assertEquals("Japan", area.getText().toString());
        // With no linked account the logout button is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.btnLogout).getVisibility());

        main.findViewById(R.id.setArea).performClick();
        Activity groups = AppDriver.next(main);
        assertTrue(groups instanceof SettingAreaSelectActivity_);
        ((ListView) groups.findViewById(R.id.listView)).performItemClick(null, 2, 0); // Europe
        Activity countries = AppDriver.next(groups);
        assertTrue(countries instanceof SettingCountrySelectActivity_);
        // France's position is taken from the order areasByGroupCode gives, so the click follows
        // that list and not a fixed number.
        int france = Arrays.stream(AreaHelper.areasByGroupCode("Europe")).map(a -> a.code).toList().indexOf("FR");
        ((ListView) countries.findViewById(R.id.listView)).performItemClick(null, france, 0);
        assertTrue(countries.isFinishing());
        // Robolectric does not pass a result back by itself, so the group screen is given the
        // intent it started together with the country screen's result code and data.
        shadowOf(groups).receiveResult(shadowOf(groups).getNextStartedActivityForResult().intent,
                shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        assertTrue(groups.isFinishing());
        // The area is stored as soon as the group screen finishes, before the settings screen
        // comes back.
        assertEquals("FR", prefs.getString("user-area", null));

        // The settings screen comes back to the front.
        Instrumentation instrumentation = new Instrumentation();
        // The shown name changes only after a pause and resume plus 200 ms of loop time, so a
        // stored code is not enough for the text to change.
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnResume(main);
        AppDriver.run(200);
        assertEquals("France", area.getText().toString());
    }

    @Test
    public void loggingOutClearsTheUserKeepsTheAreaAndOpensFirstRun() {
        AppDriver.storedUser("FR");
        // commit writes synchronously, so these values are present before the settings screen
        // reads them.
        prefs.edit().putString("user-twitter-id", "42").putString("user-twitter-name", "Reader")
                .putString("user-twitter-token", "t").putString("user-hottopic-area", "US").putString("twitter-access-token", "t").commit();
        Activity main = AppDriver.menu(AppDriver.home(), R.id.btnMenuSetting);
        // The Twitter name comes from the stored user-twitter-name.
        assertEquals("Reader", ((TextView) main.findViewById(R.id.userNameTw)).getText().toString());

        main.findViewById(R.id.btnLogout).performClick();
        ((AlertDialog) AppDriver.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.run(200);

        // Logging out starts InitActivity_ and finishes the settings' activity.
        assertEquals(InitActivity_.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The user key and all Twitter values are removed, while user-area and user-hottopic-area
        // survive.
        assertNull(prefs.getString("user-key", null));
        assertNull(prefs.getString("user-twitter-id", null));
        assertNull(prefs.getString("user-twitter-token", null));
        assertNull(prefs.getString("twitter-access-token", null));
        assertEquals("FR", prefs.getString("user-area", null));
        assertEquals("US", prefs.getString("user-hottopic-area", null));
        // The in-memory user loses its key as well, not just the preferences.
        assertNull(NissanApplication.getInstance().getAPIUser().userKey);
    }
}
