/*
 * Test helpers that drive the app under Robolectric from JUnit tests. server() and resetApp()
 * clear the app's private statics and reset the shared stub server. storedUser seeds a registered
 * user into shared preferences, and start, next, startMain, home and menu build activities from
 * the intents the app fires. waitFor and run alternate short main-looper idles with real sleeps,
 * so answers produced on other threads get posted and handled. Tests call server() first, then
 * storedUser, then startMain or home, because MainActivity reads the stored user as it is created.
 */
package com.talnotix.nissan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.talnotix.nissan.api.APIHelper;
import com.talnotix.nissan.util.FeedManager;
import com.talnotix.nissan.util.ViewHelper;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Drives the app in Robolectric the way Android would: runs the main looper while the app's
 * background requests finish, starts the activities the app asks for, and draws the screen.
 */
public final class AppDriver {
    private AppDriver() {
    }

    /** Forgets what the app's singletons hold from an earlier test in this JVM. */
    public static void resetApp() {
        // Nulling these private statics drops what an earlier test left in them; setStatic fails
        // the test with an AssertionError if a field is renamed.
        setStatic(APIHelper.class, "instance", null);
        setStatic(FeedManager.class, "instance", null);
        setStatic(ViewHelper.class, "waitDialog", null);
        ((ArrayList<?>) getStatic(MainActivity.class, "fragmentStateList")).clear();
    }

    /**
     * The stub API server with its data as loaded, and the app with nothing left from earlier tests.
     * Animation frames wait for the clock (see startMain).
     */
    public static ApiServer server() {
        // The app state is cleared before anything runs, frames are paused, and only then is the
        // shared server put back to its loaded data.
        resetApp();
        // With frames paused, idling the looper runs frame callbacks only as far as the clock is
        // moved, so an endless animation cannot stop an idle from returning.
        ShadowChoreographer.setPaused(true);
        ApiServer server = ApiServer.shared();
        server.reset();
        return server;
    }

    /** A user registered on the server, subscribed to the feeds and stored as the app's user. */
    public static String storedUser(String area, String... feedIds) {
        ApiServer server = ApiServer.shared();
        String userKey = server.createUser(area);
        server.subscribe(userKey, feedIds);
        // commit() writes synchronously, so the key is in preferences before an activity started
        // next reads it; call this before startMain or home.
        NissanApplication.getInstance().getSharedPreferences().edit()
                .putString("user-key", userKey).putString("user-area", area).commit();
        return userKey;
    }

    /** Runs the main looper, 100 ms of clock at a time, until done holds; fails after 15 s. */
    public static void waitFor(String what, BooleanSupplier done) {
        // The deadline is wall-clock time, not the looper clock, because the awaited work runs on
        // real threads. The condition is checked before the deadline, so one that already holds
        // returns without idling. Each round moves the looper clock 100 ms and sleeps 10 ms of
        // real time, so a reply taking 300 ms of real time costs roughly 30 rounds and about 3 s
        // of looper clock.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            sleep(10);
        }
    }

    /** Lets the app run for the given time of clock, with real time for its requests. */
    public static void run(long millis) {
        // Steps are whole 100 ms blocks: run(150) takes two steps and 200 ms of clock, and run(0)
        // takes none. Each step sleeps 20 ms of real time so background requests can post their
        // results.
        for (long t = 0; t < millis; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            sleep(20);
        }
        // A final idle without moving the clock runs what background threads posted during the
        // last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates, starts and resumes the activity the intent names. */
    public static Activity start(Intent intent) {
        // The class comes from the intent's component, so the intent must be explicit; an unknown
        // class name fails the test. setup() takes the activity through create, start, resume and
        // visible.
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The activity that from asked to start next, started; fails when it asked for none. */
    public static Activity next(Activity from) {
        // getNextStartedActivity removes the intent it returns, so a second call on the same
        // activity yields the next start, or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        return start(intent);
    }

    /** The dialog on top, or null when none is showing. */
    public static Dialog dialog() {
        // The latest dialog stays recorded after it is dismissed, hence the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Draws the activity's window, and the showing dialog over it, into a PNG file. */
    public static void writeScreen(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the activity must already be laid
        // out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White goes down first so transparent parts of the window come out white rather than
        // clear.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View view = dialog.getWindow().getDecorView();
            // A half-transparent black layer dims the activity. The dialog is then centred: a
            // 480×800 window and a 400×300 dialog give a translation of (40, 250).
            canvas.drawARGB(128, 0, 0, 0);
            canvas.translate((root.getWidth() - view.getWidth()) / 2f, (root.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
        }
        // try-with-resources closes the file even when compress throws.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * MainActivity as the launcher opens it for the stored user (the home dashboard). Animation
     * frames wait for the clock, or the home slider's endless animation would keep the looper busy.
     * Returns once home has loaded and enabled its menu (after 1.4 s).
     */
    public static Activity startMain() {
        // The intent has no extras, so MainActivity starts on home; run(1500) is 15 steps and
        // covers home's 1.4 s delay.
        ShadowChoreographer.setPaused(true);
        Activity main = start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        run(1500);
        return main;
    }

    /** Lets the main screen's drawer finish opening or closing. */
    public static void settleDrawer(Activity main) {
        // Nothing is drawn here, so computeScroll, which moves a settling drawer, is called by
        // hand after each 16 ms step; 100 steps give 1.6 s of clock.
        View drawer = main.findViewById(R.id.drawer_layout);
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    /** The user coming back to the activity from the one it started. */
    public static void comeBack(Activity activity) {
        // callActivityOnPause and callActivityOnResume run only onPause and onResume, without the
        // stop and restart of a real return; run(100) handles what onResume posts.
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
        run(100);
    }

    /** Scrolls the list half a screen at a time until it comes to rest at its last row. */
    public static void flingToEnd(ListView list) {
        // At most 50 rounds, each scrolling half the list's height over 50 ms and giving 200 ms of
        // clock; the loop ends early once the last adapter row is visible.
        for (int i = 0; i < 50 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.smoothScrollBy(list.getHeight() / 2, 50);
            run(200);
        }
        // A last small scroll and 300 ms let the list come to rest with the last row shown.
        list.smoothScrollBy(1, 50);
        run(300);
    }

    /** A finger pulling the view down from its top and letting go. */
    public static void pull(View view) {
        // All five events share one down time and are 20 ms apart at x 100; y goes 10, 60, 80,
        // 400, then the finger lifts at 400.
        long t = SystemClock.uptimeMillis();
        float[] ys = {10, 60, 80, 400, 400};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], 100, ys[i], 0));
        }
    }

    /**
     * getDeclaredField finds only fields declared on that class, not inherited ones, and null
     * stands for the instance because the field is static; any reflective failure becomes an
     * AssertionError.
     */
    static Object getStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Same lookup as getStatic; a static final field makes set throw, which is also reported as an
     * AssertionError.
     */
    static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The interrupt flag is set again instead of propagating, so the calling loop goes on, but
     * later sleeps then return at once.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Plays the user's part in the Twitter sign-in dialog: fetches the authorise page its WebView
     * was given from the stand-in and hands the callback URL it redirects to to the WebViewClient.
     */
    public static void approveTwitter() throws Exception {
        // Waits for a showing dialog that holds the webView. The URL last loaded into it is then
        // fetched over real HTTP, and the redirect target is handed to the WebViewClient as if the
        // WebView were about to load it. With no Location header, callback is null.
        waitFor("the Twitter sign-in dialog", () -> dialog() != null && dialog().findViewById(R.id.webView) != null);
        android.webkit.WebView web = (android.webkit.WebView) dialog().findViewById(R.id.webView);
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Redirects are off so the Location header can be read instead of followed; getHeaderField
        // is what performs the request.
        c.setInstanceFollowRedirects(false);
        String callback = c.getHeaderField("Location");
        c.disconnect();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
    }

    /** A user registered on the server with the accounts given as query ("facebook_id=1&..."). */
    public static String registerOwner(String accounts) throws Exception {
        // A POST with no body, area JP and the caller's query appended as given, so the query must
        // already be URL-encoded. The whole reply is read as UTF-8 and its userkey field returned;
        // an error status makes getInputStream throw.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://api-dev.example/api/register?area=JP&" + accounts).openConnection();
        c.setRequestMethod("POST");
        String body = new String(c.getInputStream().readAllBytes(), "UTF-8");
        return new org.json.JSONObject(body).getString("userkey");
    }

    /** The main screen's news feed, scrolled until an entry row (not news, not topics) shows; that row. */
    public static View newsFeedEntryRow(Activity main) {
        // After more than five rows exist, the visible children are searched for a FeedEntryView.
        // If none shows, the selection moves to row i, 0 first, and 100 ms of clock lays the list
        // out again. Every row can be tried before the test fails.
        android.widget.ListView list = (android.widget.ListView) main.findViewById(R.id.listViewWrapper).findViewById(android.R.id.list);
        waitFor("the entries", () -> list.getCount() > 5);
        for (int i = 0; i < list.getCount(); i++) {
            for (int c = 0; c < list.getChildCount(); c++) {
                if (list.getChildAt(c) instanceof com.talnotix.nissan.view.FeedEntryView) {
                    return list.getChildAt(c);
                }
            }
            list.setSelection(i);
            run(100);
        }
        throw new AssertionError("no entry row");
    }

    /**
     * Signs the Facebook stand-in in as the account given (null: it refuses) with no session left
     * open; the returned Runnable puts the system properties back as they were.
     */
    public static Runnable facebookAccount(String id, String name) {
        // The old values are read before anything changes so the returned Runnable can restore
        // them. It also clears properties that were unset before.
        String oldId = System.getProperty("facebook.user.id"), oldName = System.getProperty("facebook.user.name");
        // Clearing the active session makes the next sign-in start with no session open.
        com.facebook.Session.setActiveSession(null);
        setProperty("facebook.user.id", id);
        setProperty("facebook.user.name", name);
        return () -> {
            setProperty("facebook.user.id", oldId);
            setProperty("facebook.user.name", oldName);
        };
    }

    private static void setProperty(String key, String value) {
        // System.setProperty rejects a null value, so null removes the property instead.
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    /** MainActivity with the stored user on home (startMain), its first requests done. */
    public static Activity home() {
        Activity main = startMain();
        // Its requests run one after another; the feed list comes after user info and subscriptions.
        waitFor("the feed list", () -> FeedManager.getInstance().getFeedList().length > 0);
        return main;
    }

    /** Opens the drawer from the header, taps the menu entry and gives the MainActivity the app restarts with. */
    public static Activity menu(Activity main, int entryId) {
        // The drawer is settled after it opens and again after the tap closes it. The MainActivity
        // the tap started is then given 1 s of clock to load; entryId must be a view in main's
        // drawer.
        main.findViewById(R.id.headerMenuButton).performClick();
        settleDrawer(main);
        main.findViewById(entryId).performClick();
        settleDrawer(main);
        Activity next = next(main);
        run(1000);
        return next;
    }
}
