/*
 * Robolectric tests of linking accounts on the first-run screen, InitActivity_. setUp starts the
 * stub server and calls AppDriver.facebookAccount(null, null); the Runnable it returns runs after
 * each test. linkFacebook sets the account's system properties and then calls link, which taps an
 * item and waits until ViewHelper's static waitDialog is null and the name row is visible. The
 * tests cover a refusal, Twitter with the stop button, an owner already registered, and accounts
 * held by two users.
 */
package com.talnotix.nissan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.talnotix.nissan.activity.InitActivity_;
import com.talnotix.nissan.api.APIHelper;
import com.talnotix.nissan.util.ViewHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ApiServer;

/** Linking and unlinking Facebook and Twitter on the first-run screen (register?check=1). */
@RunWith(RobolectricTestRunner.class)
public class InitLinkTest {
    /**
     * The Runnable from facebookAccount, run after each test to put back what that call changed.
     */
    private Runnable restoreProperties;
    private ApiServer server;
    private Activity init;

    @Before
    public void setUp() {
        server = AppDriver.server();
        restoreProperties = AppDriver.facebookAccount(null, null);
    }

    @After
    public void restoreProperties() {
        restoreProperties.run();
    }

    private void startInit() {
        init = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), InitActivity_.class));
    }

    private TextView text(int id) {
        return (TextView) init.findViewById(id);
    }

    /** Taps the item and waits until the loading it shows is gone and the name row is visible. */
    private void link(int item, int name, boolean twitter) throws Exception {
        init.findViewById(item).performClick();
        if (twitter) {
            AppDriver.approveTwitter();
        }
        // Both conditions are needed: the wait dialog must be gone and the name row must be shown,
        // before any assertion runs.
        AppDriver.waitFor("the account check", () -> AppDriver.getStatic(ViewHelper.class, "waitDialog") == null
                && text(name).getVisibility() == View.VISIBLE);
        AppDriver.run(200);
    }

    private void linkFacebook() throws Exception {
        // Set before the tap; the tests then expect "Fb Reader" in the name row.
        System.setProperty("facebook.user.id", "fb-100");
        System.setProperty("facebook.user.name", "Fb Reader");
        link(R.id.setFb, R.id.userNameFb, false);
    }

    @Test
    public void facebookShowsTheAccountInBlackAndARefusalLinksNothing() throws Exception {
        startInit();
        // With no account set, tapping Facebook links nothing. After 500 ms the name stays
        // invisible and logout stays hidden.
        init.findViewById(R.id.setFb).performClick();
        AppDriver.run(500);
        assertEquals(View.INVISIBLE, text(R.id.userNameFb).getVisibility());
        assertEquals(View.GONE, init.findViewById(R.id.btnLogout).getVisibility());

        linkFacebook();
        assertEquals("Fb Reader", text(R.id.userNameFb).getText().toString());
        assertEquals(Color.BLACK, text(R.id.userNameFb).getCurrentTextColor());
        assertEquals(View.VISIBLE, init.findViewById(R.id.btnLogout).getVisibility());
    }

    @Test
    public void twitterLoginShowsTheNameAndStopUnlinksBothKeepingTheArea() throws Exception {
        // The area is stored before the screen starts so that its label can be compared after the
        // stop.
        NissanApplication.getInstance().getSharedPreferences().edit().putString("user-area", "GB").commit();
        startInit();
        String area = text(R.id.textChooseArea).getText().toString();
        linkFacebook();
        link(R.id.setTw, R.id.userNameTw, true);
        assertEquals(server.twitterAccount().getString("screen_name"), text(R.id.userNameTw).getText().toString());
        assertEquals(Color.BLACK, text(R.id.userNameTw).getCurrentTextColor());

        // Stop unlinks both accounts and clears the stored Facebook id, but keeps the area label
        // and the stored "GB".
        init.findViewById(R.id.setStop).performClick();
        AppDriver.run(200);
        assertEquals(View.INVISIBLE, text(R.id.userNameFb).getVisibility());
        assertEquals(View.INVISIBLE, text(R.id.userNameTw).getVisibility());
        assertEquals(View.GONE, init.findViewById(R.id.btnLogout).getVisibility());
        assertEquals(area, text(R.id.textChooseArea).getText().toString());
        assertEquals("GB", NissanApplication.getInstance().getSharedPreferences().getString("user-area", null));
        assertNull(NissanApplication.getInstance().getSharedPreferences().getString("user-facebook-id", null));
    }

    @Test
    public void anExistingOwnerMakesNextGoStraightToTheMainScreenWithItsKey() throws Exception {
        // registerOwner returns the key of the owner registered with these Facebook values.
        String owner = AppDriver.registerOwner("facebook_id=fb-100&facebook_name=Fb%20Reader");
        startInit();
        linkFacebook();

        // The header's right button moves on. Because the linked account already has an owner,
        // MainActivity starts and that owner's key becomes the stored user key.
        init.findViewById(R.id.headerRightButton).performClick();
        Intent next = shadowOf(init).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(owner, APIHelper.getInstance().getUserKey());
        assertEquals(owner, NissanApplication.getInstance().getSharedPreferences().getString("user-key", null));
    }

    @Test
    public void accountsOfTwoUsersGiveTheAccountErrorAndUnlinkTheOneJustAdded() throws Exception {
        AppDriver.registerOwner("facebook_id=fb-100&facebook_name=Fb%20Reader");
        // The Twitter id of the stub server's account now belongs to a second owner, different
        // from the Facebook one.
        AppDriver.registerOwner("twitter_id=" + server.twitterAccount().getString("id_str") + "&twitter_name=other");
        startInit();
        linkFacebook();

        init.findViewById(R.id.setTw).performClick();
        AppDriver.approveTwitter();
        // ProgressDialog extends AlertDialog, so the loading dialog is excluded explicitly before
        // reading the error message.
        AppDriver.waitFor("the account error", () -> AppDriver.getStatic(ViewHelper.class, "waitDialog") == null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        AppDriver.run(200);
        assertEquals(init.getString(R.string.error_account),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Only the Twitter link just added is undone; the Facebook link stays visible.
        assertEquals(View.INVISIBLE, text(R.id.userNameTw).getVisibility());
        assertEquals(View.VISIBLE, text(R.id.userNameFb).getVisibility());
    }
}
