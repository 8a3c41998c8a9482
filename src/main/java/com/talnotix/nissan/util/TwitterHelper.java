/*
 * A helper is made per use and reads any saved token in its constructor, so a new instance sees a
 * sign-in finished by an earlier one. openSession reaches loadAccount by one of two paths:
 * directly with a saved token, or through a request token, the authorisation dialog, the verifier
 * in the callback URL, and a new access token that is saved first. loadAccount fills the id, name
 * and token that get returns, and every failure on either path goes to onFailed, which hides the
 * loading indicator and shows an alert.
 */
package com.talnotix.nissan.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnotix.nissan.NissanApplication;
import com.talnotix.nissan.R;

import java.util.HashMap;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter sign-in through OAuth in a web view dialog, and tweeting. The access token is stored in
 * the preferences, so later sessions open without the dialog. Network calls run on their own
 * thread; callbacks come back on the UI thread.
 */
public class TwitterHelper {
	static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	/**
	 * The authorisation page sends the browser here once the user approves.
	 */
	static final String CALLBACK_URL = "nissan-twitter://callback";

	private static final String PREF_TOKEN = "twitter-access-token";
	private static final String PREF_SECRET = "twitter-access-token-secret";

	private Activity activity;
	private Twitter twitter;
	/**
	 * The stored access token, or null before sign-in.
	 */
	private AccessToken accessToken;
	/**
	 * Written on the background thread by loadAccount and read through get after r has run on the
	 * UI thread.
	 */
	private HashMap<String, Object> attributes = new HashMap<String, Object>();

	public TwitterHelper(Activity activity) {
		this.activity = activity;
		twitter = new TwitterFactory().getInstance();
		// The consumer pair must be set before any request or access token is used.
		twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		SharedPreferences preferences = NissanApplication.getInstance().getSharedPreferences();
		String token = preferences.getString(PREF_TOKEN, null);
		String secret = preferences.getString(PREF_SECRET, null);
		// Both halves must be saved for the token to be used; one alone counts as not signed in.
		if (token != null && secret != null) {
			accessToken = new AccessToken(token, secret);
			twitter.setOAuthAccessToken(accessToken);
		}
	}

	/**
	 * "id", "name" and "token" of the signed-in account, once openSession has succeeded.
	 */
	public Object get(String key) {
		return attributes.get(key);
	}

	/**
	 * Uses the stored access token when there is one; otherwise asks the user to authorise the
	 * app in a dialog. r runs once the account is known.
	 */
	public void openSession(final Runnable r) {
		if (accessToken != null) {
			inBackground(new Runnable() {
				@Override
				public void run() {
					loadAccount(r);
				}
			});
		} else {
			inBackground(new Runnable() {
				@Override
				public void run() {
					try {
						// A blocking network call, so it runs in the background; passing the
						// callback URL makes the authorisation page return to it.
						final RequestToken requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The dialog must be built on the UI thread, hence the hop back.
								showAuthorization(requestToken, r);
							}
						});
					} catch (Exception e) {
						onFailed(e);
					}
				}
			});
		}
	}

	/**
	 * Forgets the stored access token.
	 */
	public void clearSession() {
		NissanApplication.getInstance().getSharedPreferences().edit()
				.remove(PREF_TOKEN).remove(PREF_SECRET).commit();
		accessToken = null;
		twitter.setOAuthAccessToken(null);
	}

	/**
	 * Posts status as the account of the stored access token; r runs once it is posted.
	 */
	public void tweet(final String status, final Runnable r) {
		inBackground(new Runnable() {
			@Override
			public void run() {
				try {
					twitter.updateStatus(status);
					activity.runOnUiThread(r);
				} catch (Exception e) {
					onFailed(e);
				}
			}
		});
	}

	void showAuthorization(final RequestToken requestToken, final Runnable r) {
		final Dialog dialog = new Dialog(activity);
		dialog.setContentView(R.layout.dialog_webview);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				// Cancelling only hides the loading indicator; r never runs and no error is shown.
				ViewHelper.hideLoading();
			}
		});
		WebView webView = (WebView) dialog.findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(CALLBACK_URL)) {
					return false;
				}
				dialog.dismiss();
				final String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				inBackground(new Runnable() {
					@Override
					public void run() {
						try {
							// The token is saved before loadAccount, so a later helper skips the
							// dialog even if loading the account fails.
							accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
							NissanApplication.getInstance().getSharedPreferences().edit()
									.putString(PREF_TOKEN, accessToken.getToken())
									.putString(PREF_SECRET, accessToken.getTokenSecret())
									.commit();
							loadAccount(r);
						} catch (Exception e) {
							onFailed(e);
						}
					}
				});
				// Returning true keeps the web view from trying to load the app's own callback
				// scheme.
				return true;
			}
		});
		webView.loadUrl(requestToken.getAuthorizationURL());
		dialog.show();
	}

	/**
	 * Runs on the background thread with an access token set.
	 */
	void loadAccount(Runnable r) {
		try {
			// verifyCredentials both checks the token and returns the account; a rejected saved
			// token ends in onFailed.
			User user = twitter.verifyCredentials();
			attributes.put("id", String.valueOf(user.getId()));
			attributes.put("name", user.getScreenName());
			attributes.put("token", accessToken.getToken());
			activity.runOnUiThread(r);
		} catch (Exception e) {
			onFailed(e);
		}
	}

	void onFailed(Exception e) {
		e.printStackTrace();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ViewHelper.hideLoading();
				NissanApplication.getInstance().showErrorMessage(activity, activity.getString(R.string.error_twitter));
			}
		});
	}

	void inBackground(Runnable r) {
		new Thread(r).start();
	}
}
