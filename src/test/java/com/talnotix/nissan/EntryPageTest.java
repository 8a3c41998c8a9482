/*
 * Tests the entry detail page reached from the news feed. A user subscribed to web-jp-wire opens
 * the news feed from the menu, and the first row holding an entry of that feed is clicked. The
 * page's title and loaded URL must match the entry. Its back, forward, reload, share and
 * header-back buttons are then checked against the WebView's shadow.
 */
package com.talnotix.nissan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talnotix.nissan.activity.FeedEntryDetailActivity_;
import com.talnotix.nissan.model.FeedEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The entry page, opened from a row of the news feed. */
@RunWith(RobolectricTestRunner.class)
public class EntryPageTest {

    @Before
    public void setUp() {
        AppDriver.server();
    }

    @Test
    public void pageLoadsTheEntryAndItsBarActsOnIt() {
        // web-jp-wire is the one feed entryRow looks for, so the subscription and the lookup must
        // name the same id.
        AppDriver.storedUser("JP", "web-jp-wire");
        Activity main = AppDriver.menu(AppDriver.home(), R.id.btnMenuNewsFeed);
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.listViewWrapper)).getRefreshableView();
        AppDriver.waitFor("the news feed's entries", () -> entryRow(list.getAdapter()) >= 0);
        int row = entryRow(list.getAdapter());
        FeedEntry entry = (FeedEntry) list.getAdapter().getItem(row);
        // A new row view is built for that position and its content area clicked, so the row need
        // not be on screen.
        list.getAdapter().getView(row, null, list).findViewById(R.id.layout_content).performClick();

        Activity page = AppDriver.next(main);
        assertTrue(page instanceof FeedEntryDetailActivity_);
        assertEquals(entry.title, ((TextView) page.findViewById(R.id.headerText)).getText().toString());
        WebView web = page.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(entry.url, shadow.getLastLoadedUrl());

        // The page and a link followed on it, then back, forward and reload.
        shadow.pushEntryToHistory(entry.url);
        // Two history entries with the second current: back must land on the entry's URL and
        // forward return to the second.
        shadow.pushEntryToHistory("https://wire.example.jp/other");
        page.findViewById(R.id.btnBrowserBack).performClick();
        assertEquals(entry.url, web.getUrl());
        assertEquals(1, shadow.getGoBackInvocations());
        page.findViewById(R.id.btnBrowserNext).performClick();
        assertEquals("https://wire.example.jp/other", web.getUrl());
        assertEquals(1, shadow.getGoForwardInvocations());
        page.findViewById(R.id.btnBrowserRefresh).performClick();
        assertEquals(1, shadow.getReloadInvocations());

        page.findViewById(R.id.btnBrowserShare).performClick();
        assertEquals(page.getString(R.string.text_share),
                shadowOf((AlertDialog) AppDriver.dialog()).getTitle().toString());

        page.findViewById(R.id.headerBackButton).performClick();
        assertTrue(page.isFinishing());
    }

    /** The position of the first entry of a subscribed feed (not news, not the hot-topic row), or -1. */
    static int entryRow(ListAdapter adapter) {
        // A null adapter ends the loop and gives -1, so waiting can begin before the list has an
        // adapter. Rows that are not a FeedEntry, or belong to another feed, are skipped.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof FeedEntry && "web-jp-wire".equals(((FeedEntry) item).feedId)) {
                return i;
            }
        }
        return -1;
    }
}
