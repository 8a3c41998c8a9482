/*
 * Holds process-wide state for the app: onCreate records the instance and the device, version and
 * language strings that other classes read through static fields. getAPIUser restores the user
 * from the preferences on first use and keeps it until cleanUser drops it. The class also gives
 * every screen the same error alert, the way back to LaunchActivity that ends the app, debug
 * logging of screen views and events, and a heap check. getInstance and the static strings are set
 * only once onCreate has run, so code reading them earlier sees null.
 */
package com.talnotix.nissan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.talnotix.nissan.api.APIUser;

import java.util.Locale;

/**
 * Application object: API settings, the current user, and the alerts and logs every screen shares.
 */
public class NissanApplication extends Application {
	public static final boolean DEVELOP = BuildConfig.DEBUG;
	public static final boolean API_AUTH = false;
	public static final String API_SECRET = "YOUR_API_SECRET";

	/**
	 * Sent as request headers by APIRequestTask; filled in onCreate.
	 */
	public static String DEVICE_INFO;
	public static String APP_VERSION;
	public static String APP_LANG;

	private static NissanApplication instance;

	/**
	 * Set once the splash has been shown, so it shows at most once per run.
	 */
	public boolean showSplash = false;

	private APIUser user;

	public static NissanApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		DEVICE_INFO = Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
		// A failed package lookup leaves an empty version instead of null, so the header built
		// from it is still a string.
		try {
			APP_VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			APP_VERSION = "";
		}
		// Language code only, such as "ja" or "en", without the country part.
		APP_LANG = Locale.getDefault().getLanguage();
	}

	public SharedPreferences getSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * The user held by the app, restored from the preferences when none is held. Named apart from
	 * Context.getUser(), which returns the Android user.
	 */
	public APIUser getAPIUser() {
		if (user == null) {
			user = APIUser.restoreUserFromPreference(this);
		}
		return user;
	}

	/**
	 * Drops the held user, so the next getAPIUser reads the preferences again.
	 */
	public void cleanUser() {
		user = null;
	}

	/**
	 * Clears the user key and the linked accounts, held and stored. The chosen areas stay.
	 */
	public void resetUser() {
		// Going through getAPIUser means the fields are cleared on the user read from the
		// preferences when none was held; storeToPreference then writes the cleared fields back.
		APIUser current = getAPIUser();
		current.userKey = null;
		current.facebookId = null;
		current.facebookName = null;
		current.facebookToken = null;
		current.twitterId = null;
		current.twitterName = null;
		current.twitterToken = null;
		current.storeToPreference();
	}

	public void showNetworkError(Context context, Runnable onOk) {
		showErrorMessage(context, getString(R.string.error_network), onOk);
	}

	/**
	 * Nothing is shown once the fragment has left its activity.
	 */
	public void showNetworkError(Fragment fragment, Runnable onOk) {
		if (fragment.getActivity() != null) {
			showNetworkError(fragment.getActivity(), onOk);
		}
	}

	public void showErrorMessage(Context context, String message) {
		showErrorMessage(context, message, null);
	}

	/**
	 * An alert whose OK runs onOk when one is given.
	 */
	public void showErrorMessage(Context context, String message, final Runnable onOk) {
		// setCancelable(false) keeps back presses and outside taps from closing the alert, so OK
		// is the only way out and onOk cannot be skipped.
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (onOk != null) {
							onOk.run();
						}
					}
				})
				.show();
	}

	/**
	 * LaunchActivity ends the process when it comes back with "finishapp".
	 */
	public void finishApplication(Activity activity) {
		Intent intent = new Intent(activity, LaunchActivity.class);
		intent.putExtra("finishapp", true);
		// CLEAR_TOP closes the activities above an existing LaunchActivity, so that instance comes
		// to the top and receives the "finishapp" extra.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * Analytics are not sent; screen views are only logged.
	 */
	public static void trackView(Context context, String path) {
		Logd("[track]view=" + path);
	}

	public static void trackEvent(Context context, String category, String action, String label) {
		Logd("[track]event=" + category + "/" + action + "/" + label);
	}

	public static void runGC() {
		System.gc();
	}

	/**
	 * False when more than nine tenths of the heap is in use.
	 */
	public static boolean checkMemory() {
		// Used bytes are what the heap has claimed minus its free part. The limit is maxMemory /
		// 10 * 9 in long arithmetic: with a 268435456-byte maximum that is 26843545 * 9 =
		// 241591905, so a used value of 241591905 or more returns false.
		Runtime runtime = Runtime.getRuntime();
		long used = runtime.totalMemory() - runtime.freeMemory();
		return used < runtime.maxMemory() / 10 * 9;
	}

	public static void Logd(String message) {
		Log.d("Nissan", message);
	}
}
