/*
 * Robolectric tests open the feed-management screen from the home drawer, change the ticks on its
 * ListView rows and save, then check the subscriptions the ApiServer holds for the user and which
 * activity starts next. Each test stores a user with a country code and feed ids, then opens the
 * screen with AppDriver.menu. It works on the rows through row() and confirms through the
 * AlertDialog that AppDriver.dialog() returns. Only the feeds left unticked are removed, and a
 * save with nothing unticked shows an alert and changes nothing.
 */
package com.talnotix.nissan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.talnotix.nissan.fragment.NewsFeedActivity_;
import com.talnotix.nissan.view.FeedSelectView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ApiServer;

/** Manage feeds, reached from the drawer menu. */
@RunWith(RobolectricTestRunner.class)
public class ManageFeedTest {
    /**
     * Set again before every test in setUp, so each test reads subscriptions from the server
     * AppDriver hands it at that point.
     */
    ApiServer server;

    @Before
    public void setUp() {
        server = AppDriver.server();
    }

    @Test
    public void uncheckingTwoAndSavingRemovesThemAndOpensTheNewsFeed() {
        // Three subscriptions give three rows, so positions 0 to 2 all exist when row() is called.
        String user = AppDriver.storedUser("JP", "web-jp-wire", "yt-jp-channel", "fb-jp-fans");
        Activity manage = AppDriver.menu(AppDriver.home(), R.id.btnMenuEdit);
        ListView list = manage.findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());

        // Row 1's id is read before anything is clicked, because it is the one row left ticked and
        // so the only subscription the server must still hold.
        String kept = row(list, 1).getFeedInfo().id;
        row(list, 0).checkboxFeed.performClick();
        row(list, 2).checkboxFeed.performClick();
        TextView save = manage.findViewById(R.id.btnFeedDeleteText);
        // The label gets the number of unticked rows in parentheses; here two boxes are unticked,
        // so it ends in "(2)".
        assertEquals(manage.getString(R.string.feed_manage_save) + "(2)", save.getText().toString());
        save.performClick();
        ((AlertDialog) AppDriver.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The removal completes asynchronously, so waiting until the screen is finishing puts the
        // server check after the save.
        AppDriver.waitFor("the news feed", manage::isFinishing);

        // Compared as sets, so order does not matter, but both unticked ids must be gone and
        // nothing else removed.
        assertEquals(new HashSet<>(Arrays.asList(kept)), server.subscriptions(user));
        Intent next = shadowOf(manage).getNextStartedActivity();
        // The next screen is recognised by its "fragment" extra, which names NewsFeedActivity_,
        // not by the intent's component.
        assertEquals(NewsFeedActivity_.class.getName(), next.getStringExtra("fragment"));
    }

    @Test
    public void savingWithNothingUncheckedShowsTheAlert() {
        String user = AppDriver.storedUser("JP", "web-jp-wire", "yt-jp-channel");
        Activity manage = AppDriver.menu(AppDriver.home(), R.id.btnMenuEdit);
        ListView list = manage.findViewById(R.id.listView);
        // Unchecked, then checked again: nothing is picked.
        row(list, 0).checkboxFeed.performClick();
        row(list, 0).checkboxFeed.performClick();
        TextView save = manage.findViewById(R.id.btnFeedDeleteText);
        // With no row unticked, the label is the bare save string with no count.
        assertEquals(manage.getString(R.string.feed_manage_save), save.getText().toString());
        save.performClick();

        assertEquals(manage.getString(R.string.dialog_no_feed_selected),
                shadowOf((AlertDialog) AppDriver.dialog()).getMessage().toString());
        // Running the loop for 500 ms lets any request reach the server before the check that both
        // subscriptions remain.
        AppDriver.run(500);
        assertEquals(new HashSet<>(Arrays.asList("web-jp-wire", "yt-jp-channel")), server.subscriptions(user));
        // No activity was started, so the user stays on the manage screen after the alert.
        assertEquals(null, shadowOf(manage).getNextStartedActivity());
    }

    @Test
    public void aTapOnARowsBodyUnticksItAndSavingRemovesExactlyTheUntickedOnes() {
        String user = AppDriver.storedUser("JP", "web-jp-wire", "yt-jp-channel", "fb-jp-fans");
        Activity manage = AppDriver.menu(AppDriver.home(), R.id.btnMenuEdit);
        ListView list = manage.findViewById(R.id.listView);
        // The view is kept from before the tap so that its feed id can be read at the end,
        // whichever feed sits in row 1.
        FeedSelectView tapped = row(list, 1);
        // A finger on the middle of the row, away from its box.
        long t = SystemClock.uptimeMillis();
        // y adds the row's top because the events go to the list, whose coordinates include the
        // row's offset; x is the row's horizontal middle, away from the box.
        float x = tapped.getWidth() / 2f, y = tapped.getTop() + tapped.getHeight() / 2f;
        // A down and an up 50 ms apart at one point form a tap that the list handles as an item
        // click, not a click on the checkbox.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.run(500);
        assertFalse(row(list, 1).checkboxFeed.isChecked());

        Set<String> kept = new HashSet<>(Arrays.asList("web-jp-wire", "yt-jp-channel", "fb-jp-fans"));
        kept.remove(tapped.getFeedInfo().id);
        // The label is not checked here; one unticked row is enough for the confirmation dialog to
        // appear.
        manage.findViewById(R.id.btnFeedDeleteText).performClick();
        ((AlertDialog) AppDriver.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor("the news feed", manage::isFinishing);
        // kept starts from all three ids minus the tapped row's, so exactly one removal is
        // expected.
        assertEquals(kept, server.subscriptions(user));
    }

    /**
     * getChildAt counts from the first visible child, so the position matches the adapter's only
     * while the list is at its top; the cast fails if that child is not a FeedSelectView.
     */
    static FeedSelectView row(ListView list, int position) {
        return (FeedSelectView) list.getChildAt(position);
    }
}
