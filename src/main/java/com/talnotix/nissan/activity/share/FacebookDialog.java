/*
 * Shows a share dialog for the feed entry passed in the fragment arguments under "entry". Pressing
 * post shows the loading indicator and posts the entry's URL with the typed message through
 * FacebookHelper. The callback hides the indicator, then either dismisses the dialog or shows an
 * error message.
 */
package com.talnotix.nissan.activity.share;

import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.ViewById;
import com.talnotix.nissan.NissanApplication;
import com.talnotix.nissan.R;
import com.talnotix.nissan.model.FeedEntry;
import com.talnotix.nissan.util.FacebookHelper;
import com.talnotix.nissan.util.ViewHelper;

/**
 * Posts the "entry" argument's URL with the typed message to Facebook.
 */
@EFragment(R.layout.dialog_share_facebook)
public class FacebookDialog extends DialogFragment {
	@ViewById
	EditText editText;

	@Click
	void postButtonClicked() {
		// The arguments must hold a serialized FeedEntry under "entry", put there by whoever
		// creates the dialog.
		FeedEntry entry = (FeedEntry) getArguments().getSerializable("entry");
		ViewHelper.showLoading(getActivity());
		FacebookHelper.post(entry.url, editText.getText().toString(), new FacebookHelper.Callback() {
			@Override
			public void onResult(FacebookHelper helper, Boolean success) {
				ViewHelper.hideLoading();
				// On failure the dialog stays open, so the typed message is kept for another try.
				if (success) {
					dismiss();
				} else {
					NissanApplication.getInstance().showErrorMessage(getActivity(), getString(R.string.error_facebook));
				}
			}
		});
	}

	@Click
	void btnCancelClicked() {
		dismiss();
	}
}
