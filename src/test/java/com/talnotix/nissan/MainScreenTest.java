/*
 * Robolectric tests of the main screen. The drawer menu lists the user's subscriptions and opens
 * screens and feeds, each as a new activity. Back walks those screens back and ends at the
 * shutdown dialog. A stored user key the server does not know leads through the account error to
 * the first-run screen, keeping the area. fromMenu and back return the next activity started, and
 * shown reads the fragment in mainContainer. dialog picks the last dialog still showing.
 */
package com.talnotix.nissan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnotix.nissan.activity.InitActivity_;
import com.talnotix.nissan.fragment.AppInfoActivity;
import com.talnotix.nissan.fragment.FeedDetailFragment;
import com.talnotix.nissan.fragment.HomeActivity;
import com.talnotix.nissan.model.FeedEntry;
import com.talnotix.nissan.view.FeedSelectView;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ApiServer;

/** The main screen, its drawer menu, the back stack across restarts, the account error. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private ApiServer server;

    @Before
    public void setUp() {
        server = AppDriver.server();
    }

    @Test
    public void menuListsTheSubscriptionsAndOpensScreensFeedsAndBackWalksThemBack() {
        AppDriver.storedUser("JP", "web-jp-wire", "yt-jp-channel");
        Activity home = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ViewGroup feeds = (ViewGroup) home.findViewById(R.id.drawersListContent);
        // The rows are added after the subscriptions load, so the test waits for both.
        AppDriver.waitFor("subscriptions in the menu", () -> feeds.getChildCount() == 2);
        // A TreeSet makes the comparison ignore row order.
        Set<String> listed = new TreeSet<>();
        for (int i = 0; i < feeds.getChildCount(); i++) {
            listed.add(((FeedSelectView) feeds.getChildAt(i)).getFeedInfo().id);
        }
        assertEquals(new TreeSet<>(Set.of("web-jp-wire", "yt-jp-channel")), listed);

        Activity info = fromMenu(home, home.findViewById(R.id.btnMenuInfo));
        assertTrue(shown(info) instanceof AppInfoActivity);

        Activity feed = fromMenu(info, feedRow(info, "web-jp-wire"));
        FeedDetailFragment detail = (FeedDetailFragment) shown(feed);
        // The adapter can hold a null item (the check below allows one), so more than one item
        // means entries have loaded.
        AppDriver.waitFor("entries", () -> detail.listView.getAdapter().getCount() > 1);
        for (int i = 0; i < detail.listView.getAdapter().getCount(); i++) {
            Object entry = detail.listView.getAdapter().getItem(i);
            assertTrue(entry == null || ((FeedEntry) entry).feedId.equals("web-jp-wire"));
        }
        assertEquals("Tokyo Motor Wire", ((TextView) feed.findViewById(R.id.headerText)).getText().toString());

        // Each back press starts the previous screen as a new activity: the feed returns to info,
        // and info to home.
        Activity infoAgain = back(feed);
        assertTrue(shown(infoAgain) instanceof AppInfoActivity);
        Activity again = back(infoAgain);
        assertTrue(shown(again) instanceof HomeActivity);

        // Back on home asks to shut down. Yes starts LaunchActivity with finishapp set to true.
        pressBack(again);
        assertEquals(again.getString(R.string.dialog_shutdown),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.run(100);
        Intent launch = shadowOf(again).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(launch.getBooleanExtra("finishapp", false));
    }

    @Test
    public void aUserKeyTheServerDoesNotKnowGivesTheAccountErrorThenTheFirstRunScreen() {
        NissanApplication.getInstance().getSharedPreferences().edit()
                .putString("user-key", "0123456789abcdef").putString("user-area", "GB").commit();
        Activity main = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        AppDriver.waitFor("account error", () -> dialog() != null
                && main.getString(R.string.error_account).equals(((TextView) dialog().findViewById(android.R.id.message)).getText().toString()));

        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor("first-run screen", () -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(InitActivity_.class.getName());
        });
        // The key is dropped but the area is kept.
        assertNull(NissanApplication.getInstance().getSharedPreferences().getString("user-key", null));
        assertEquals("GB", NissanApplication.getInstance().getSharedPreferences().getString("user-area", null));
    }

    /** Opens the drawer from the screen's header (home keeps it shut for its first 1.4 s), taps the item, and starts what the app asks for. */
    private static Activity fromMenu(Activity main, View item) {
        // Waits longer than home's 1.4 s during which the drawer stays shut.
        AppDriver.run(1500);
        main.findViewById(R.id.headerMenuButton).performClick();
        AppDriver.settleDrawer(main);
        item.performClick();
        AppDriver.settleDrawer(main);
        Activity next = AppDriver.next(main);
        AppDriver.run(700);
        return next;
    }

    private static View feedRow(Activity main, String id) {
        ViewGroup feeds = (ViewGroup) main.findViewById(R.id.drawersListContent);
        for (int i = 0; i < feeds.getChildCount(); i++) {
            if (((FeedSelectView) feeds.getChildAt(i)).getFeedInfo().id.equals(id)) {
                return feeds.getChildAt(i);
            }
        }
        // Fails the test rather than returning null when no menu row has the id.
        throw new AssertionError("no menu row " + id);
    }

    private static void pressBack(Activity main) {
        AppDriver.run(200);
        // onKeyDown is called directly with a back key-down event.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Back on the main screen: the screen before it, as the app restarts itself with it. */
    private static Activity back(Activity main) {
        pressBack(main);
        Activity previous = AppDriver.next(main);
        AppDriver.run(700);
        return previous;
    }

    /** The showing dialog shown last (home's loading dialog may have come and gone over it). */
    private static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the newest, skipping dialogs already dismissed, such as the loading
        // dialog.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    private static Fragment shown(Activity main) {
        // The fragment in mainContainer is the screen the main activity shows.
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.mainContainer);
    }
}
