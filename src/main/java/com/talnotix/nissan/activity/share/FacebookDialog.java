package com.talnotix.nissan.activity.share;

import android.support.v4.app.DialogFragment;

import com.googlecode.androidannotations.annotations.EFragment;
import com.talnotix.nissan.R;

@EFragment(R.layout.dialog_share_facebook)
public class FacebookDialog extends DialogFragment {
}
