/*
 * Tests one feed's entry list in both forms. It is opened as an activity from a home panel and as
 * a MainActivity screen from the drawer menu. setUp gives every test a US user subscribed only to
 * web-us-street. Each test sets detail and, through showsEntries, adaptor; entries, list,
 * footerImage and confirmFooter read those fields. Entries are compared by id order, and
 * subscription changes are checked both on the server and in FeedManager.
 */
package com.talnotix.nissan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talnotix.nissan.api.APIHelper;
import com.talnotix.nissan.api.APIRequest;
import com.talnotix.nissan.util.FeedManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ApiServer;

/** One feed's entries, as an activity (from a home panel) and as a fragment (from the menu). */
@RunWith(RobolectricTestRunner.class)
public class FeedDetailTest {
    ApiServer server;
    String user;
    /**
     * The feed screen under test; each test assigns it before the helpers read it.
     */
    Activity detail;
    /**
     * Set by showsEntries; entries() reads it, so showsEntries must run first.
     */
    FeedEntryListAdaptor adaptor;

    @Before
    public void setUp() {
        server = AppDriver.server();
        user = AppDriver.storedUser("US", "web-us-street");
    }

    @Test
    public void feedActivityPagesAndItsFooterButtonTogglesTheSubscription() {
        Activity home = AppDriver.startMain();
        // the home feed panel for web-global-tech
        ((ViewGroup) ((ViewGroup) home.findViewById(R.id.panelContainer)).getChildAt(2)).getChildAt(0).performClick();
        detail = AppDriver.next(home);
        showsEntries(Arrays.asList("e1", "e14", "e27", "e40", "e41"));
        assertEquals("World Auto Tech", ((TextView) detail.findViewById(R.id.feedStopBottomText)).getText().toString());
        // After coming back, still five entries: returning must not load the first page again.
        AppDriver.comeBack(detail);
        assertEquals(5, entries().size());

        AppDriver.flingToEnd(list());
        // Scrolling to the end loads the next page, which is appended after the first five, making
        // seven.
        AppDriver.waitFor("the second page", () -> entries().size() == 7);
        assertEquals(Arrays.asList("e42", "e43"), entries().subList(5, 7));

        // The footer asks to read, OK subscribes, and the footer image follows only after the
        // server has changed; then the same steps in reverse.
        confirmFooter(R.string.dialog_confirm_read);
        AppDriver.waitFor("the subscription", () -> server.subscriptions(user).contains("web-global-tech"));
        AppDriver.waitFor("the footer to offer stopping", () -> footerImage() == R.drawable.btn_feed_stop);
        confirmFooter(R.string.dialog_confirm_unread);
        AppDriver.waitFor("the unsubscription", () -> !server.subscriptions(user).contains("web-global-tech"));
        AppDriver.waitFor("the footer to offer reading", () -> footerImage() == R.drawable.btn_feed_read);
    }

    @Test
    public void feedFragmentOpensFromTheMenuRefreshesAndItsFooterButtonUnsubscribes() {
        Activity home = AppDriver.home();
        // a cached answer that held no list is fetched again
        APIHelper.cache("feed-" + FeedManager.getInstance().getFeedById("web-us-street").getHashedId(), "{\"next\":\"\"}");
        home.findViewById(R.id.headerMenuButton).performClick();
        AppDriver.settleDrawer(home);
        ViewGroup menuFeeds = (ViewGroup) home.findViewById(R.id.drawersListContent);
        // With one subscription, the first drawer row is tagged with that feed's id.
        assertEquals("web-us-street", menuFeeds.getChildAt(0).getTag());
        menuFeeds.getChildAt(0).performClick();
        AppDriver.settleDrawer(home);
        detail = AppDriver.next(home);
        showsEntries(Arrays.asList("e3", "e16", "e29"));
        assertEquals("Motor Street USA", ((TextView) detail.findViewById(R.id.headerText)).getText().toString());
        // coming back from an entry page, and pulling to refresh, show the entries once
        AppDriver.comeBack(detail);
        assertEquals(Arrays.asList("e3", "e16", "e29"), entries());
        PullToRefreshListView wrapper = (PullToRefreshListView) detail.findViewById(R.id.listViewWrapper);
        // The same three entries after the pull show a refresh replaces the list rather than
        // appending to it.
        AppDriver.pull(wrapper);
        assertTrue(wrapper.isRefreshing());
        AppDriver.waitFor("the refresh", () -> !wrapper.isRefreshing());
        assertEquals(Arrays.asList("e3", "e16", "e29"), entries());

        confirmFooter(R.string.dialog_confirm_unread);
        AppDriver.waitFor("the unsubscription", () -> server.subscriptions(user).isEmpty());
        // The server changes first; FeedManager's own state is checked separately because it
        // follows later.
        AppDriver.waitFor("the app to follow", () -> !FeedManager.getInstance().isSubscribed("web-us-street"));
    }

    @Test
    public void aSubscriptionToggleReportsItsStartOnceAndThenItsFinish() {
        AppDriver.home();
        // CopyOnWriteArrayList lets the listener add from another thread while the test thread
        // reads.
        List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();
        FeedManager.getInstance().toggleRead(FeedManager.getInstance().getFeedById("web-global-tech"), true, new APIRequest.APIRequestListener() {
            @Override public void onStartRequest(APIRequest request) { calls.add("start"); }
            @Override public void onFinishRequest(APIRequest request) { calls.add("finish"); }
        });
        AppDriver.waitFor("the subscription", () -> server.subscriptions(user).contains("web-global-tech"));
        // 200 ms more after the server changed give the finish callback time to arrive; the exact
        // list shows start was reported once.
        AppDriver.run(200);
        assertEquals(Arrays.asList("start", "finish"), calls);
    }

    @Test
    public void aFeedScreenRecreatedByTheSystemShowsItsFeedAgain() {
        AppDriver.home();
        // as the drawer's feed entry starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("info", FeedManager.getInstance().getFeedById("web-us-street"));
        // The feed rides in the intent's info extra. State is saved, the first activity torn down,
        // and the second built from that bundle; the app's singletons are not reset in between.
        org.robolectric.android.controller.ActivityController<MainActivity> feed = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Bundle state = new Bundle();
        feed.saveInstanceState(state).pause().stop().destroy();
        detail = Robolectric.buildActivity(MainActivity.class, intent).setup(state).get();
        AppDriver.run(500);
        showsEntries(Arrays.asList("e3", "e16", "e29"));
    }

    void showsEntries(List<String> ids) {
        // The list adds header or footer views, so its adapter is a HeaderViewListAdapter wrapping
        // the FeedEntryListAdaptor; the cast fails otherwise.
        adaptor = (FeedEntryListAdaptor) ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
        AppDriver.waitFor("the entries", () -> adaptor.getCount() > 0);
        // Once entries appear, 300 ms more lets the page complete before the full list is
        // compared.
        AppDriver.run(300);
        assertEquals(ids, entries());
    }

    int footerImage() {
        // getCreatedFromResId names the drawable resource the footer button shows, which tells the
        // read state from the stop state.
        return shadowOf(((ImageButton) detail.findViewById(R.id.btnFeedStopBottom)).getDrawable()).getCreatedFromResId();
    }

    ListView list() {
        return ((PullToRefreshListView) detail.findViewById(R.id.listViewWrapper)).getRefreshableView();
    }

    List<String> entries() {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adaptor.getCount(); i++) {
            ids.add(adaptor.getItem(i).id);
        }
        return ids;
    }

    /** Taps the footer button: the confirmation asks the given question, and OK is pressed. */
    void confirmFooter(int question) {
        // dialog() must be the AlertDialog this click showed. After OK and 100 ms of clock it must
        // be gone.
        detail.findViewById(R.id.btnFeedStopBottom).performClick();
        AlertDialog confirm = (AlertDialog) AppDriver.dialog();
        assertEquals(detail.getString(question), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.run(100);
        assertFalse(confirm.isShowing());
    }
}
