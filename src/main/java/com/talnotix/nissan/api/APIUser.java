/*
 * Holds the user's key, Facebook and Twitter identity, tokens and area choices, and moves them
 * between SharedPreferences and the server. restoreUserFromPreference builds a user from stored
 * keys and falls back to the device locale's country, or US, for the area. storeToPreference
 * writes the fields back and commits. saveSession posts the application-wide user's social ids to
 * /api/user_info and fills missing fields from the reply. When the returned user key differs from
 * the stored one, it adopts the new key, clears the API cache and resynchronizes feeds before
 * reporting success.
 */
package com.talnotix.nissan.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.talnotix.nissan.NissanApplication;
import com.talnotix.nissan.util.AreaHelper;
import com.talnotix.nissan.util.AreaHelper.AreaInfo;
import com.talnotix.nissan.util.FeedManager;
import com.talnotix.nissan.util.ViewHelper;

import java.util.HashMap;
import java.util.Locale;

public class APIUser {
	public String userKey;
	public String facebookName;
	public String facebookId;
	public String twitterName;
	public String twitterId;

	public String facebookToken;
	public String twitterToken;

	public String areaCode;
	public String hotTopicAreaCode;

	/**
	 * Defaults the area to the device locale's country, or to "US" when that country has no area;
	 * hotTopicAreaCode stays null here.
	 */
	public APIUser() {
		Locale locale = Locale.getDefault();
		AreaInfo areaInfo = AreaHelper.areaByCode(locale.getCountry());
		if(areaInfo == null){
			areaInfo = AreaHelper.areaByCode("US");	//アメリカに
		}
		areaCode = areaInfo.code;
	}

	/**
	 * Each key missing from preferences yields null, which overwrites the constructor's default
	 * area. That is why the locale fallback is repeated below when nothing was stored.
	 */
	public static APIUser restoreUserFromPreference(Context context){
		APIUser user = new APIUser();
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
		user.userKey = preference.getString("user-key", null);
		user.facebookId = preference.getString("user-facebook-id", null);
		// Name and token are read only when a non-empty id is stored; with no id or an empty one
		// they stay null.
		if(user.facebookId != null && user.facebookId.length() > 0){
			user.facebookName = preference.getString("user-facebook-name", null);
			user.facebookToken = preference.getString("user-facebook-token", null);
		}
		user.twitterId = preference.getString("user-twitter-id", null);
		if(user.twitterId != null && user.twitterId.length() > 0){
			user.twitterName = preference.getString("user-twitter-name", null);
			user.twitterToken = preference.getString("user-twitter-token", null);
		}

		user.areaCode = preference.getString("user-area", null);
		user.hotTopicAreaCode = preference.getString("user-hottopic-area", null);

		if(user.areaCode == null){
			Locale locale = Locale.getDefault();
			AreaInfo areaInfo = AreaHelper.areaByCode(locale.getCountry());
			if(areaInfo == null){
				Log.d("Nissan", "[no area]country=" + locale.getCountry());
				areaInfo = AreaHelper.areaByCode("US");	//アメリカに
			}
			else{
				Log.d("Nissan", "country=" + locale.getCountry() + " area=" + areaInfo.name);
			}
			user.areaCode = areaInfo.code;
		}
		// With no stored hot-topic area it follows the user's area: for example, user-area "US"
		// and no user-hottopic-area give "US" for both.
		if(user.hotTopicAreaCode == null){
			user.hotTopicAreaCode = user.areaCode;
		}
		return user;
	}

	/**
	 * Writes through the application's SharedPreferences and commits synchronously. A null social
	 * id removes that service's id, name and token together, so a later restore sees the service
	 * as unlinked.
	 */
	public void storeToPreference(){
		SharedPreferences preference = NissanApplication.getInstance().getSharedPreferences();
		SharedPreferences.Editor editor = preference.edit();
		editor.putString("user-key", userKey);
		if(facebookId != null){
			editor.putString("user-facebook-id", facebookId);
			editor.putString("user-facebook-name", facebookName);
			editor.putString("user-facebook-token", facebookToken);
		}
		else{
			editor.remove("user-facebook-id");
			editor.remove("user-facebook-name");
			editor.remove("user-facebook-token");
		}
		if(twitterId != null){
			editor.putString("user-twitter-id", twitterId);
			editor.putString("user-twitter-name", twitterName);
			editor.putString("user-twitter-token", twitterToken);
		}
		else{
			editor.remove("user-twitter-id");
			editor.remove("user-twitter-name");
			editor.remove("user-twitter-token");
		}
		editor.putString("user-area", areaCode);
		// A null hot-topic area is written as the main area, matching the fallback in
		// restoreUserFromPreference.
		if(hotTopicAreaCode != null){
			editor.putString("user-hottopic-area", hotTopicAreaCode);
		}
		else{
			editor.putString("user-hottopic-area", areaCode);
		}

		editor.commit();
	}



	public interface APIUserSaveSessionCallback{
		public void onFailed();
		public void onSuccess();
	};

	public static void saveSession(final APIUserSaveSessionCallback callback){
		saveSession("both", callback);
	}
	/**
	 * Acts on the shared user from NissanApplication, not on any particular instance, and reports
	 * asynchronously through callback. Type "both" sends both services, "facebook" sends only
	 * Facebook, and any other value is treated as Twitter.
	 */
	public static void saveSession(final String type, final APIUserSaveSessionCallback callback){
		Log.d("Nissan", "saveSesison!");
		final APIUser user = NissanApplication.getInstance().getAPIUser();
		final HashMap<String, Object> param = new HashMap<String, Object>();
		if(type.equals("both")){
			param.put("facebook_id", user.facebookId);
			param.put("facebook_name", user.facebookName);
			param.put("twitter_id", user.twitterId);
			param.put("twitter_name", user.twitterName);
		}
		else if(type.equals("facebook")){
			param.put("facebook_id", user.facebookId);
			param.put("facebook_name", user.facebookName);
		}
		else{
			param.put("twitter_id", user.twitterId);
			param.put("twitter_name", user.twitterName);
		}
		APIRequest request = APIHelper.getInstance().getRequest("/api/user_info", "POST", param);
		request.setListener(new APIRequest.APIRequestListener(){
			@Override
			public void onFailedRequest(APIRequest request) {
				// On failure, the id and token of the services that were sent are cleared and
				// persisted, so stored state no longer shows them as linked; names are left as
				// they were.
				super.onFailedRequest(request);
				ViewHelper.hideLoading();
				if(type.equals("both")){
					user.facebookId = null;
					user.twitterId = null;
					user.facebookToken = null;
					user.twitterToken = null;
				}
				else if(type.equals("facebook")){
					user.facebookId = null;
					user.facebookToken = null;
				}
				else{
					user.twitterId = null;
					user.twitterToken = null;
				}
				user.storeToPreference();
				callback.onFailed();
			}
			@Override
			public void onCompleteRequest(APIRequest request) {
				super.onCompleteRequest(request);
				Log.d("Nissan", "APIUser:onCompleteRequest");
				// Only fields still null on the user are taken from the response, so local values
				// take precedence over the server's.
				if(user.facebookId == null){
					user.facebookId = request.getString("facebook_id");
				}
				if(user.facebookName == null){
					user.facebookName = request.getString("facebook_name");
				}
				if(user.twitterId == null){
					user.twitterId = request.getString("twitter_id");
				}
				if(user.twitterName == null){
					user.twitterName = request.getString("twitter_name");
				}
				String userKey = request.getString("userkey");
				// A null local key never matches, so a first session always goes through the
				// key-update branch.
				if(user.userKey != null && user.userKey.equals(userKey)){
					ViewHelper.hideLoading();
					user.storeToPreference();
					Log.d("Nissan", "APIUser:callback.onSuccess:204");
					callback.onSuccess();
				}
				else{
					Log.d("Nissan", "SaveSession:update user key");
					// The new key is persisted and handed to APIHelper before the cache is cleared
					// and feeds are resynchronized. Success is reported only after synchronize
					// finishes, and the key-change notification comes after the callback.
					user.userKey = userKey;
					user.storeToPreference();
					APIHelper.getInstance().setUserKey(userKey);
					APIHelper.clearCache(null);
					FeedManager.getInstance().synchronize(new APIRequest.APIRequestListener(){
						@Override
						public void onFinishRequest(APIRequest request) {
							super.onFinishRequest(request);
							ViewHelper.hideLoading();
							Log.d("Nissan", "APIUser:callback.onSuccess:190");
							callback.onSuccess();
							APIHelper.notifyUserKeyChanged();
						}
					});
				}
			}
		});
		request.execute();
	}

	/**
	 * Copies all nine fields from user, replacing this instance's values, nulls included.
	 */
	public void sync(APIUser user){
		userKey = user.userKey;
		facebookId = user.facebookId;
		facebookName = user.facebookName;
		facebookToken = user.facebookToken;
		twitterId = user.twitterId;
		twitterName = user.twitterName;
		twitterToken = user.twitterToken;
		areaCode = user.areaCode;
		hotTopicAreaCode = user.hotTopicAreaCode;
	}
}
