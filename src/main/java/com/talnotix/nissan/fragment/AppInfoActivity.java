/*
 * About screen fragment: shows the app's version name in a formatted string and opens the license
 * screen on request.
 */
package com.talnotix.nissan.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.ViewById;
import com.talnotix.nissan.FragmentBase;
import com.talnotix.nissan.MainActivity;
import com.talnotix.nissan.R;
import com.talnotix.nissan.activity.LicenseInfoActivity_;

@EFragment(R.layout.view_about)
public class AppInfoActivity extends FragmentBase {
	@ViewById
	TextView headerText;
	@ViewById
	TextView versionText;

	@AfterViews
	void initView(){
		headerText.setText(R.string.title_about);
		// Reads the version from the package manager for this fixed package name; if the lookup
		// throws, the exception is swallowed and versionText is left unchanged.
		try{
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo("com.talnotix.nissan", PackageManager.GET_META_DATA);
			versionText.setText(getString(R.string.about_app01, pInfo.versionName));
		}catch(Exception e){

		}
	}

	@Click
	void headerMenuButtonClicked(){
		FragmentActivity activity = getActivity();
		if(activity instanceof MainActivity){
			((MainActivity)activity).openMenu();
		}
	}

	/**
	 * Bound to the licenseButton view; starts LicenseInfoActivity_ through nextActivity from
	 * FragmentBase.
	 */
	@Click
	void licenseButtonClicked(){
		nextActivity(LicenseInfoActivity_.class).start();
	}

}
