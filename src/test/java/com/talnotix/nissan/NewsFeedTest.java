/*
 * Robolectric tests open the news feed through the home drawer and check three things: the rows
 * its FeedEntryListAdaptor shows, the activities its arrow menus, headers and links start, and the
 * reads and subscription changes the ApiServer records. openNewsFeed is the shared way in: it
 * stores a US user, waits for FeedManager's feed list and walks the drawer. It then leaves the
 * feed activity, its fragment's ListView and the unwrapped adaptor in fields that rows, arrowMenu
 * and started read afterwards. Two tests skip the screen and call the adaptor and FeedManager
 * directly, one for the sort order and one for the batching of read marks.
 */
package com.talnotix.nissan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talnotix.nissan.api.APIHelper;
import com.talnotix.nissan.fragment.NewsFeedActivity;
import com.talnotix.nissan.model.FeedEntry;
import com.talnotix.nissan.model.FeedInfo;
import com.talnotix.nissan.model.HotTopic;
import com.talnotix.nissan.util.FeedManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ApiServer;

/** The news feed, reached from the drawer menu, against the server's time line. */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedTest {
    /**
     * These fields are filled by openNewsFeed and stay null in tests that never call it, so rows()
     * and arrowMenu() work only after it.
     */
    ApiServer server;
    String user;
    Activity feed;
    ListView list;
    FeedEntryListAdaptor adaptor;

    @Before
    public void setUp() {
        server = AppDriver.server();
    }

    void openNewsFeed(String... subscriptions) {
        user = AppDriver.storedUser("US", subscriptions);
        Activity home = AppDriver.startMain();
        // Waiting until FeedManager holds feeds means the feed list is loaded before the news feed
        // opens; entries are matched to that list later, as the test that empties it shows.
        AppDriver.waitFor("the feed list", () -> FeedManager.getInstance().countFeeds() > 0);
        home.findViewById(R.id.headerMenuButton).performClick();
        // Settling the drawer after each click lets its open or close finish before the next view
        // is looked up.
        AppDriver.settleDrawer(home);
        home.findViewById(R.id.btnMenuNewsFeed).performClick();
        AppDriver.settleDrawer(home);
        feed = AppDriver.next(home);
        // The list belongs to the NewsFeedActivity fragment placed in R.id.mainContainer of the
        // activity that opened.
        list = ((NewsFeedActivity) ((FragmentActivity) feed).getSupportFragmentManager().findFragmentById(R.id.mainContainer)).listView;
        // The list's adapter wraps the adaptor to add headers and footers; unwrapping it gives
        // positions without the header offset, which rows() and getView rely on.
        adaptor = (FeedEntryListAdaptor) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // More than one item means entries have arrived beyond a single row; the extra 300 ms lets
        // the remaining updates land before any assertion.
        AppDriver.waitFor("the entries", () -> adaptor.getCount() > 1);
        AppDriver.run(300);
    }

    @Test
    public void newsFeedShowsTheTimeLinePagesAtTheEndAndSendsReads() {
        openNewsFeed("web-us-street", "tw-us-racing");
        // news first, the hot topics third, then the subscribed feeds' first page, newest first
        assertEquals(Arrays.asList("news@1", "news@2", "topic", "e3", "e12", "e16", "e25", "e29"), rows());

        // Reaching the end of the list asks for the next page, and e38 appears only in that page.
        AppDriver.flingToEnd(list);
        AppDriver.waitFor("the second page", () -> rows().contains("e38"));

        // the rows scrolled past are marked read on the server once the screen is left
        new Instrumentation().callActivityOnPause(feed);
        // containsAll, not equality, because other rows that were scrolled past are also sent.
        AppDriver.waitFor("the reads on the server", () -> server.reads(user).containsAll(Arrays.asList("news@1", "news@2", "e3", "e29")));
    }

    @Test
    public void arrowMenuAndHeaderOpenTheFeedNewsLinksOpenFeedAndPageArrowMenuUnsubscribes() {
        openNewsFeed("web-us-street", "tw-us-racing");
        // e12 belongs to tw-us-racing, which the user follows, so the first item offers to
        // unsubscribe and item 1 opens the feed.
        AlertDialog menu = arrowMenu("e12");
        assertEquals(feed.getString(R.string.action_sheet_unread_this_feed), menu.getListView().getAdapter().getItem(0));
        menu.getListView().performItemClick(null, 1, 1);
        assertEquals("tw-us-racing", ((FeedInfo) started("FeedDetailActivity_").getSerializableExtra("info")).id);
        // Returning to the feed before the next step keeps the started-activity queue for one
        // intent at a time.
        AppDriver.comeBack(feed);

        // A fresh row view is built for e3 and its header tapped, which opens e3's feed,
        // web-us-street.
        adaptor.getView(rows().indexOf("e3"), null, list).findViewById(R.id.layout_header).performClick();
        assertEquals("web-us-street", ((FeedInfo) started("FeedDetailActivity_").getSerializableExtra("info")).id);
        AppDriver.comeBack(feed);

        // news@1 links to a feed, then to a web page
        ViewGroup links = (ViewGroup) adaptor.getView(0, null, list).findViewById(R.id.listContent);
        links.getChildAt(0).performClick();
        assertEquals("web-global-tech", ((FeedInfo) started("FeedDetailActivity_").getSerializableExtra("info")).id);
        AppDriver.comeBack(feed);
        links.getChildAt(1).performClick();
        assertEquals("https://www.example.com/spring-show", ((FeedEntry) started("FeedEntryDetailActivity_").getSerializableExtra("entry")).url);
        AppDriver.comeBack(feed);

        // an entry whose feed the app no longer knows: its first item does nothing
        FeedInfo[] known = FeedManager.getInstance().getFeedList();
        // With an empty feed list, e12's feed cannot be found; the list is put back at 218 so the
        // e3 step can find its feed.
        FeedManager.getInstance().setFeedList(new FeedInfo[0]);
        arrowMenu("e12").getListView().performItemClick(null, 0, 0);
        AppDriver.run(300);
        // Nothing was sent, so the user is still subscribed to e12's feed.
        assertTrue(server.subscriptions(user).contains("tw-us-racing"));
        FeedManager.getInstance().setFeedList(known);

        arrowMenu("e3").getListView().performItemClick(null, 0, 0);
        AppDriver.waitFor("the unsubscription", () -> !server.subscriptions(user).contains("web-us-street"));
        // The reload shows up as a newly started activity once the unsubscription is done.
        AppDriver.waitFor("the reload", () -> shadowOf(feed).getNextStartedActivity() != null);
        // Both the local FeedManager state and the server changed, and only for e3's feed.
        assertFalse(FeedManager.getInstance().isSubscribed("web-us-street"));
        assertTrue(server.subscriptions(user).contains("tw-us-racing"));
    }

    @Test
    public void hotTopicRowOpensTheTopicWhoseArrowMenuSubscribesAnEntrysFeed() {
        // Only web-us-street is followed, so e1, whose feed is web-global-tech, offers to
        // subscribe.
        openNewsFeed("web-us-street");
        ViewGroup topics = (ViewGroup) adaptor.getView(rows().indexOf("topic"), null, list).findViewById(R.id.listContent);
        topics.getChildAt(0).performClick();
        Activity topic = AppDriver.next(feed);
        assertEquals("Electric", ((TextView) topic.findViewById(R.id.feedStopBottomText)).getText().toString());
        // The topic screen's ListView sits inside a PullToRefreshListView, and its adapter is
        // wrapped too, so both are unwrapped to reach the entries.
        ListView topicList = ((PullToRefreshListView) topic.findViewById(R.id.listViewWrapper)).getRefreshableView();
        FeedEntryListAdaptor entries = (FeedEntryListAdaptor) ((HeaderViewListAdapter) topicList.getAdapter()).getWrappedAdapter();
        AppDriver.waitFor("the topic's entries", () -> entries.getCount() > 0);
        AppDriver.run(300);
        assertEquals("e1", entries.getItem(0).id);

        entries.getView(0, null, topicList).findViewById(R.id.arrowButton).performClick();
        AlertDialog menu = (AlertDialog) AppDriver.dialog();
        assertEquals(topic.getString(R.string.action_sheet_read_this_feed), menu.getListView().getAdapter().getItem(0));
        menu.getListView().performItemClick(null, 0, 0);
        AppDriver.waitFor("the subscription", () -> server.subscriptions(user).contains("web-global-tech"));
        // Subscribing starts a reload of the topic screen, like the unsubscription does on the
        // feed.
        AppDriver.waitFor("the reload", () -> shadowOf(topic).getNextStartedActivity() != null);
    }

    @Test
    public void withoutSubscriptionsTheNewsShowsAboveTheBlankFooter() {
        // With no subscriptions, only the two news rows and the topic row remain, in this order.
        openNewsFeed();
        assertEquals(Arrays.asList("news@1", "topic", "news@2"), rows());
        HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
        View blank = null;
        // Footers come after the headers and the adaptor's items; the loop searches them for a
        // TextView showing the feed caption.
        for (int i = rows.getHeadersCount() + adaptor.getCount(); i < rows.getCount(); i++) {
            View footer = rows.getView(i, null, list);
            if (footer instanceof TextView && ((TextView) footer).getText().toString().equals(feed.getString(R.string.feed_caption))) {
                blank = footer;
            }
        }
        // If no footer matched, blank is still null and this line fails with a
        // NullPointerException.
        assertEquals(View.VISIBLE, blank.getVisibility());
        // The activity's own blank view stays hidden while the footer carries the message.
        assertEquals(View.GONE, feed.findViewById(R.id.feedBlankView).getVisibility());
    }

    @Test
    public void unreadNewsFirstThenNewestFirstWithTheTopicRowThird() {
        // The adaptor is built with no list to sort items without any screen.
        FeedEntryListAdaptor sorted = new FeedEntryListAdaptor(RuntimeEnvironment.getApplication(), 0, null);
        // Dates: unreadNews has 50 and readNews 300, yet unread news sorts first; the entries then
        // go newest first, new at 200 before old at 100, whatever their read flags.
        sorted.setItems(new FeedEntry[] {entry("old", "entry", 100, false), entry("readNews", "news", 300, true),
                entry("unreadNews", "news", 50, false), entry("new", "entry", 200, true)});
        sorted.topic = new HotTopic();
        sorted.sortItems();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < sorted.getCount(); i++) {
            // The topic row has no id, so its type stands for it.
            ids.add(sorted.getItem(i).id != null ? sorted.getItem(i).id : sorted.getItem(i).type);
        }
        assertEquals(Arrays.asList("unreadNews", "readNews", "topic", "new", "old"), ids);

        FeedEntryListAdaptor one = new FeedEntryListAdaptor(RuntimeEnvironment.getApplication(), 0, null);
        one.setItems(new FeedEntry[] {entry("only", "entry", 1, false)});
        one.topic = new HotTopic();
        one.sortItems();
        // With only one entry, the topic lands at index 1, right after it, since there is no third
        // place.
        assertEquals("topic", one.getItem(1).type);

        // entries of the same date are equal, either way round
        FeedEntryListAdaptor.EntrySorter sorter = sorted.new EntrySorter();
        for (String type : new String[] {"entry", "news"}) {
            FeedEntry a = entry("a", type, 100, false), b = entry("b", type, 100, false);
            // The type is the assertion message, so a failure says whether "entry" or "news" broke
            // the tie rule.
            assertEquals(type, 0, sorter.compare(a, b));
            assertEquals(type, 0, sorter.compare(b, a));
        }
    }

    @Test
    public void aSixthQueuedReadIsSentAtOnce() {
        user = AppDriver.storedUser("US");
        // No screen is opened here, so the user key is set on APIHelper directly and the reads are
        // filed under this user.
        APIHelper.getInstance().setUserKey(user);
        List<String> ids = Arrays.asList("e10", "e13", "e17", "e23", "e26", "e30");
        long start = System.currentTimeMillis();
        // Five queued reads followed by 500 ms of loop time must not yet reach the server.
        for (String id : ids.subList(0, 5)) {
            FeedManager.getInstance().doRead(entry(id, "entry", 1, false));
        }
        AppDriver.run(500);
        assertFalse(server.reads(user).contains("e10"));
        // The sixth read makes the whole queue go out at once, so all six ids arrive.
        FeedManager.getInstance().doRead(entry("e30", "entry", 1, false));
        AppDriver.waitFor("the reads", () -> server.reads(user).containsAll(ids));
        // currentTimeMillis is real time, so under 4500 ms since the start means the send did not
        // wait for the 5 s timer named in the message.
        assertTrue("sent before the 5 s timer", System.currentTimeMillis() - start < 4500);
    }

    static FeedEntry entry(String id, String type, int date, boolean read) {
        FeedEntry e = new FeedEntry();
        e.id = id;
        e.type = type;
        e.date = date;
        e.read = read;
        return e;
    }

    /**
     * indexOf gives -1 for an id that is not among the rows; a fresh row view is built for the
     * position and its arrow tapped, then the dialog is returned.
     */
    AlertDialog arrowMenu(String entryId) {
        adaptor.getView(rows().indexOf(entryId), null, list).findViewById(R.id.arrowButton).performClick();
        return (AlertDialog) AppDriver.dialog();
    }

    Intent started(String activity) {
        // Each call takes the next started intent off the queue, so two calls in a row read two
        // different launches.
        Intent intent = shadowOf(feed).getNextStartedActivity();
        assertEquals("com.talnotix.nissan.activity." + activity, intent.getComponent().getClassName());
        return intent;
    }

    List<String> rows() {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adaptor.getCount(); i++) {
            FeedEntry e = adaptor.getItem(i);
            // The topic row is reported as "topic" because it has no id of its own.
            ids.add("topic".equals(e.type) ? "topic" : e.id);
        }
        return ids;
    }
}
