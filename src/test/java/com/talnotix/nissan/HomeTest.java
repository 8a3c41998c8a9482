/*
 * Robolectric tests of the home dashboard and where its panels, ticker and start button lead.
 * setUp starts the stub API server and stores a US user with one subscription. It then starts the
 * main screen and waits until the panel container has children, so every test begins with the
 * dashboard rendered. The tests tap views and read the Intent that the shadow activity recorded,
 * drive the slider frame by frame, and reopen home through the menu. The helpers find panels by
 * their position in the layout and text views by id, and they advance or count animations.
 */
package com.talnotix.nissan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnotix.nissan.model.FeedEntry;
import com.talnotix.nissan.model.FeedInfo;
import com.talnotix.nissan.view.HomePanelListView;
import com.talnotix.nissan.view.HomeSliderHeader;
import com.talnotix.nissan.view.HomeSliderShowView;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The home dashboard, filled from /api/dashboard, and where its panels lead. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Set by setUp for every test; main is the activity whose recorded starts the tests read.
     */
    Activity main;
    HomePanelListView panels;

    @Before
    public void setUp() {
        AppDriver.server();
        AppDriver.storedUser("US", "web-us-street");
        main = AppDriver.startMain();
        panels = (HomePanelListView) main.findViewById(R.id.panelContainer);
        // Until the container has children, the finders below would return null.
        AppDriver.waitFor("the dashboard", () -> panels.getChildCount() > 0);
        // Gives the dashboard 300 ms more before any test reads its views.
        AppDriver.run(300);
    }

    @Test
    public void homeShowsTheDashboardAndTickerAndPanelsOpenTheirScreens() {
        // the US dashboard: five entries with images, the latest entry in the ticker, the US topics
        assertEquals(5, ((ViewGroup) ((ViewGroup) main.findViewById(R.id.sliderView)).getChildAt(0)).getChildCount());
        assertEquals("World Auto Tech", text(main, R.id.feedNameText));
        assertEquals("Electric", text(panels, R.id.topic1));
        assertEquals("Racing", text(panels, R.id.topic2));
        // Only two US topics exist, so the third topic view is hidden rather than left empty.
        assertEquals(View.GONE, panels.findViewById(R.id.topic3).getVisibility());

        // the ticker opens the entry it shows
        String shown = text(main, R.id.feedText);
        main.findViewById(R.id.newsContentWrap).performClick();
        // The ticker shows the content on one line, so the entry's content is compared with its
        // line breaks removed.
        assertEquals(shown, ((FeedEntry) shadowOf(main).getNextStartedActivity().getSerializableExtra("entry")).content.replace("\n", ""));
        // getNextStartedActivity consumes what it returns, so each check after a return to home
        // reads only the start caused by the next tap.
        AppDriver.comeBack(main);

        // panel(1) is the second panel of the first line: panels.getChildAt(0).getChildAt(2).
        panel(1).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals("com.talnotix.nissan.activity.FeedEntryDetailActivity_", web.getComponent().getClassName());
        assertEquals("https://www.example.com/", ((FeedEntry) web.getSerializableExtra("entry")).url);

        AppDriver.comeBack(main);
        panel(2).performClick();
        Intent feed = shadowOf(main).getNextStartedActivity();
        assertEquals("com.talnotix.nissan.activity.FeedDetailActivity_", feed.getComponent().getClassName());
        assertEquals("web-global-tech", ((FeedInfo) feed.getSerializableExtra("info")).id);

        AppDriver.comeBack(main);
        main.findViewById(R.id.startButton).performClick();
        assertEquals("com.talnotix.nissan.fragment.NewsFeedActivity_", shadowOf(main).getNextStartedActivity().getStringExtra("fragment"));
        // Opening the news feed starts MainActivity with the fragment extra and finishes this
        // instance.
        assertTrue(main.isFinishing());
    }

    @Test
    public void anAbsentAppOffersTheStorePullToRefreshFetchesAgainTopicsPanelOpensTopics() {
        // With checkActivities on, starting an activity that nothing resolves fails, so the tapped
        // panel shows the store dialog instead. It is switched off before the positive button so
        // that the market intent can be recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        panel(3).performClick();
        AlertDialog store = (AlertDialog) AppDriver.dialog();
        assertEquals(main.getString(R.string.dialog_open_store), text(store.getWindow().getDecorView(), android.R.id.message));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        store.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.run(100);
        assertEquals("market://details?id=com.example.app", shadowOf(main).getNextStartedActivity().getDataString());

        // a pull drops the cached dashboard and fetches it again: the answer has the JP topics
        NissanApplication.getInstance().getAPIUser().hotTopicAreaCode = "JP";
        AppDriver.pull(main.findViewById(R.id.scrollViewWrapper));
        AppDriver.waitFor("the JP topics", () -> text(panels, R.id.topic1).equals("Hybrid"));

        // panel(0) is the hot-topics panel: getChildAt(0).getChildAt(0).
        panel(0).performClick();
        assertEquals("com.talnotix.nissan.fragment.HotTopicActivity_", shadowOf(main).getNextStartedActivity().getStringExtra("fragment"));
        assertTrue(main.isFinishing());
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void theSliderMovesOneImageAtATimeRunsOneChainAndStopsWithItsWindow() throws Exception {
        HomeSliderShowView slider = (HomeSliderShowView) main.findViewById(R.id.sliderView);
        ViewGroup strip = (ViewGroup) slider.getChildAt(0);
        View second = strip.getChildAt(1);
        // The loop runs while scrollX keeps growing and stops at the first frame where it falls
        // back, which is when one slide has ended. The 1000 cap keeps a stuck slider from hanging
        // the test.
        frames(2);
        int last = -1;
        for (int i = 0; i < 1000 && slider.getScrollX() >= last; i++) {
            last = slider.getScrollX();
            frames(1);
        }
        frames(12);
        // After a full slide, the image that was second is the strip's first child.
        assertSame(second, strip.getChildAt(0));

        // coming back sets the images again
        AppDriver.comeBack(main);
        frames(30);
        // Exactly one animation after returning shows that coming back did not start a second
        // chain beside the first.
        assertEquals(1, runningAnimations());

        // the window goes, as when the screen is destroyed
        main.getWindowManager().removeViewImmediate(main.getWindow().getDecorView());
        assertEquals(0, runningAnimations());
        Field timer = HomeSliderHeader.class.getDeclaredField("timer");
        timer.setAccessible(true);
        // Scheduling on a cancelled java.util.Timer throws IllegalStateException, so this proves
        // the header's private timer was cancelled with the window.
        assertThrows(IllegalStateException.class, () -> ((Timer) timer.get(main.findViewById(R.id.sliderHeaderView))).schedule(new TimerTask() {
            public void run() {
            }
        }, 1000));
    }

    @Test
    public void aHomeOpenedAgainWithTheDashboardCachedScrollsItsSlider() {
        // Going to settings and back to home opens a new home while the dashboard is still cached.
        Activity home = AppDriver.menu(AppDriver.menu(main, R.id.btnMenuSetting), R.id.btnMenuHome);
        HomeSliderShowView slider = (HomeSliderShowView) home.findViewById(R.id.sliderView);
        frames(2);
        int scrollX = slider.getScrollX();
        frames(30);
        // The strip is wider than the slider, so there is room to scroll, and the position changes
        // within 30 frames.
        assertTrue(slider.getChildAt(0).getWidth() > slider.getWidth());
        assertNotEquals(scrollX, slider.getScrollX());
    }

    /** Lets n animation frames of 16 ms pass. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Each call moves the main looper's clock 16 ms forward and runs what falls due, about
            // one frame at 60 fps.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    static int runningAnimations() throws Exception {
        // getCurrentAnimationsCount is called by reflection; it is static, so invoke takes null.
        return (Integer) ValueAnimator.class.getMethod("getCurrentAnimationsCount").invoke(null);
    }

    /** The nth panel: two a line, each line followed by a border; the hot-topics panel first. */
    View panel(int n) {
        // Lines sit at even child indices and a line's panels at indices 0 and 2. For example, n =
        // 3 gives line child 2 and, within it, child 2.
        return ((ViewGroup) panels.getChildAt(2 * (n / 2))).getChildAt(2 * (n % 2));
    }

    static String text(Object parent, int id) {
        // Accepts an Activity, searched from its decor view, or any View.
        View root = parent instanceof Activity ? ((Activity) parent).getWindow().getDecorView() : (View) parent;
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
