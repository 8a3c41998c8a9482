/*
 * Robolectric tests link Facebook and Twitter from the settings screen, which opens in
 * MainActivity through a fragment extra. They then check what the ApiServer stores for the user,
 * what goes into the shared preferences and which views show. setUp installs a Facebook account
 * through AppDriver.facebookAccount and keeps the Runnable it returns, and the @After method runs
 * it so later tests see the earlier properties. link() is the common step: tap, approve Twitter
 * when needed, then wait for the save to finish. The last test shows that linking an account
 * another user already owns switches the app over to that user.
 */
package com.talnotix.nissan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.talnotix.nissan.api.APIHelper;
import com.talnotix.nissan.util.FeedManager;
import com.talnotix.nissan.util.ViewHelper;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ApiServer;

/** Linking Facebook and Twitter in the settings (POST /api/user_info). */
@RunWith(RobolectricTestRunner.class)
public class SettingLinkTest {
    /**
     * Returned by AppDriver.facebookAccount in setUp and run after each test to restore the
     * properties it changed.
     */
    private Runnable restoreProperties;
    private ApiServer server;

    @Before
    public void setUp() {
        restoreProperties = AppDriver.facebookAccount("fb-400", "Setter");
        server = AppDriver.server();
    }

    @After
    public void restoreProperties() {
        restoreProperties.run();
    }

    private static Activity settings() {
        // The settings screen is a fragment, chosen through the "fragment" extra on MainActivity.
        return AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("fragment", "com.talnotix.nissan.fragment.SettingActivity_"));
    }

    /** Taps the item and waits until the save is done and the name shows. */
    private static TextView link(Activity main, int item, int name) throws Exception {
        main.findViewById(item).performClick();
        // Twitter needs an approval step; the Facebook account is already in place from setUp.
        if (item == R.id.setTw) {
            AppDriver.approveTwitter();
        }
        TextView shown = (TextView) main.findViewById(name);
        // Waiting for both the static waitDialog to be null and the name to be visible ties the
        // return to the end of the save, not just to the name appearing.
        AppDriver.waitFor("the linked account", () -> AppDriver.getStatic(ViewHelper.class, "waitDialog") == null
                && shown.getVisibility() == View.VISIBLE);
        return shown;
    }

    @Test
    public void linkingFacebookAndTwitterSavesThemOnTheServer() throws Exception {
        String userKey = AppDriver.storedUser("JP", "web-jp-wire");
        Activity main = settings();
        AppDriver.run(500);

        assertEquals("Setter", link(main, R.id.setFb, R.id.userNameFb).getText().toString());
        // The server stores the Facebook account id that setUp installed.
        assertEquals("fb-400", server.user(userKey).optString("facebook_id"));
        // The token saved in the preferences must match the active Facebook session's.
        assertEquals(com.facebook.Session.getActiveSession().getAccessToken(),
                NissanApplication.getInstance().getSharedPreferences().getString("user-facebook-token", null));
        String screenName = server.twitterAccount().getString("screen_name");
        assertEquals(screenName, link(main, R.id.setTw, R.id.userNameTw).getText().toString());
        assertEquals(server.twitterAccount().getString("id_str"), server.user(userKey).optString("twitter_id"));
        assertEquals(screenName, server.user(userKey).optString("twitter_name"));
        // The logout button shows once an account is linked; SettingTest finds it hidden with
        // none.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnLogout).getVisibility());
    }

    @Test
    public void leavingTheSettingsBeforeTheLinkIsSavedIsQuiet() {
        String userKey = AppDriver.storedUser("JP", "web-jp-wire");
        Activity main = settings();
        AppDriver.run(500);
        main.findViewById(R.id.setFb).performClick();
        // The main looper runs one task at a time until the user has a Facebook id, so the screen
        // is torn down after the link starts but possibly before the save completes.
        while (NissanApplication.getInstance().getAPIUser().facebookId == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        instrumentation.callActivityOnDestroy(main);
        // The save still reaches the server after the activity is destroyed; the extra 500 ms lets
        // late callbacks run, and the test passes if none of them throws.
        AppDriver.waitFor("the save", () -> "fb-400".equals(server.user(userKey).optString("facebook_id")));
        AppDriver.run(500);
    }

    @Test
    public void anAccountOfAnotherUserMakesTheAppAdoptThatUser() throws Exception {
        // Another user already owns this Facebook account and follows yt-jp-channel.
        String owner = AppDriver.registerOwner("facebook_id=fb-400&facebook_name=Setter");
        server.subscribe(owner, "yt-jp-channel");
        AppDriver.storedUser("JP", "web-jp-wire");
        Activity main = settings();
        AppDriver.run(500);
        // A news feed cache file is made on purpose; its removal shows the cache is cleared when
        // the user changes.
        File cached = new File(new File(main.getCacheDir(), "api_cache"), "newsfeed.cache.txt");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());

        link(main, R.id.setFb, R.id.userNameFb);
        AppDriver.run(200);
        // After linking, the owner's key is in both APIHelper and the preferences, and the owner's
        // subscriptions replace the stored user's.
        assertEquals(owner, APIHelper.getInstance().getUserKey());
        assertEquals(owner, NissanApplication.getInstance().getSharedPreferences().getString("user-key", null));
        assertFalse(cached.exists());
        assertTrue(FeedManager.getInstance().isSubscribed("yt-jp-channel"));
        assertFalse(FeedManager.getInstance().isSubscribed("web-jp-wire"));
    }
}
