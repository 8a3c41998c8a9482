/*
 * Opens the feed entry passed in the "entry" extra: its title goes in the header and its URL loads
 * in a JavaScript-enabled web view, whose history the back, next and reload buttons drive. Share
 * opens ShareHelper's list for the same entry, and activity results are passed on to the active
 * Facebook session so a login started from that list can finish here.
 */
package com.talnotix.nissan.activity;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.Session;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;
import com.talnotix.nissan.FragmentActivityBase;
import com.talnotix.nissan.R;
import com.talnotix.nissan.model.FeedEntry;
import com.talnotix.nissan.util.ShareHelper;
import com.talnotix.nissan.util.ViewHelper;

/**
 * Shows the web page of the "entry" extra inside the app, with back, forward, reload and share.
 */
@EActivity(R.layout.view_feed_entry_detail)
public class FeedEntryDetailActivity extends FragmentActivityBase {
	@ViewById
	WebView webView;

	FeedEntry entry;

	@AfterViews
	void initViews() {
		// The extra must be present; without it entry is null and the next line throws.
		entry = (FeedEntry) getIntent().getSerializableExtra("entry");
		ViewHelper.setTitle(this, entry.title);
		// INVISIBLE hides the unused header button but keeps its space, so the header layout does
		// not shift.
		findViewById(R.id.headerRightButton).setVisibility(View.INVISIBLE);

		// Links followed on the page stay in this view instead of opening a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(entry.url);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A Facebook login started by sharing from this screen completes through the session.
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(this, requestCode, resultCode, data);
		}
	}

	@Click
	void headerBackButtonClicked() {
		finish();
	}

	@Click
	void btnBrowserBackClicked() {
		if (webView.canGoBack()) {
			webView.goBack();
		}
	}

	@Click
	void btnBrowserNextClicked() {
		if (webView.canGoForward()) {
			webView.goForward();
		}
	}

	@Click
	void btnBrowserRefreshClicked() {
		webView.reload();
	}

	@Click
	void btnBrowserShareClicked() {
		new ShareHelper(this).openShareDialog(entry);
	}
}
