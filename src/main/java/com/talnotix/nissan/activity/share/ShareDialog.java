/*
 * A dialog whose only action is cancel: it inflates its layout and dismisses itself when the
 * cancel button is clicked.
 */
package com.talnotix.nissan.activity.share;

import android.support.v4.app.DialogFragment;

import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.talnotix.nissan.R;

@EFragment(R.layout.tmp_dialog_share_facebook)
public class ShareDialog extends DialogFragment {

	@Click
	void btnCancelClicked() {
		dismiss();
	}
	
	
}
