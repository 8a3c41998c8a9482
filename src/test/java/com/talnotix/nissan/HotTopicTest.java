/*
 * Robolectric tests of the hot-topics list, the two-level area choice and a topic's entries. The
 * stub server is kept so that lastDate can compute the expected update date from the server's own
 * data. The first test walks the whole path: a JP list with its popup, an area row leading to
 * group and country screens, the country result passed back by hand, and a restart showing the US
 * list. The helpers pick FeedInfo or FeedEntry items out of adapters and read a row's text.
 */
package com.talnotix.nissan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talnotix.nissan.activity.HotTopicAreaSelectActivity_;
import com.talnotix.nissan.api.APIHelper;
import com.talnotix.nissan.model.FeedEntry;
import com.talnotix.nissan.model.FeedInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ApiServer;

/** Hot topics, their area and a topic's entries. */
@RunWith(RobolectricTestRunner.class)
public class HotTopicTest {
    ApiServer server;

    @Before
    public void setUp() {
        server = AppDriver.server();
    }

    @Test
    public void listPopupAreaChoiceAndTopicEntries() throws Exception {
        AppDriver.storedUser("JP");
        Activity main = AppDriver.menu(AppDriver.home(), R.id.btnMenuHottopic);
        ListView list = main.findViewById(R.id.listView);
        // topicIds keeps only FeedInfo items, so the area row at position 0 is skipped.
        assertEquals(List.of("topic-jp-hybrid", "topic-jp-tokyo"), topicIds(list.getAdapter()));
        // Row 1 shows the newest date among the entries mentioning either topic keyword, formatted
        // by APIHelper.dateText, followed by the update label.
        assertEquals(APIHelper.dateText(lastDate("hybrid", "tokyo")) + " " + main.getString(R.string.text_update),
                text(list.getAdapter().getView(1, null, list)));
        View popup = main.findViewById(R.id.popup_hottopic);
        assertEquals(View.VISIBLE, popup.getVisibility());
        popup.performClick();
        assertEquals(View.GONE, popup.getVisibility());

        // Area row, then a group, then a country.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity groups = AppDriver.next(main);
        assertTrue(groups instanceof HotTopicAreaSelectActivity_);
        ListView groupList = groups.findViewById(R.id.listView);
        groupList.performItemClick(null, 1, 0); // North America
        Activity countries = AppDriver.next(groups);
        ListView countryList = countries.findViewById(R.id.listView);
        countryList.performItemClick(null, 1, 0); // USA
        assertTrue(countries.isFinishing());
        // Robolectric does not deliver results by itself, so the countries screen's result code
        // and intent are handed to groups. This is what makes groups finish and store the area.
        shadowOf(groups).receiveResult(shadowOf(groups).getNextStartedActivityForResult().intent,
                shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        assertTrue(groups.isFinishing());
        assertEquals("US", NissanApplication.getInstance().getSharedPreferences().getString("user-hottopic-area", null));

        // The screen comes back as the app restarts it: the list of the chosen area, no popup.
        main = AppDriver.start(main.getIntent());
        AppDriver.run(1000);
        list = main.findViewById(R.id.listView);
        assertEquals(List.of("topic-us-electric", "topic-us-racing"), topicIds(list.getAdapter()));
        assertEquals("USA", text(list.getAdapter().getView(0, null, list)));
        assertEquals(View.GONE, main.findViewById(R.id.popup_hottopic).getVisibility());

        list.performItemClick(null, 2, 0);
        Activity topic = AppDriver.next(main);
        AppDriver.waitFor("the topic's entries", () -> !entries(topic).isEmpty());
        for (FeedEntry entry : entries(topic)) {
            // Each entry must mention "electric" in its title or content, ignoring case; the title
            // serves as the failure message.
            assertTrue(entry.title, (entry.title + " " + entry.content).toLowerCase().contains("electric"));
        }
    }

    @Test
    public void worldwideIsChosenOnTheFirstLevel() {
        AppDriver.storedUser("JP");
        Activity groups = AppDriver.start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), HotTopicAreaSelectActivity_.class));
        ((ListView) groups.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        assertTrue(groups.isFinishing());
        assertEquals(null, shadowOf(groups).getNextStartedActivity());
        assertEquals("_global_", NissanApplication.getInstance().getSharedPreferences().getString("user-hottopic-area", null));
    }

    static List<String> topicIds(ListAdapter adapter) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof FeedInfo) {
                ids.add(((FeedInfo) adapter.getItem(i)).id);
            }
        }
        return ids;
    }

    static List<FeedEntry> entries(Activity detail) {
        ListAdapter adapter = ((PullToRefreshListView) detail.findViewById(R.id.listViewWrapper)).getRefreshableView().getAdapter();
        List<FeedEntry> out = new ArrayList<>();
        // The adapter is null until the list is loaded; the guard returns an empty list so that
        // waitFor keeps polling.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof FeedEntry) {
                out.add((FeedEntry) adapter.getItem(i));
            }
        }
        return out;
    }

    /** The newest date of the data's entries holding one of the keywords. */
    int lastDate(String... keywords) throws Exception {
        JSONArray entries = server.data().getJSONArray("entries");
        // Stays 0 if no entry contains a keyword. For example, dates 100 for hybrid, 250 for tokyo
        // and 300 for another entry give 250.
        long last = 0;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.getJSONObject(i);
            String text = (e.optString("title") + " " + e.optString("content")).toLowerCase();
            for (String k : keywords) {
                if (text.contains(k)) {
                    last = Math.max(last, e.getLong("date"));
                }
            }
        }
        // The long is narrowed to int, the type it is passed to APIHelper.dateText as.
        return (int) last;
    }

    static String text(View row) {
        return ((TextView) row.findViewById(R.id.text)).getText().toString();
    }
}
