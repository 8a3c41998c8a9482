/*
 * Robolectric test of liking a news-feed entry with the Facebook account "fb-200". The Runnable
 * returned by facebookAccount runs after the test. The test starts MainActivity on the news feed
 * for a JP user, takes the first entry row, and counts mainContainer's children to detect the like
 * popup. A first like needs the popup, a second tap unlikes without it, and a failing request
 * after server.reset leaves nothing liked.
 */
package com.talnotix.nissan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.facebook.Session;
import com.talnotix.nissan.model.FeedEntry;
import com.talnotix.nissan.util.FeedManager;
import com.talnotix.nissan.util.ViewHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ApiServer;

/** Liking an entry of the news feed. */
@RunWith(RobolectricTestRunner.class)
public class LikeTest {
    private Runnable restoreProperties;

    @Before
    public void setUp() {
        restoreProperties = AppDriver.facebookAccount("fb-200", "Liker");
    }

    @After
    public void restoreProperties() {
        restoreProperties.run();
    }

    /**
     * Idle means ViewHelper's static waitDialog field is null.
     */
    private static boolean idle() {
        return AppDriver.getStatic(ViewHelper.class, "waitDialog") == null;
    }

    @Test
    public void firstLikeShowsThePopupThenOpensFacebookAndTogglesTheLikeOnTheServer() {
        ApiServer server = AppDriver.server();
        String userKey = AppDriver.storedUser("JP", "web-jp-wire");
        Activity main = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("fragment", "com.talnotix.nissan.fragment.NewsFeedActivity_"));
        ViewGroup container = (ViewGroup) main.findViewById(R.id.mainContainer);
        View row = AppDriver.newsFeedEntryRow(main);
        ListView list = (ListView) row.getParent();
        // Maps the row back to its FeedEntry through the list position.
        FeedEntry entry = (FeedEntry) list.getItemAtPosition(list.getPositionForView(row));
        View like = row.findViewById(R.id.likeButton);
        // The baseline count; the popup shows as one extra child of mainContainer.
        int views = container.getChildCount();

        like.performClick();
        AppDriver.run(200);
        assertEquals("the like popup shows", views + 1, container.getChildCount());
        // Nothing is liked while the popup is showing.
        assertTrue(server.likes(userKey).isEmpty());
        // The popup is the child appended at index views.
        container.getChildAt(views).performClick();
        AppDriver.waitFor("the like on the server", () -> server.likes(userKey).contains(entry.id) && idle());
        assertEquals(views, container.getChildCount());
        // After the popup, the Facebook session holds publish_stream and the server user records
        // the Facebook id.
        assertTrue(Session.getActiveSession().getPermissions().contains("publish_stream"));
        assertEquals("fb-200", server.user(userKey).optString("facebook_id"));
        assertTrue(like.isSelected());

        like.performClick();
        AppDriver.waitFor("the unlike on the server", () -> !server.likes(userKey).contains(entry.id) && idle());
        // The second tap unlikes without showing the popup again.
        assertEquals("the popup shows once", views, container.getChildCount());
        assertFalse(like.isSelected());

        server.reset();  // the user is unknown now, so the request fails
        like.performClick();
        AppDriver.waitFor("the failed like", LikeTest::idle);
        AppDriver.run(200);
        // After the failure the button, entry.like and FeedManager's temporary like are all false.
        assertFalse(like.isSelected());
        assertFalse(entry.like);
        assertFalse(FeedManager.getInstance().isLikedTemporary(entry.id));
    }
}
