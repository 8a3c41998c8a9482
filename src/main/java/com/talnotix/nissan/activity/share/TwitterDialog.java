/*
 * Lets the user edit a feed entry's share text and then tweet it. Once the views are bound, a text
 * watcher keeps the remaining-character counter in step with the field, and then the field is
 * prefilled. Posting shows the loading indicator, and the completion runnable hides it and
 * dismisses the dialog.
 */
package com.talnotix.nissan.activity.share;

import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.ViewById;
import com.talnotix.nissan.R;
import com.talnotix.nissan.model.FeedEntry;
import com.talnotix.nissan.util.TwitterHelper;
import com.talnotix.nissan.util.ViewHelper;

/**
 * Tweets the share text of the "entry" argument, as edited, showing how many of the 140
 * characters are left.
 */
@EFragment(R.layout.dialog_share_twitter)
public class TwitterDialog extends DialogFragment {
	static final int MAX_LENGTH = 140;

	@ViewById
	EditText editText;
	@ViewById
	TextView twNumber;

	@AfterViews
	void initViews() {
		editText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Counts down from 140 but does not cap input, so 150 typed characters show -10.
				twNumber.setText(String.valueOf(MAX_LENGTH - s.length()));
			}
		});
		// The watcher is attached before setText, so the prefilled text updates the counter at
		// once.
		FeedEntry entry = (FeedEntry) getArguments().getSerializable("entry");
		editText.setText(entry.getShareText());
	}

	@Click
	void postButtonClicked() {
		ViewHelper.showLoading(getActivity());
		// The dialog is dismissed only when TwitterHelper runs the completion runnable.
		new TwitterHelper(getActivity()).tweet(editText.getText().toString(), new Runnable() {
			@Override
			public void run() {
				ViewHelper.hideLoading();
				dismiss();
			}
		});
	}

	@Click
	void btnCancelClicked() {
		dismiss();
	}
}
