/*
 * Wraps Facebook SDK session handling and Graph calls; each helper carries a string-keyed
 * attribute map that callbacks fill in and hand back through Callback.onResult. openSession opens
 * the active session for publishing, runs a me request, copies the user's id, name and token onto
 * the application's APIUser and saves it; failures close and clear the session. post sends a feed
 * post asynchronously through the SDK. sendLike runs on a new thread and builds Graph URLs by
 * hand, liking a Facebook-hosted object directly or using og.likes for other URLs. The request
 * methods read Session.getActiveSession() and its token, so an opened session must be in place
 * first.
 */
package com.talnotix.nissan.util;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.talnotix.nissan.NissanApplication;
import com.talnotix.nissan.R;
import com.talnotix.nissan.api.APIHelper;
import com.talnotix.nissan.api.APIUser;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class FacebookHelper {
	static FacebookHelper instance;
	
	/**
	 * Result slot for callbacks: keys written in this class are id, name and token (me request),
	 * error or graph (post), and message_id (failed save).
	 */
	private HashMap<String, Object> attributes = new HashMap<String, Object>();
	
	public static interface Callback {
		public void onResult(FacebookHelper helper, Boolean success);
	}
	
	/**
	 * Runs only the first Runnable passed to execute on the AsyncTask background thread; further
	 * arguments are ignored and a null first argument does nothing.
	 */
	class RunnableAsyncTask extends AsyncTask<Runnable, Void, Void> {

		@Override
		protected Void doInBackground(Runnable... params) {
			Runnable r = params[0];
			if(r != null) {
				r.run();
			}
			return null;
		}
		
	}

	/**
	 * A fresh helper per call keeps one me request's attributes apart from another's; the result
	 * arrives later through callback.onResult.
	 */
	public static void reqeustMe(final Callback callback) {
		final FacebookHelper helper = new FacebookHelper();
		helper.callRequestMe(callback);
		
	}
	
	/**
	 * Fires an asynchronous me request on the active session; a non-null user stores id, name and
	 * the session's access token here and reports true, a null user stores nothing and reports
	 * false. callback may be null.
	 */
	private void callRequestMe(final Callback callback) {
		Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
			public void onCompleted(GraphUser user, Response response) {
				Boolean success = false;
				if (user != null) {
					set("id", user.getId());
					set("name", user.getName());
					set("token", Session.getActiveSession().getAccessToken());
					success = true;
				}
				if(callback != null) {
					callback.onResult(FacebookHelper.this, success);
				}
			}
		}).executeAsync();
	}
	
	/**
	 * A null url or message leaves that field out, so both null posts an empty object. callback is
	 * called without a null check: with a null helper on a JSON error, otherwise with a new helper
	 * holding "error" or "graph".
	 */
	public static void post(String url, String message, final Callback callback) {
		JSONObject post = new JSONObject();
		try {
			if(url != null) {
				post.put("link", url);
			}
			if(message != null) {
				post.put("message", message);
			}
		} catch (Exception e) {
			e.printStackTrace();
			callback.onResult(null, false);
			return;
		}
		
		// The response callback builds its own helper because this method is static; success
		// depends only on response.getError() being null.
		Request request = Request.newPostRequest(Session.getActiveSession(), "/me/feed", GraphObject.Factory.create(post), new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				FacebookHelper helper = new FacebookHelper();
				if(response.getError() != null) {
					helper.set("error", response.getError());
					callback.onResult(helper, false);				}
				else {
					helper.set("graph", response.getGraphObject());
					callback.onResult(helper, true);
				}
			}
		});
		request.executeAsync();
		
	}
	
	public FacebookHelper set(String key, Object obj) {
		attributes.put(key, obj);
		return this;
	}
	
	/**
	 * containsKey makes a key explicitly set to null return null rather than defaultValue.
	 */
	public Object get(String key, Object defaultValue) {
		if(attributes.containsKey(key)) {
			return attributes.get(key);
		}
		return defaultValue;
	}
	
	public Object get(String key) {
		return get(key, null);
	}
	
	/**
	 * True only for an active, not-closed session whose granted permissions include
	 * publish_stream; a session lacking it returns false.
	 */
	public Boolean checkSession() {
		Session session = Session.getActiveSession();
		if(session == null || session.isClosed()) {
			return false;
		}
		List<String> permissions = session.getPermissions();
		
		for(String permission : permissions) {
			if(permission.equals("publish_stream")) {
				return true;
			}
		}
		return false;
		
	}
	
	/**
	 * Closing and clearing the token, then unsetting the active session, makes the next
	 * openSession build a new Session.
	 */
	public void cleanSession() {
		Session session = Session.getActiveSession();
		if(session != null) {
			session.closeAndClearTokenInformation();
			Session.setActiveSession(null);
		}
	}
	
	/**
	 * Reuses the active session unless it is missing or closed. c is called on login failure, on
	 * a failed me request (which closes the session), on the save result, or when opening throws.
	 * In any other state that is not opened, it is only logged and c is never called.
	 */
	public void openSession(Activity sourceActivity, final Callback c) {
		// publish_stream is the sole permission requested; checkSession looks for the same name.
		List<String> permissons = new ArrayList<String>();
		permissons.add("publish_stream");
		Session session = Session.getActiveSession();
		// A missing or closed session is replaced by a new one tied to sourceActivity; any other
		// active session is reused.
		if(session == null || session.isClosed()) {
			session = new Session(sourceActivity);
		}
		
		final Session.OpenRequest request = new Session.OpenRequest(sourceActivity);
		request.setPermissions(permissons);
		request.setCallback(new Session.StatusCallback() {
			
            @Override
            public void call(final Session session, SessionState state, Exception exception) {
            	Log.d("Nissan", "[facebook]finish=" + state);
            	if(state == SessionState.CLOSED_LOGIN_FAILED) {
            		if(c != null) {
            			c.onResult(FacebookHelper.this, false);
            		}
            		return;
            	}
            	Log.d("Nissan", "[facebook]maybe ok");
            	//保存
            	Session.setActiveSession(session);
            	// The session was made active just above because callRequestMe reads
            	// Session.getActiveSession(), not this callback's session argument.
            	if(session.isOpened()) {
	            	callRequestMe(new Callback() {
	            		@Override
	                    public void onResult(FacebookHelper helper, Boolean success) {
	            			if(!success) {
	            				cleanSession();
	            				if(c != null) {
	            					c.onResult(FacebookHelper.this, false);
	            				}
	            				return;
	            			}
	            			// On success the me result goes onto the shared APIUser, and
	            			// saveSession("facebook") decides the outcome: onSuccess reports true,
	            			// onFailed clears the session and stores the error_account resource
	            			// id, as a string, under message_id before reporting false.
	            			APIUser user = NissanApplication.getInstance().getAPIUser();
	            			user.facebookId = (String) helper.get("id");
	            			user.facebookName = (String) helper.get("name");
	            			user.facebookToken = (String) helper.get("token");
	            			APIUser.saveSession("facebook", new APIUser.APIUserSaveSessionCallback() {

								@Override
								public void onSuccess() {
									Log.d("Nissan", "[facebook]call onSuccess");
				            		if(c != null) {
				            			c.onResult(FacebookHelper.this, true);
				            		}
									
								}

								@Override
								public void onFailed() {
									cleanSession();
									set("message_id", String.valueOf(R.string.error_account));
				            		if(c != null) {
				            			c.onResult(FacebookHelper.this, false);
				            		}
								}
	            				
	            			});
	            			
	            		}
	            	});
            	}
            	else {
            		Log.d("Nissan", "[facebook]not opened");
            	}
            }

        });
		
		try {
			// openForPublish reports through the status callback above; if it throws instead, the
			// session is cleared and c gets false synchronously.
			session.openForPublish(request);
		} catch (Exception e) {
			e.printStackTrace();
			cleanSession();
			if(c != null) {
    			c.onResult(FacebookHelper.this, false);
    		}
		}
	}
	
	public void sendLike(final String url, final Boolean like) {
		doInBackground(new Runnable() {
			@Override
			public void run() {
				Log.d("Nissan", "[facebook]sendLike");
				if(url.indexOf("www.facebook.com") >= 0) {
					sendLikeFacebookObject(url, like);
				}
				else {
					if(!like) {
						//like取り消しの場合
						deleteLike(url);
					}
					else {
						String theWholeUrl = String.format("https://graph.facebook.com/me/og.likes?object=%s&access_token=%s", Uri.encode(url), Session.getActiveSession().getAccessToken());
						// Only the like case reaches here, so method resolves to POST.
						String method = like ? "POST" : "DELETE";
						
						
		
						String res = APIHelper.getInstance().sendRequest(theWholeUrl, method);
						Log.d("Nissan", "Result=" + res);
					}
					
				}
			}
			
		});
	}
	
	/**
	 * Unliking a non-Facebook URL takes two steps: GET me/og.likes for the object and take
	 * data[0].id, then DELETE that id. Bad JSON or an empty data array ends after printing the
	 * stack trace.
	 */
	private void deleteLike(String url) {
		if(url.indexOf("www.facebook.com") >= 0) {
			sendLikeFacebookObject(url, false);
		}
		else {
			//まずオブジェクトIDを取得して
			String theWholeUrl = String.format("https://graph.facebook.com/me/og.likes?object=%s&access_token=%s", Uri.encode(url), Session.getActiveSession().getAccessToken());
			Log.d("Nissan", "WholeUrl=" + maskToken(theWholeUrl));
			String res = APIHelper.getInstance().sendRequest(theWholeUrl, "GET");
			
			//DELETEのリクエストを送る
			String objId;
			try {
				objId = new JSONObject(res).getJSONArray("data").getJSONObject(0).getString("id");
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			if(objId == null) {
				//ない
				Log.d("Nissan", "オブジェクトIDが取れない");
			}
			
			theWholeUrl = String.format("https://graph.facebook.com/%s?access_token=%s", objId, Session.getActiveSession().getAccessToken());
			Log.d("Nissan", "WholeUrl=" + maskToken(theWholeUrl));
			res = APIHelper.getInstance().sendRequest(theWholeUrl, "DELETE");
			Log.d("Nissan", "Result=" + res);
			
			
		}
	}
	
	/**
	 * Extracts a Graph object id from a Facebook URL, then POSTs (like) or DELETEs (unlike) its
	 * /likes edge. In a query string the first matching pair wins: fbid gives its value, set
	 * containing "a." gives the part after the first dot, v on photo.php URLs gives its value.
	 * Example: ?fbid=123&set=a.456.789 yields 123; ?set=a.456.789 yields 456.
	 */
	private void sendLikeFacebookObject(String url, Boolean _like) {
		String obj_id = null;
		//urlを分解
		if(url.indexOf("?") > 0) {
			String uri = url.substring(url.indexOf("?") + 1);
			String[] pairs = uri.split("&");
			for (String pair : pairs) {
			    // A pair without "=" has no elements[1]; the exception lands in the catch and
			    // abandons the like.
			    String[] elements = pair.split("=");
			    String key, value;
				try {
					key = URLDecoder.decode(elements[0], "UTF-8");
					value = URLDecoder.decode(elements[1], "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			    if(key.equals("fbid")) {
			    	obj_id = new String(value);
			    	break;
			    }
			    else if(key.equals("set") && value.indexOf("a.") >= 0) {
			    	String[] vals = value.split("\\.");
			    	if(vals.length > 1) {
			    		obj_id = vals[1];
			    	}
			    	else {
			    		obj_id = null;
			    	}
			    	break;
			    }
			    else if(url.indexOf("photo.php") > 0 && key.equals("v")) {
			    	obj_id = new String(value);
			    	break;
			    }
			}
		}
		//幹事の普通のURL
		else if(url.indexOf("/posts/") > 0) {
			// Without a query string, everything after /posts/ is the id, e.g. .../posts/987
			// yields 987.
			obj_id = url.substring(url.indexOf("/posts/") + "/posts/".length());
		}
		// Album-photo fallback takes the last non-empty segment without "?":
		// .../photos/a.1.2.3/456/?type=3 matches no query key, then skips "?type=3" and yields
		// 456.
		if(obj_id == null && url.indexOf("/photos/a") > 0) {
			String[] suffixs = url.split("\\/");
			for(int i = suffixs.length - 1; i >= 0; i--) {
				if(suffixs[i].length() > 0 && !suffixs[i].contains("?")) {
					obj_id = suffixs[i];
					break;
				}
			}
		}
		
		
		if(obj_id != null) {
			
			//urlを加工
			String theWholeUrl = String.format("https://graph.facebook.com/%s/likes?access_token=%s", obj_id, Session.getActiveSession().getAccessToken());
			Log.d("Nissan", "WholeUrl=" + maskToken(theWholeUrl));
			
			//リクエスト送信
			String method = _like ? "POST" : "DELETE";
			
	
			String res = APIHelper.getInstance().sendRequest(theWholeUrl, method);
			Log.d("Nissan", "Result=" + res);
		}
		else {
			Log.d("Nissan", "[facebook][failed]objId is null:" + url);
		}
	}
	
	//ログにアクセストークンを出さないよう伏せる
	private static String maskToken(String url) {
		// Everything from the last access_token= onward is replaced, e.g. ...?access_token=abc
		// becomes ...?access_token=***; later parameters are dropped too.
		int index = url.lastIndexOf("access_token=");
		if(index < 0) {
			return url;
		}
		return url.substring(0, index) + "access_token=***";
	}
	
	/**
	 * A new Thread per call; nothing is returned, so outcomes appear only in the log.
	 */
	void doInBackground(Runnable r) {
   	    (new Thread(r)).start();
	}
	
}
