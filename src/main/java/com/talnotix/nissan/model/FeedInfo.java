/*
 * Parses feed source descriptions from JSON into FeedInfo objects. It normalizes url, language,
 * type and areas, and fills title, id and topic area from fallbacks when they are absent. The
 * instance methods then test area membership, pick a small type icon and encode the id.
 */
package com.talnotix.nissan.model;

import android.util.Base64;

import com.talnotix.nissan.R;
import com.talnotix.nissan.api.JSONHelper;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedInfo implements Serializable {
	public enum FeedType {
		TYPE_WEB, TYPE_FACEBOOK, TYPE_YOUTUBE, TYPE_TWITTER, TYPE_TOPIC, TYPE_NEWS;
	}
	
	public String id;
	public String icon;
	public String title;
	public String signature;
	public String url;
	public String iconURL;
	public String imageURL;
	public Integer entryCount;
	public FeedType type;
	public String[] areas;
	public String language;

	public String checkDate;
	public String createDate;
	public String updateDate;
	
	public String keyword;
	public String[] keywords;
	public String[] feeds;
	
	public String topicArea;
	
	/**
	 * An exception inside the outer try stops parsing at that point, but the partly filled object
	 * is still returned rather than null.
	 */
	public static FeedInfo objectByJSONObject(JSONObject json) {
		FeedInfo obj = new FeedInfo();
		JSONHelper dic = new JSONHelper(json);
		try {
			obj.id = dic.getString("id");
			obj.icon = dic.getString("icon");
			obj.title = dic.getString("title");
			obj.signature = dic.getString("signature");
			obj.url = dic.getString("url");
			if (obj.url != null) {
				obj.url = obj.url.replaceAll("https?://", "");
			}
			
			obj.language = dic.getString("language");
			if (obj.language != null) {
				obj.language = obj.language.toLowerCase();
			}
			obj.entryCount = dic.getInt("count");
			
			String type = dic.getString("type");
			// Unrecognized type strings fall back to TYPE_FACEBOOK; TYPE_NEWS is never assigned
			// here.
			obj.type = FeedType.TYPE_FACEBOOK;
			if (type.equals("youtube")) {
				obj.type = FeedType.TYPE_YOUTUBE;
			}
			
			if (type.equals("facebook")) {
				obj.type = FeedType.TYPE_FACEBOOK;
			}
			
			if (type.equals("website")) {
				obj.type = FeedType.TYPE_WEB;
			}
			
			if (type.equals("topic")) {
				obj.type = FeedType.TYPE_TOPIC;
			}
			
			if (type.equals("twitter")) {
				obj.type = FeedType.TYPE_TWITTER;
			}
			
			try {
				JSONArray array = dic.getArray("areas").getJSONArray();
				ArrayList<String> areaList = new ArrayList<String>();
				for (int i = 0 ; i < array.length() ; i ++) {
					// Area codes are uppercased except the "_global_" marker, which keeps its
					// case. A missing or malformed "areas" array leaves areas null without
					// stopping the parse.
					if (array.getString(i).equals("_global_")) {
						areaList.add(array.getString(i));
					}
					else {
						areaList.add(array.getString(i).toUpperCase());
					}
					
				}
				obj.areas = areaList.toArray(new String[0]);
				
			}
			catch (Exception e) {
			}
			
			if (obj.language != null) {
				// Keeps only the primary language tag: "en-US" is lowercased to "en-us" earlier,
				// then cut here to "en".
				if (obj.language.indexOf("-") >= 0) {
					obj.language = obj.language.substring(0, obj.language.indexOf("-"));
				}
			}
			
			if (obj.type == FeedType.TYPE_TOPIC) {
				try {
					obj.topicArea = json.getString("area");
				}
				catch (Exception e) {
				}
				
				// Topic feeds use the explicit "area" value, or else the first listed area.
				if (obj.topicArea == null && obj.areas != null && obj.areas.length > 0) {
					obj.topicArea = obj.areas[0];
				}
			}
			
			obj.keyword = dic.getString("keyword");
			
			if (obj.title == null) {
				obj.title = obj.keyword;
			}
			
			if (obj.id == null) {
				obj.id = obj.signature;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	public static FeedInfo[] listByJSONObject(JSONArray array) {
		ArrayList<FeedInfo> list = new ArrayList<FeedInfo>();
		for (int i = 0 ; i < array.length() ; i ++) {
			try {
				list.add(objectByJSONObject(array.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		FeedInfo[] array_objects = new FeedInfo[list.size()];
		return list.toArray(array_objects);
	}
	
	/**
	 * The match is exact and case-sensitive, so codes must be uppercase to match stored areas,
	 * except "_global_". Null areas give false.
	 */
	public Boolean checkArea(String code) {
		if (areas != null) {
			for (String area : areas) {
				if (area.equals(code)) {
					return true;
				}
			}
			
			return false;
		}
		return false;
	}

	/**
	 * Web, topic and news feeds all share the generic feed icon.
	 */
	public int getTypeIcon() {
		int icon = R.drawable.ico_feed_feed_small;
		switch (type) {
		case TYPE_FACEBOOK:
			icon = R.drawable.ico_feed_fb_small;
			break;
		case TYPE_YOUTUBE:
			icon = R.drawable.ico_feed_youtube_small;
			break;
		case TYPE_TWITTER:
			icon = R.drawable.ico_feed_tw_small;
			break;
		default:
			break;
		}
		return icon;
	}
	
	public String getHashedId() {
		// getBytes uses the platform default charset, and Base64.DEFAULT line-wraps the output and
		// ends it with a newline.
		return Base64.encodeToString(id.getBytes(), Base64.DEFAULT);
	}
}
