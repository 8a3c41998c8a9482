/*
 * Tests the first run: choosing an area, registering with the server, choosing feeds and
 * subscribing to them. A MainActivity built with no stored user opens InitActivity_
 * (firstRunScreen). Its Next button registers and opens the feed choice (register), whose
 * Worldwide row lists the global feeds (worldwideList). Expected ids are read from the server's
 * loaded data (recommended, feedsOf), and results are checked as server subscriptions. nextStarted
 * waits for intents because registration and saving run in the background.
 */
package com.talnotix.nissan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talnotix.nissan.activity.InitActivity_;
import com.talnotix.nissan.api.APIHelper;
import com.talnotix.nissan.model.FeedInfo;
import com.talnotix.nissan.util.AreaHelper;
import com.talnotix.nissan.view.FeedSelectView;

import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubserver.ApiServer;

/** The first-run area choice, registration and the initial feed choice. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    private ApiServer server;

    @Before
    public void setUp() {
        server = AppDriver.server();
    }

    @Test
    public void groupThenCountryShowsTheAreaAndNextRegistersAndOffersItsRecommendedFeeds() throws Exception {
        // The area is picked in two steps, a group list and then a country list.
        ActivityController<?> init = firstRunScreen();
        init.get().findViewById(R.id.setArea).performClick();
        Activity groups = AppDriver.next(init.get());
        clickRow(groups, "North America");
        // The intent is taken here rather than through next() because the same intent is needed to
        // hand the country's result back to the group list.
        Intent toCountry = shadowOf(groups).getNextStartedActivity();
        Activity countries = AppDriver.start(toCountry);
        clickRow(countries, "USA");
        // Robolectric does not deliver results on its own; receiveResult passes the country
        // screen's result to the group screen, after which both must be finishing.
        shadowOf(groups).receiveResult(toCountry, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        assertTrue(countries.isFinishing() && groups.isFinishing());
        // The label is only checked after init goes through pause, stop, restart, start and
        // resume, the way it does when the picker screens close over it.
        init.pause().stop().restart().start().resume();
        assertEquals("USA", ((TextView) init.get().findViewById(R.id.textChooseArea)).getText().toString());

        Activity feeds = register(init.get());
        String key = APIHelper.getInstance().getUserKey();
        assertEquals("US", server.user(key).getString("area"));
        assertEquals(key, NissanApplication.getInstance().getAPIUser().userKey);
        // Compared as sorted sets: the rows must equal the global recommendations together with
        // the US ones.
        assertEquals(recommended("US"), rowIds((ViewGroup) feeds.findViewById(R.id.feedAddListContent)));
    }

    @Test
    public void savingWithOneRecommendedFeedUncheckedSubscribesTheOthers() {
        Activity feeds = register(firstRunScreen().get());
        ViewGroup rows = (ViewGroup) feeds.findViewById(R.id.feedAddListContent);
        Set<String> kept = rowIds(rows);
        FeedSelectView dropped = (FeedSelectView) rows.getChildAt(1);
        // Recommended rows begin checked, so this click unchecks the second one and every other
        // row is expected on the server.
        dropped.checkboxFeed.performClick();
        kept.remove(dropped.getFeedInfo().id);

        feeds.findViewById(R.id.headerRightButton).performClick();
        ((AlertDialog) AppDriver.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(feeds).getComponent().getClassName());
        assertEquals(kept, server.subscriptions(APIHelper.getInstance().getUserKey()));
    }

    @Test
    public void worldwideListsTheGlobalFeedsAndTwoCheckedOnesAreSubscribed() throws Exception {
        Activity list = worldwideList(register(firstRunScreen().get()));
        ListView listView = (ListView) list.findViewById(R.id.listView);
        Set<String> shown = new TreeSet<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            shown.add(((FeedInfo) listView.getAdapter().getItem(i)).id);
        }
        assertEquals(feedsOf("_global_"), shown);

        Set<String> checked = new TreeSet<>();
        // The first two rows of the global list are ticked; the server must then hold exactly
        // those two.
        for (int i = 0; i < 2; i++) {
            FeedSelectView row = (FeedSelectView) listView.getChildAt(i);
            row.checkboxFeed.performClick();
            checked.add(row.getFeedInfo().id);
        }
        list.findViewById(R.id.headerRightButton).performClick();
        ((AlertDialog) AppDriver.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent main = nextStarted(list);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The MainActivity started after the first-run choice carries init set to true.
        assertTrue(main.getBooleanExtra("init", false));
        assertEquals(checked, server.subscriptions(APIHelper.getInstance().getUserKey()));
    }

    @Test
    @Config(qualifiers = "h240dp")
    public void aTickStaysWhenItsRowScrollsAwayAndBackAndNextSendsIt() {
        Activity list = worldwideList(register(firstRunScreen().get()));
        ListView listView = (ListView) list.findViewById(R.id.listView);
        FeedSelectView first = (FeedSelectView) listView.getChildAt(0);
        String ticked = first.getFeedInfo().id;
        first.checkboxFeed.performClick();

        AppDriver.flingToEnd(listView);
        // Confirms the list did move, or scrolling away would not have been tested.
        assertTrue(listView.getFirstVisiblePosition() > 0);
        listView.setSelection(0);
        AppDriver.run(100);
        assertTrue(((FeedSelectView) listView.getChildAt(0)).checkboxFeed.isChecked());
        list.findViewById(R.id.headerRightButton).performClick();
        ((AlertDialog) AppDriver.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        nextStarted(list);
        assertEquals(Set.of(ticked), server.subscriptions(APIHelper.getInstance().getUserKey()));
    }

    @Test
    public void backOnTheFirstRunScreenAsksToShutDown() {
        Activity init = firstRunScreen().get();
        // Back on the first-run screen asks to shut down; OK starts LaunchActivity with finishapp
        // set to true.
        init.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(init.getString(R.string.dialog_shutdown),
                ((TextView) AppDriver.dialog().findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) AppDriver.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = nextStarted(init);
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("finishapp", false));
    }

    @Test
    public void theMenuKeyDuringTheSplashLeavesTheFirstRunGoingOn() {
        // No user is stored, so this MainActivity goes to first run; the menu key pressed during
        // the splash must not stop InitActivity_ from starting.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(InitActivity_.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void aSubscriptionLostToTheNetworkKeepsTheChoiceOpen() {
        Activity list = worldwideList(register(firstRunScreen().get()));
        ((FeedSelectView) ((ListView) list.findViewById(R.id.listView)).getChildAt(0)).checkboxFeed.performClick();
        // With the server down, saving must fail with the network error; after 1 s more, no
        // activity has started and the wait dialog field is null again.
        server.stop();
        list.findViewById(R.id.headerRightButton).performClick();
        ((AlertDialog) AppDriver.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor("the network error", () -> AppDriver.dialog() != null
                && list.getString(R.string.error_network).equals(((TextView) AppDriver.dialog().findViewById(android.R.id.message)).getText().toString()));
        AppDriver.run(1000);
        assertNull(shadowOf(list).getNextStartedActivity());
        assertNull(AppDriver.getStatic(com.talnotix.nissan.util.ViewHelper.class, "waitDialog"));
    }

    /** InitActivity as a first run opens it: the launcher's MainActivity finds no user. */
    private static ActivityController<?> firstRunScreen() {
        // Relies on setUp's reset with no stored user. The controller is returned so a test can
        // drive init's lifecycle.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent init = nextStarted(main);
        assertEquals(InitActivity_.class.getName(), init.getComponent().getClassName());
        return Robolectric.buildActivity(InitActivity_.class, init).setup();
    }

    /** Next on InitActivity: registers, loads the feed list and opens the feed choice. */
    private static Activity register(Activity init) {
        // Next starts registration; nextStarted waits because the feed choice opens only after the
        // server has answered.
        init.findViewById(R.id.headerRightButton).performClick();
        return AppDriver.start(nextStarted(init));
    }

    /** The Worldwide row on the feed choice: the list of the global feeds, drawn. */
    private static Activity worldwideList(Activity feeds) {
        ((ViewGroup) feeds.findViewById(R.id.feedAddOthersListContent)).getChildAt(0).performClick();
        // The Worldwide row is the first row of the others list; 100 ms lets the opened list draw
        // its rows.
        Activity list = AppDriver.next(feeds);
        AppDriver.run(100);
        return list;
    }

    private static Intent nextStarted(Activity from) {
        // getNextStartedActivity removes the intent, so the lambda keeps it in this one-slot array
        // from the very call that saw it.
        Intent[] next = new Intent[1];
        AppDriver.waitFor("next activity", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void clickRow(Activity activity, String name) {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((AreaHelper.AreaInfo) list.getAdapter().getItem(i)).name.equals(name)) {
                // Child index i is row i only while the list sits at its top; the row's position
                // doubles as its id.
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static Set<String> rowIds(ViewGroup rows) {
        // A TreeSet makes comparisons ignore order and duplicates.
        Set<String> ids = new TreeSet<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            ids.add(((FeedSelectView) rows.getChildAt(i)).getFeedInfo().id);
        }
        return ids;
    }

    private Set<String> recommended(String area) throws Exception {
        // The union of the global list and the area's list; an area missing from the data makes
        // getJSONArray throw.
        JSONObject recommend = server.data().getJSONObject("recommend");
        Set<String> ids = new TreeSet<>();
        for (String a : new String[] {"_global_", area}) {
            JSONArray list = recommend.getJSONArray(a);
            for (int i = 0; i < list.length(); i++) {
                ids.add(list.getString(i));
            }
        }
        return ids;
    }

    private Set<String> feedsOf(String area) throws Exception {
        JSONArray feeds = server.data().getJSONArray("feeds");
        Set<String> ids = new TreeSet<>();
        for (int i = 0; i < feeds.length(); i++) {
            // Matches the quoted area in the areas array's JSON text: areas ["_global_","US"]
            // contain "\"US\"", while ["USA"] do not.
            if (feeds.getJSONObject(i).getJSONArray("areas").toString().contains("\"" + area + "\"")) {
                ids.add(feeds.getJSONObject(i).getString("id"));
            }
        }
        return ids;
    }
}
