/*
 * Singleton that builds API requests, keeps a small file cache and tracks user-key observers.
 * getRequest resolves a path against the base URL, appends a signed access token for the user key,
 * turns parameters into form fields and attaches basic-auth credentials. It returns an APIRequest
 * that the caller executes. Cached responses are text files in the app cache directory that expire
 * an hour after their last write. The instance is created lazily on the first getInstance call,
 * which also creates the Handler that delivers user-key change notices.
 */
package com.talnotix.nissan.api;

import android.os.Handler;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;

import com.talnotix.nissan.NissanApplication;
import com.talnotix.nissan.R;
import com.talnotix.nissan.util.FeedManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class APIHelper {
	private String baseURL;
	private Boolean isAuth = false;
	private String authUser;
	private String authPass;
	private String userKey;
	/**
	 * 60 × 60 × 1000 = 3,600,000 ms. getCache treats a file as fresh until its modification time
	 * plus this value.
	 */
	private static long CACHE_LIFE =  60 * 60 * 1000;	//キャッシュクリア期間（ミリ秒）
	private static APIHelper instance;
	/**
	 * A plain list, so an observer added twice is called twice on each notice.
	 */
	private ArrayList<UserKeyChangeObserver> userKeyChangeObserverList = new ArrayList<APIHelper.UserKeyChangeObserver>();
	/**
	 * Created in initialize, so it is bound to the looper of the thread that first calls
	 * getInstance, and notices run on that thread.
	 */
	Handler handler;

	private APIHelper() { }

	/**
	 * Picks the endpoint from the build flag and loads basic-auth credentials only when API
	 * authentication is on.
	 */
	private void initialize() {
		if(NissanApplication.DEVELOP) {
			baseURL = "http://api-dev.example";
		} else {
			baseURL = "https://api.example";
		}
		isAuth = NissanApplication.API_AUTH;
		if(isAuth) {
			authUser = "YOUR_AUTH_USER";
			authPass = "YOUR_AUTH_PASS";
		}
		Log.d("Nissan",String.format("auth:%s", isAuth));
		
		handler = new Handler();
	}

	/**
	 * The shorter overloads default, in turn, to GET, to no parameters and to the stored user key.
	 */
	public APIRequest getRequest(String url) {
		return getRequest(url,"GET");
	}
	public APIRequest getRequest(String url,String method) {
		return getRequest(url,method,null);
	}
	public APIRequest getRequest(String url,String method,HashMap<String,Object> params) {
		return getRequest(url,method,this.userKey,params);
	}
	public APIRequest getRequest(String url,String method,String userKey,HashMap<String,Object> params) {
		String full_url;
		// A URL that already contains the base URL is used as given, so callers may pass either a
		// path or a full URL.
		if(url.indexOf(baseURL) < 0) {
			full_url = baseURL + url;
		} else {
			full_url = url;
		}

		// With no user key the URL stays unsigned. A new token is made for each request because it
		// embeds the current time.
		if(userKey != null) {
		try {
			// Picks the separator so that an existing query string is kept: "/a?p=1" becomes
			// "/a?p=1&access_token=…" and "/a" becomes "/a?access_token=…".
			if(full_url.indexOf("?") >= 0) {
				full_url += "&access_token=" + URLEncoder.encode(getAccessToken(userKey),"UTF-8");
			} else {
				full_url += "?access_token=" + URLEncoder.encode(getAccessToken(userKey),"UTF-8");
			}
		} catch (Exception e) {
		}
		}

		APIRequest request = new APIRequest(full_url,method);

		// Null values are skipped. Arrays and ArrayLists become repeated fields named key[]; for
		// example, ids=[1,2] adds "ids[]"="1" and "ids[]"="2". Arrays must be String[], and any
		// other value must be a String for the casts to hold.
		if(params != null) {
			for (Map.Entry<String,Object> param : params.entrySet()) {
				Object value = param.getValue();
				if(value != null) {
					if(value.getClass().isArray()) {
						String key = String.format("%s[]", param.getKey());
						String[] values = (String[]) value;
						for (Object obj : values) {
							if(obj != null) request.addPostParam(key, obj.toString());
						}
					} else if (value instanceof ArrayList<?>) {
						String key = String.format("%s[]", param.getKey());
						ArrayList val = (ArrayList)value;
						for (Object obj : val) {
							request.addPostParam(key, obj.toString());
						}
					} else {
						request.addPostParam(param.getKey(), (String) param.getValue());
					}
				}
			}
		}

		// Credentials are copied onto the request so that APIRequestTask can set up basic
		// authentication.
		if(isAuth) {
			request.authUser = authUser;
			request.authPass = authPass;
		}

		return request;
	}

	public String getUserKey() {
		return userKey;
	}

	/**
	 * Only stores the key used by the shorter getRequest overloads. Observers are told only
	 * through notifyUserKeyChanged.
	 */
	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	/**
	 * The token has the form signature.payload. The payload is Base64 of
	 * {"token":key,"time":seconds}, and the signature is the lowercase hex HMAC-SHA256 of that
	 * payload string, keyed by the application's API secret. Base64.DEFAULT wraps its output with
	 * newlines, which the URL encoding in getRequest escapes.
	 */
	public String getAccessToken(String userKey) {
		// Seconds since the epoch, cast to int and written in decimal; for example,
		// 1,500,000,000,123 ms gives "1500000000".
		String time = String.format("%d",(int) (System.currentTimeMillis() / 1000L));
		String key = NissanApplication.API_SECRET;
		JSONObject json = new JSONObject();
		try {
			json.put("token", userKey);
			json.put("time", time);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String base64 = Base64.encodeToString(json.toString().getBytes(), Base64.DEFAULT);
		String signature = getHashString(base64, key);
		return String.format("%s.%s", signature,base64);
	}
	/**
	 * Returns 64 hex characters (32 HMAC bytes, each as two digits), or null when the MAC cannot
	 * be built.
	 */
	public String getHashString(String base64String ,String salt) {
		try {
	        SecretKeySpec sk = new SecretKeySpec(salt.getBytes(), "HmacSHA256");
	        Mac mac = Mac.getInstance("HmacSHA256");
	        mac.init(sk);
	        byte[] rawHmac = mac.doFinal(base64String.getBytes());
	        byte[] bytes = new Hex().encode(rawHmac);
	        return new String(bytes, "ISO-8859-1");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Creates and initializes the instance on the first call, without synchronization. That first
	 * call fixes which thread's looper the handler uses.
	 */
	public static APIHelper getInstance() {
		if(instance == null) {
			instance = new APIHelper();
			instance.initialize();
		}
		return instance;
	}

	/**
	 * Synchronous variant: runs on the calling thread and returns the body as UTF-8 text, or null
	 * on any exception. It handles GET, POST and DELETE, and a POST sends no body here.
	 */
	public String sendRequest(String url,String method) {
		// 例外が発生すると通信できないため、予め設定が必要
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		Log.d("Nissan","sendRequest=[" + method + "]" + url);

		HttpUriRequest request = null;
		if(method.equals("GET")) {
			request = new HttpGet(url);
		}
		if(method.equals("POST")) {
			request = new HttpPost(url);
		}
		if(method.equals("DELETE")) {
			request = new HttpDelete(url);
		}
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse res;
		String result = null;
		try {
			res = httpClient.execute(request);
			result = EntityUtils.toString(res.getEntity(), "UTF-8");
			Log.d("Nissan", " -> response=" + res.getStatusLine());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The overloads split by argument: given content they write the cache, given only a key they
	 * read it back as JSON.
	 */
	public static void cache(String key,JSONHelper result) {
		cache(key,result.toJSONString());
	}
	/**
	 * Writes to api_cache/<key>.cache.txt, replacing any earlier file and so restarting its
	 * one-hour life. An unwritable directory or file is only logged.
	 */
	public static void cache(String key,String content) {
		File cacheDir = NissanApplication.getInstance().getCacheDir();
		File apiCacheDir = new File(cacheDir,"api_cache");
		if(!apiCacheDir.exists()) {
			apiCacheDir.mkdir();
		}
		File file = new File(apiCacheDir,key + ".cache.txt");
		if(!apiCacheDir.canWrite() || (file.exists() && !file.canWrite())) {
			Log.d("Nissan","キャッシュ作成失敗(can write is false)");
		} else {
			try {
				FileOutputStream fOut = new FileOutputStream(file);
				try (OutputStreamWriter osw = new OutputStreamWriter(fOut)) {
					osw.write(content);
					osw.flush();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Returns null when there is no fresh entry or its text is not a JSON object.
	 */
	public static JSONHelper cache(String key) {
		String cache = getCache(key);
		JSONHelper helper = null;
		if(cache != null) {
			try {
				JSONObject object = new JSONObject(cache);
				helper = new JSONHelper(object);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return helper;
	}
	public static String getCache(String key) {
		String result = null;
		File cacheDir = NissanApplication.getInstance().getCacheDir();
		File apiCacheDir = new File(cacheDir,"api_cache");
		File file = new File(apiCacheDir,key + ".cache.txt");
		if(file.exists()) {
			long lastModfied = file.lastModified();
			Date date = new Date(lastModfied + CACHE_LIFE);
			// An entry is fresh while now is not past lastModified + CACHE_LIFE. For example, a
			// file written at 10:00 is read until 11:00 and ignored after that, though it is not
			// deleted.
			if(!date.before(new Date())) {
				Log.d("Nissan","[cache]" + key + " will be survive at " + date.toString() + " in " + file.getAbsolutePath());
				try {
					String line;
					StringBuilder strs = new StringBuilder();
					try (BufferedReader br = new BufferedReader(new FileReader(file))) {
						// readLine drops line breaks, so multi-line content comes back joined.
						// JSON written by cache still parses.
						while ((line = br.readLine()) != null) {
						    strs.append(line);
						}
					}
					result = strs.toString();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	/**
	 * A key deletes one entry. A null key deletes every plain file in the cache directory and also
	 * calls FeedManager's clear.
	 */
	public static void clearCache(String key) {
		File cacheDir = NissanApplication.getInstance().getCacheDir();
		File apiCacheDir = new File(cacheDir,"api_cache");
		if(key != null) {
			File file = new File(apiCacheDir,key + ".cache.txt");
			file.delete();
		} else if (apiCacheDir.listFiles() != null) {
			for (File f : apiCacheDir.listFiles()) {
				if(!f.isDirectory()) f.delete();
			}
			FeedManager.getInstance().clear();
		}
	}

	/**
	 * Timestampを日付の文字列に変換する
	 * @param dateValue : UNIX時間（秒）
	 */
	public static String dateText(Integer dateValue) {

		final String FORMAT_JA = "%s年%s月%s日 (%s)";
		final String FORMAT_EN = "%s, %s %d, %d";

		// Multiplying by 1000L widens to long before multiplying, so large second counts do not
		// overflow int. Calendar uses the device's default time zone.
		Date date = new Date(dateValue*1000L);

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		String s;
		// Uses the Japanese format when the language string resource is "ja" and the English one
		// otherwise.
		if(NissanApplication.getInstance().getString(R.string.language).equals("ja")) {
			String week_ja = "";
			switch(cal.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.MONDAY:
				week_ja = "月"; break;
			case Calendar.TUESDAY:
				week_ja = "火"; break;
			case Calendar.WEDNESDAY:
				week_ja = "水"; break;
			case Calendar.THURSDAY:
				week_ja = "木"; break;
			case Calendar.FRIDAY:
				week_ja = "金"; break;
			case Calendar.SATURDAY:
				week_ja = "土"; break;
			case Calendar.SUNDAY:
				week_ja = "日"; break;
			}
			// Calendar months start at 0, hence the +1: March is 2 in Calendar and prints as 3.
			s = String.format(FORMAT_JA,cal.get(Calendar.YEAR),cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH),week_ja);
		} else {
			String week_en = "";
			switch(cal.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.MONDAY:
				week_en = "Monday"; break;
			case Calendar.TUESDAY:
				week_en = "Tuesday"; break;
			case Calendar.WEDNESDAY:
				week_en = "Wednesday"; break;
			case Calendar.THURSDAY:
				week_en = "Thursday"; break;
			case Calendar.FRIDAY:
				week_en = "Friday"; break;
			case Calendar.SATURDAY:
				week_en = "Saturday"; break;
			case Calendar.SUNDAY:
				week_en = "Sunday"; break;
			}
			String month_en = "";
			switch(cal.get(Calendar.MONTH)) {
			case Calendar.JANUARY:
				month_en = "Jan."; break;
			case Calendar.FEBRUARY:
				month_en = "Feb."; break;
			case Calendar.MARCH:
				month_en = "Mar."; break;
			case Calendar.APRIL:
				month_en = "Apr."; break;
			case Calendar.MAY:
				month_en = "May."; break;
			case Calendar.JUNE:
				month_en = "Jun."; break;
			case Calendar.JULY:
				month_en = "Jul."; break;
			case Calendar.AUGUST:
				month_en = "Aug."; break;
			case Calendar.SEPTEMBER:
				month_en = "Sep."; break;
			case Calendar.OCTOBER:
				month_en = "Oct."; break;
			case Calendar.NOVEMBER:
				month_en = "Nov."; break;
			case Calendar.DECEMBER:
				month_en = "Dec."; break;
			}
			// Gives the full weekday, the abbreviated month with a period, the day, then the year.
			s = String.format(FORMAT_EN,week_en,month_en,cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.YEAR));
		}
		return s;
	}

	public static interface UserKeyChangeObserver {
		public void onUserKeyChanged();
	}
	/**
	 * Posting to the handler runs the observers on the handler's thread after the caller returns.
	 * The list is read when the runnable runs, so observers added before then are included.
	 */
	public static void notifyUserKeyChanged() {
		getInstance().handler.post(new Runnable() {
			@Override
			public void run() {
				for (UserKeyChangeObserver observer : getInstance().userKeyChangeObserverList) {
					if(observer != null) {
						observer.onUserKeyChanged();
					}
				}
			}
		});
	}
	/**
	 * Observers are held until removeObserver, which removes the first equal entry.
	 */
	public static void addObserve(UserKeyChangeObserver observer) {
		getInstance().userKeyChangeObserverList.add(observer);
	}
	public static void removeObserver(UserKeyChangeObserver observer) {
		getInstance().userKeyChangeObserverList.remove(observer);
	}
}
