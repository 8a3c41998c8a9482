/*
 * Robolectric test of the share list on one row of the news feed. setUp signs in through
 * AppDriver, gets the stub API server, stores a user and starts MainActivity on the news feed
 * fragment. It then reads the FeedEntry behind the first entry row, clicks that row's share button
 * and leaves the share list open. pick checks the list's title and clicks an item by index: 0 is
 * Facebook, 1 Twitter, 2 mail, 3 copy URL and 4 browser. shareDialog waits for the fragment tagged
 * "share", which the Facebook and Twitter items show.
 */
package com.talnotix.nissan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.model.GraphObject;
import com.talnotix.nissan.model.FeedEntry;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ApiServer;

/** The share list of an entry of the news feed. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private Runnable restoreProperties;
    private ApiServer server;
    private Activity main;
    private FeedEntry entry;
    private View row;

    @Before
    public void setUp() {
        // The returned Runnable is kept and run by the @After method, which JUnit calls even when
        // a test fails.
        restoreProperties = AppDriver.facebookAccount("fb-300", "Sharer");
        server = AppDriver.server();
        AppDriver.storedUser("JP", "web-jp-wire");
        main = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("fragment", "com.talnotix.nissan.fragment.NewsFeedActivity_"));
        row = AppDriver.newsFeedEntryRow(main);
        ListView list = (ListView) row.getParent();
        // The entry is found through the row's adapter position, so the asserts compare against
        // the same FeedEntry that the clicked row shows.
        entry = (FeedEntry) list.getItemAtPosition(list.getPositionForView(row));
        // Every test starts with the share list already open from this click, so each test begins
        // with pick.
        row.findViewById(R.id.shareButton).performClick();
        AppDriver.run(200);
    }

    @After
    public void restoreProperties() {
        restoreProperties.run();
    }

    /** Picks the item of the share list that the share button showed. */
    private void pick(int item) {
        // The title is checked first so that a test fails here, not on a wrong click, when the
        // latest alert dialog is not the share list.
        assertEquals(main.getString(R.string.text_share), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        AppDriver.run(200);
    }

    private DialogFragment shareDialog() {
        // The fragment is attached some time after the pick, so this polls for it and then runs
        // 200 more before returning it.
        AppDriver.waitFor("the share dialog", () -> ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("share") != null);
        AppDriver.run(200);
        return (DialogFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("share");
    }

    @Test
    public void facebookPostsTheMessageAndUrlAndClosesTheDialog() {
        // posts is the live static list of the Request stub and nothing shown clears it. The test
        // counts from its size and reads index before: with 2 earlier posts, this test's post is
        // at index 2.
        List<GraphObject> posts = Request.posts();
        int before = posts.size();
        pick(0);
        DialogFragment dialog = shareDialog();
        ((EditText) dialog.getView().findViewById(R.id.editText)).setText("Worth a read");
        dialog.getView().findViewById(R.id.postButton).performClick();
        // The stub answers executeAsync through a post to the main looper, so the new post only
        // appears once AppDriver runs that looper.
        AppDriver.waitFor("the post", () -> posts.size() > before);
        AppDriver.run(200);
        assertEquals("Worth a read", posts.get(before).getProperty("message"));
        assertEquals(entry.url, posts.get(before).getProperty("link"));
        assertFalse(dialog.isAdded());
    }

    @Test
    public void twitterShowsTheShareTextWithCharactersLeftAndTweetsIt() throws Exception {
        pick(1);
        // This step comes after the pick and before shareDialog, so the Twitter step is answered
        // before the test waits for the dialog.
        AppDriver.approveTwitter();
        DialogFragment dialog = shareDialog();
        String text = entry.getShareText();
        assertEquals(text, ((EditText) dialog.getView().findViewById(R.id.editText)).getText().toString());
        // The counter shows 140 minus the length of the share text: a 40-character text must show
        // "100".
        assertEquals(String.valueOf(140 - text.length()), ((TextView) dialog.getView().findViewById(R.id.twNumber)).getText().toString());
        dialog.getView().findViewById(R.id.postButton).performClick();
        // The test waits for both the recorded tweet and the dialog's removal. List.of(text) then
        // requires that this tweet is the only one the server has recorded.
        AppDriver.waitFor("the tweet", () -> !server.tweets().isEmpty() && !dialog.isAdded());
        assertEquals(List.of(text), server.tweets());
    }

    @Test
    public void mailCopyUrlAndBrowserGiveTheirIntentOrClipboardText() {
        pick(2);
        // Robolectric hands out started intents one at a time, oldest first, so this is the intent
        // that the mail item started.
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(entry.getShareText(), mail.getStringExtra(Intent.EXTRA_TEXT));

        // The share list is gone after each action, so the button is clicked again. pick then
        // checks the title of this new list.
        row.findViewById(R.id.shareButton).performClick();
        pick(3);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(entry.url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        row.findViewById(R.id.shareButton).performClick();
        pick(4);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(entry.url, browser.getDataString());
    }
}
