/*
 * Drives the settings screen, which shows the user's area, the linked Facebook and Twitter account
 * names and a logout button. onResume reads the shared APIUser from NissanApplication and redraws
 * every field from it. The two link flows copy the id, name and token they get onto that same user
 * object, then call saveSession. On success saveSession calls reload, which runs onResume again on
 * the UI thread; on failure it shows an error and clears only the session of the service that
 * failed. Logout wipes the user, both social sessions and the API user key, then replaces this
 * screen with the init activity.
 */
package com.talnotix.nissan.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.ViewById;
import com.talnotix.nissan.FragmentBase;
import com.talnotix.nissan.MainActivity;
import com.talnotix.nissan.NissanApplication;
import com.talnotix.nissan.R;
import com.talnotix.nissan.activity.InitActivity_;
import com.talnotix.nissan.activity.SettingAreaSelectActivity_;
import com.talnotix.nissan.api.APIHelper;
import com.talnotix.nissan.api.APIUser;
import com.talnotix.nissan.util.AreaHelper;
import com.talnotix.nissan.util.FacebookHelper;
import com.talnotix.nissan.util.TwitterHelper;
import com.talnotix.nissan.util.ViewHelper;

@EFragment(R.layout.view_setting)
public class SettingActivity extends FragmentBase {
	@ViewById TextView userNameFb;
	@ViewById TextView userNameTw;
	@ViewById View btnLogout;
	@ViewById TextView headerText;
	@ViewById TextView textChooseArea;
	
	@AfterViews
	void initView(){
		headerText.setText(R.string.title_settings);
		// Logout starts hidden; onResume shows it only when a Facebook or Twitter id is present.
		btnLogout.setVisibility(View.GONE);
	}

	@Click void headerMenuButtonClicked(){
		// The menu opens only when the host is MainActivity; under any other host the tap does
		// nothing.
		FragmentActivity activity = getActivity();
		if(activity instanceof MainActivity){
			((MainActivity)activity).openMenu();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		APIUser user = NissanApplication.getInstance().getAPIUser();
		
		// Without a user the area falls back to the code "JP", and its display name comes from
		// AreaHelper.
		String selectedArea = "JP";
		if(user != null){
			selectedArea = user.areaCode;
		}
		
		AreaHelper.AreaInfo areaInfo = AreaHelper.areaByCode(selectedArea);
		textChooseArea.setText(areaInfo.name);
		
		if(user.facebookId != null || user.twitterId != null){
			btnLogout.setVisibility(View.VISIBLE);
		}else{
			btnLogout.setVisibility(View.GONE);
		}
		
		// A name appears only when both id and name are set. It is black when a token exists and
		// gray when the account is known but has no token. INVISIBLE keeps the row's layout space,
		// where GONE would collapse it.
		if(user.facebookId != null && user.facebookName != null){
			userNameFb.setText(user.facebookName);
			userNameFb.setVisibility(View.VISIBLE);
			userNameFb.setTextColor(user.facebookToken != null ? Color.BLACK : getResources().getColor(R.color.text_gray));
			// Only whether the token is present is logged, never its value.
			Log.d("Nissan", "fbToken=" + (user.facebookToken != null ? "set" : "null"));
		}else{
			userNameFb.setVisibility(View.INVISIBLE);
		}
		if(user.twitterId != null && user.twitterName != null){
			userNameTw.setText(user.twitterName);
			userNameTw.setVisibility(View.VISIBLE);
			userNameTw.setTextColor(user.twitterToken != null ? Color.BLACK : getResources().getColor(R.color.text_gray));
		}else{
			userNameTw.setVisibility(View.INVISIBLE);
		}
	}
	@Click
	void setAreaClicked(){
		// When the area picker returns, onResume runs again and shows the new area name.
		nextActivity(SettingAreaSelectActivity_.class).start();
	}
	@Click
	void btnLogoutClicked(){
		// Only OK runs doLogout; Cancel, and with setCancelable true also the back key, just close
		// the dialog.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

		alertDialogBuilder.setMessage(getString(R.string.dialog_logout));

		alertDialogBuilder.setNegativeButton(getString(R.string.text_cancel),new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		
		alertDialogBuilder.setPositiveButton(getString(R.string.text_ok),new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				doLogout();
			}
		});
		
		alertDialogBuilder.setCancelable(true);

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	@Click void setFbClicked(){
		APIUser user = NissanApplication.getInstance().getAPIUser();
		// A tap does something only while no Facebook token is stored; with allowLoginUI true the
		// SDK may show its login screen. An opened session becomes the active one and leads on to
		// the profile request.
		if(user.facebookToken == null){
			Session.openActiveSession(this.getActivity(), true, new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if(session.isOpened()){
						Session.setActiveSession(session);
						onFacebookSessionSuccess();
					}else{
						ViewHelper.hideLoading();
						if(exception != null){
							exception.printStackTrace();
						}
					}
				}
			});
		}
	}
	@Click void setTwClicked(){
		APIUser user = NissanApplication.getInstance().getAPIUser();
		if(user.twitterToken == null){
			// The loading indicator stays up until the save that follows the session callback.
			ViewHelper.showLoading(getActivity());
			final TwitterHelper helper = new TwitterHelper(getActivity());
			helper.openSession(new Runnable() {
				@Override
				public void run() {
					APIUser user = NissanApplication.getInstance().getAPIUser();
					// The runnable copies the helper's values onto the shared user before saving,
					// so the save sends the new account.
					user.twitterId = (String)helper.get("id");
					user.twitterName = (String)helper.get("name");
					user.twitterToken = (String)helper.get("token");
					saveSession("twitter");
				}
			});
		}
	}
	/**
	 * The refresh is posted to the UI thread because it is reached from login and save callbacks.
	 * It reuses onResume to redraw, and does nothing once the screen is gone.
	 */
	void reload(){
		// Callbacks can arrive after the fragment is detached, and then getActivity is null.
		if(getActivity() == null) return;
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				onResume();
			}
		});
	}

	
	void onFacebookSessionSuccess(){
		ViewHelper.showLoading(getActivity());
		// A failed profile request only hides the loading indicator. A successful one copies id,
		// name and token and saves them under "facebook".
		FacebookHelper.reqeustMe(new FacebookHelper.Callback() {
			@Override
			public void onResult(FacebookHelper helper, final Boolean success) {
				if(!success){
					ViewHelper.hideLoading();
				}else{
					APIUser user = NissanApplication.getInstance().getAPIUser();
					user.facebookId = (String)helper.get("id");
					user.facebookName = (String)helper.get("name");
					user.facebookToken = (String)helper.get("token");
					saveSession("facebook");
				}
			}
		});
	}
	
	/**
	 * type picks which session is cleared on failure: "twitter" or "facebook". Any other value, or
	 * null, clears nothing.
	 */
	void saveSession(final String type){
		APIUser.saveSession(type, new APIUser.APIUserSaveSessionCallback() {
			@Override
			public void onSuccess() {
				reload();
			}
			@Override
			public void onFailed() {
				NissanApplication.getInstance().showErrorMessage(getActivity(), getString(R.string.error_account));
				if(type != null && type.equals("twitter")){
					new TwitterHelper(getActivity()).clearSession();
				}
				if(type != null && type.equals("facebook")){
					new FacebookHelper().cleanSession();
				}
			}
		});
	}
	
	void doLogout(){
		// The local user is reset and both sessions cleared before the user key is nulled.
		// startAndFinish then closes this activity, so back cannot return to settings.
		NissanApplication.getInstance().resetUser();
		new TwitterHelper(getActivity()).clearSession();
		new FacebookHelper().cleanSession();
		APIHelper.getInstance().setUserKey(null);
		nextActivity(InitActivity_.class).startAndFinish();
	}
}
