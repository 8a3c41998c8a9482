/*
 * Drives the add-feed menu against the stub server with a stored JP user and checks both the
 * screens and the subscriptions the server ends up holding. The first test goes from the Worldwide
 * row to the global feeds, and from the Europe group through France to its feeds, where one is
 * ticked and confirmed. The second subscribes from a feed's detail screen and checks its row on
 * coming back; the third scrolls a short list to check that reused rows show their own feed's
 * state.
 */
package com.talnotix.nissan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talnotix.nissan.activity.InitFeedCountrySelectActivity_;
import com.talnotix.nissan.activity.InitFeedListActivity_;
import com.talnotix.nissan.model.FeedInfo;
import com.talnotix.nissan.util.FeedManager;
import com.talnotix.nissan.view.FeedSelectView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.ApiServer;

/** Add feeds, by Worldwide or by group and country. */
@RunWith(RobolectricTestRunner.class)
public class AddFeedTest {
    ApiServer server;

    @Before
    public void setUp() {
        server = AppDriver.server();
    }

    @Test
    public void worldwideListsGlobalFeedsAndACountrysFeedsCanBeSubscribed() {
        String user = AppDriver.storedUser("JP", "web-jp-wire");
        Activity main = AppDriver.menu(AppDriver.home(), R.id.btnMenuAdd);
        ViewGroup areas = main.findViewById(R.id.feedAddOthersListContent);

        areas.getChildAt(0).performClick(); // the global row
        Activity global = AppDriver.next(main);
        assertTrue(global instanceof InitFeedListActivity_);
        // Compared as sets, so the list's order does not matter.
        assertEquals(new TreeSet<>(Arrays.asList("web-global-tech", "fb-global-owners", "yt-global-channel",
                "tw-global-news", "topic-global-concept")), feedIds(global.findViewById(R.id.listView)));

        row(areas, "Europe").performClick();
        Activity countries = AppDriver.next(main);
        assertTrue(countries instanceof InitFeedCountrySelectActivity_);
        ListView countryList = countries.findViewById(R.id.listView);
        // France's index comes from AreaHelper's own order for Europe, so the test follows that
        // list instead of a fixed position.
        int france = Arrays.asList(com.talnotix.nissan.util.AreaHelper.areasByGroupCode("Europe")).stream()
                .map(a -> a.code).toList().indexOf("FR");
        countryList.performItemClick(null, france, 0);
        Activity feeds = AppDriver.next(countries);
        ListView feedList = feeds.findViewById(R.id.listView);
        assertEquals(new TreeSet<>(Arrays.asList("web-eu-drive", "tw-fr-info")), feedIds(feedList));

        FeedSelectView tw = null;
        // Rows are built straight from the adapter instead of read from the screen, so the Twitter
        // feed is found even when off screen.
        for (int i = 0; i < feedList.getAdapter().getCount(); i++) {
            FeedSelectView v = (FeedSelectView) feedList.getAdapter().getView(i, null, feedList);
            if (v.getFeedInfo().id.equals("tw-fr-info")) {
                tw = v;
            }
        }
        tw.checkboxFeed.performClick();
        // The header's right button is the confirm step; its alert is accepted before waiting for
        // the screen to finish.
        feeds.findViewById(R.id.headerRightButton).performClick();
        ((AlertDialog) AppDriver.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor("the main screen", feeds::isFinishing);
        // The existing web-jp-wire subscription stays and tw-fr-info is added.
        assertEquals(new HashSet<>(Arrays.asList("web-jp-wire", "tw-fr-info")), server.subscriptions(user));
    }

    @Test
    public void aFeedSubscribedFromItsDetailScreenShowsTickedAndFixedOnComingBack() {
        String user = AppDriver.storedUser("JP", "web-jp-wire");
        Activity main = AppDriver.menu(AppDriver.home(), R.id.btnMenuAdd);
        ((ViewGroup) main.findViewById(R.id.feedAddOthersListContent)).getChildAt(0).performClick();
        Activity global = AppDriver.next(main);
        ListView list = global.findViewById(R.id.listView);
        // Gives the list time to lay out so getChildAt(0) is a row.
        AppDriver.run(100);
        FeedSelectView row = (FeedSelectView) list.getChildAt(0);
        String id = row.getFeedInfo().id;
        // The row's select area opens the feed's detail screen instead of ticking the box.
        row.findViewById(R.id.feedSelectArea).performClick();

        Activity detail = AppDriver.next(global);
        detail.findViewById(R.id.btnFeedStopBottom).performClick();
        ((AlertDialog) AppDriver.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits on the app's own FeedManager before checking the server, so both are read after
        // the request completes.
        AppDriver.waitFor("the subscription", () -> FeedManager.getInstance().isSubscribed(id));
        assertTrue(server.subscriptions(user).contains(id));
        AppDriver.comeBack(global);
        FeedSelectView shown = (FeedSelectView) list.getChildAt(0);
        assertTrue(shown.checkboxFeed.isChecked());
        // A feed already subscribed shows ticked but can no longer be changed from the list.
        assertFalse(shown.checkboxFeed.isEnabled());
    }

    @Test
    @Config(qualifiers = "h240dp")
    public void aReusedRowLocksOnlySubscribedFeedsAndShowsTheCountBadgeOnlyOnTopics() {
        AppDriver.storedUser("JP", "web-global-tech", "fb-global-owners");
        Activity main = AppDriver.menu(AppDriver.home(), R.id.btnMenuAdd);
        ((ViewGroup) main.findViewById(R.id.feedAddOthersListContent)).getChildAt(0).performClick();
        ListView list = AppDriver.next(main).findViewById(R.id.listView);
        AppDriver.run(100);
        AppDriver.flingToEnd(list);
        assertTrue(list.getFirstVisiblePosition() > 0);
        assertRowsShowTheirOwnFeed(list);
        // Scrolls back up in half-screen steps until the first row shows, then checks the rows at
        // the top too.
        while (list.getFirstVisiblePosition() > 0) {
            list.smoothScrollBy(-list.getHeight() / 2, 50);
            AppDriver.run(200);
        }
        assertRowsShowTheirOwnFeed(list);
    }

    private static void assertRowsShowTheirOwnFeed(ListView list) {
        Set<String> subscribed = Set.of("web-global-tech", "fb-global-owners");
        for (int i = 0; i < list.getChildCount(); i++) {
            FeedSelectView row = (FeedSelectView) list.getChildAt(i);
            String id = row.getFeedInfo().id;
            boolean topic = row.getFeedInfo().type == FeedInfo.FeedType.TYPE_TOPIC;
            // The feed id is the message, so a failure names the row; only the two subscribed
            // feeds may show a disabled box.
            assertEquals(id, !subscribed.contains(id), row.checkboxFeed.isEnabled());
            // Topics show the blue count badge and every other type the gray one.
            assertEquals(id, topic ? View.VISIBLE : View.GONE,
                    row.findViewById(R.id.btnFeedListBadgeBlue).getVisibility());
            assertEquals(id, topic ? View.GONE : View.VISIBLE,
                    row.findViewById(R.id.btnFeedListBadgeGray).getVisibility());
        }
    }

    /**
     * Finds an area row by the name in its text view; rows without that view are skipped.
     */
    static View row(ViewGroup areas, String name) {
        for (int i = 0; i < areas.getChildCount(); i++) {
            TextView text = areas.getChildAt(i).findViewById(R.id.text);
            if (text != null && text.getText().toString().equals(name)) {
                return areas.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * A sorted set of every feed id the adapter holds, shown on screen or not.
     */
    static Set<String> feedIds(ListView list) {
        Set<String> ids = new TreeSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((FeedInfo) list.getAdapter().getItem(i)).id);
        }
        return ids;
    }
}
