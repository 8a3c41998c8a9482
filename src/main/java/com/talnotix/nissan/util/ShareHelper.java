/*
 * Shows a share list for a feed entry and carries out the chosen item on the activity it was made
 * with. Facebook and Twitter first make sure a session is open, then show their own dialog
 * fragment with the entry in its arguments. Mail and the browser go through intents whose failure
 * is only logged, and the copy item puts the URL on the clipboard. The activity must be a
 * FragmentActivity for the two network dialogs.
 */
package com.talnotix.nissan.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.ClipboardManager;

import com.talnotix.nissan.NissanApplication;
import com.talnotix.nissan.R;
import com.talnotix.nissan.activity.share.FacebookDialog_;
import com.talnotix.nissan.activity.share.TwitterDialog_;
import com.talnotix.nissan.model.FeedEntry;

/**
 * The share list of an entry: Facebook, Twitter, mail, copying the URL, and the browser.
 */
public class ShareHelper {
	private Activity activity;

	public ShareHelper(Activity activity) {
		this.activity = activity;
	}

	public void openShareDialog(final FeedEntry entry) {
		String[] items = new String[] {
				activity.getString(R.string.sns_fb_title),
				activity.getString(R.string.sns_tw_title),
				activity.getString(R.string.dialog_mail),
				activity.getString(R.string.dialog_url_copy),
				activity.getString(R.string.dialog_safari),
		};
		new AlertDialog.Builder(activity)
				.setTitle(R.string.text_share)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is the index in items, so the cases must follow its order; index 4
						// falls to the browser.
						switch (which) {
						case 0:
							shareFacebook(entry);
							break;
						case 1:
							shareTwitter(entry);
							break;
						case 2:
							sendMail(entry);
							break;
						case 3:
							copyUrl(entry);
							break;
						default:
							openBrowser(entry);
							break;
						}
					}
				})
				.setNegativeButton(R.string.text_cancel, null)
				.show();
	}

	/**
	 * Opens a Facebook session for publishing first when none is open.
	 */
	void shareFacebook(final FeedEntry entry) {
		FacebookHelper helper = new FacebookHelper();
		if (helper.checkSession()) {
			showDialog(new FacebookDialog_(), entry);
		} else {
			helper.openSession(activity, new FacebookHelper.Callback() {
				@Override
				public void onResult(FacebookHelper helper, Boolean success) {
					// success alone is not enough; the session is checked again before the dialog
					// is shown.
					if (success && helper.checkSession()) {
						showDialog(new FacebookDialog_(), entry);
					} else {
						NissanApplication.getInstance().showErrorMessage(activity, activity.getString(R.string.error_facebook));
					}
				}
			});
		}
	}

	void shareTwitter(final FeedEntry entry) {
		// The callback hides the indicator on success; TwitterHelper hides it itself on failure or
		// when its sign-in dialog is cancelled.
		ViewHelper.showLoading(activity);
		new TwitterHelper(activity).openSession(new Runnable() {
			@Override
			public void run() {
				ViewHelper.hideLoading();
				showDialog(new TwitterDialog_(), entry);
			}
		});
	}

	void sendMail(FeedEntry entry) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// A plain-text send lets any mail or messaging app take it, with the title as subject and
		// the entry's share text as body.
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, entry.title);
		intent.putExtra(Intent.EXTRA_TEXT, entry.getShareText());
		startActivity(intent);
	}

	void copyUrl(FeedEntry entry) {
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The older android.text.ClipboardManager holds plain text only.
		clipboard.setText(entry.url);
	}

	void openBrowser(FeedEntry entry) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(entry.url)));
	}

	/**
	 * With no app to take the intent, the error is only logged.
	 */
	void startActivity(Intent intent) {
		try {
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The dialog reads the entry from its "entry" argument.
	 */
	void showDialog(DialogFragment dialog, FeedEntry entry) {
		Bundle arguments = new Bundle();
		arguments.putSerializable("entry", entry);
		dialog.setArguments(arguments);
		dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "share");
	}
}
