/*
 * Converts feed item JSON into display-ready entries. objectByJSONObject copies the fields and
 * classifies each item as news or a plain entry from its id. It shortens the content, builds a
 * localized date label and, for news, collects the linked urls. listByJSONObject applies this to a
 * whole array, and the instance methods use the parsed title, content and url for sharing and URL
 * matching. The display language is read once into a static field that every entry shares.
 */
package com.talnotix.nissan.model;

import android.net.Uri;

import com.talnotix.nissan.NissanApplication;
import com.talnotix.nissan.R;
import com.talnotix.nissan.api.JSONHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedEntry implements Serializable {
	public static class NewsUrl {
		public String url;
		public String title;
		public String image;
		public String type;
		public String feed;
	}
	
	/**
	 * Cached display language code; null until the first parse, then reused by every later entry.
	 */
	static String LANGUAGE;
	public String id;
	public String title;
	public String content;
	public String url;
	public String image;
	public String feedId;
	public String type;
	public String dateText;
	public int date;
	public Boolean like = false;
	public Boolean read = false;
	
	/**
	 * Filled only for news entries; stays null for plain entries.
	 */
	public NewsUrl[] urls;
	
	/**
	 * The resulting dateText depends on LANGUAGE: "ja" gives a year-month-day label with a weekday
	 * character, and any other value gives an English weekday, abbreviated month, day and year.
	 */
	public static FeedEntry objectByJSONObject(JSONObject dic) {
		FeedEntry entry = new FeedEntry();
		
		JSONHelper helper = new JSONHelper(dic);
		
		entry.id = helper.getString("id");
		entry.title = helper.getString("title");
		entry.content = helper.getString("content");
		entry.url = helper.getString("url");
		entry.image = helper.getString("image");
		entry.feedId = helper.getString("feed_id");
		entry.type = "entry";
		entry.date = helper.getInt("date");
		// like and read are true only when the value is exactly 1; any other number gives false.
		entry.like = helper.getInt("like") == 1 ? true : false;
		entry.read = helper.getInt("read") == 1 ? true : false;
		
		// Guarantees a non-null title, which getShareText relies on when it checks the title's
		// length.
		if (entry.title == null) {
			entry.title = "";
		}
		
		// An id containing "news@" anywhere marks a news item. News content keeps its line breaks,
		// while other content has CR and LF removed for a single-line preview.
		if (entry.id.indexOf("news@") >= 0) {
			entry.type = "news";
		}
		else {
			entry.content = entry.content.replaceAll("[\r\n]", "");
		}
		final int MAX_LENGTH = 100;
		// Cuts to 100 characters plus "...", so 150 characters become 103; exactly 100 stay
		// unchanged.
		if (entry.content.length() > MAX_LENGTH) {
			entry.content = entry.content.substring(0, MAX_LENGTH) + "...";
		}
		
		if (LANGUAGE == null) {
			LANGUAGE = NissanApplication.getInstance().getString(R.string.language);
		}
		
		// The date is in seconds.
		Date date = new Date(entry.date * 1000L);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		
		if (LANGUAGE.equals("ja")) {
			String week_ja = "";
			switch (cal.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
				week_ja = "日";
				break;
			case Calendar.MONDAY:
				week_ja = "月";
				break;
			case Calendar.TUESDAY:
				week_ja = "火";
				break;
			case Calendar.WEDNESDAY:
				week_ja = "水";
				break;
			case Calendar.THURSDAY:
				week_ja = "木";
				break;
			case Calendar.FRIDAY:
				week_ja = "金";
				break;
			case Calendar.SATURDAY:
				week_ja = "土";
				break;
			}
			
			// Calendar.MONTH is zero-based, hence the +1.
			entry.dateText = String.format("%s年%s月%s日 (%s)", cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.DAY_OF_MONTH), week_ja);
		}
		else {
			String week_en = "";
			switch (cal.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
				week_en = "Sunday";
				break;
			case Calendar.MONDAY:
				week_en = "Monday";
				break;
			case Calendar.TUESDAY:
				week_en = "Tuesday";
				break;
			case Calendar.WEDNESDAY:
				week_en = "Wednesday";
				break;
			case Calendar.THURSDAY:
				week_en = "Thursday";
				break;
			case Calendar.FRIDAY:
				week_en = "Friday";
				break;
			case Calendar.SATURDAY:
				week_en = "Saturday";
				break;
			}
			
			String month_en = "";
			switch (cal.get(Calendar.MONTH)) {
			case Calendar.JANUARY:
				month_en = "Jan.";
				break;
			case Calendar.FEBRUARY:
				month_en = "Feb.";
				break;
			case Calendar.MARCH:
				month_en = "Mar.";
				break;
			case Calendar.APRIL:
				month_en = "Apr.";
				break;
			case Calendar.MAY:
				month_en = "May.";
				break;
			case Calendar.JUNE:
				month_en = "Jun.";
				break;
			case Calendar.JULY:
				month_en = "Jul.";
				break;
			case Calendar.AUGUST:
				month_en = "Aug.";
				break;
			case Calendar.SEPTEMBER:
				month_en = "Sep.";
				break;
			case Calendar.OCTOBER:
				month_en = "Oct.";
				break;
			case Calendar.NOVEMBER:
				month_en = "Nov.";
				break;
			case Calendar.DECEMBER:
				month_en = "Dec.";
				break;
			}
			
			// Gives a "weekday, Mon. day, year" layout; May also carries a trailing period.
			entry.dateText = String.format("%s, %s %d, %d", week_en, month_en, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.YEAR));
		}
		
		
		if (entry.isNews()) {
			ArrayList<NewsUrl> urls = new ArrayList<NewsUrl>();
			// A missing field or malformed element stops the loop, but the items parsed before it
			// are kept, so urls may be partial or empty but is never null for news.
			try {
				org.json.JSONArray array = dic.getJSONArray("urls");
				for (int i = 0 ; i < array.length() ; i ++) {
					org.json.JSONObject obj = array.getJSONObject(i);
					
					NewsUrl url = new NewsUrl();
					url.url = obj.getString("url");
					url.title = obj.getString("title");
					url.image = obj.getString("image");
					url.type = obj.getString("type");
					url.feed = obj.getString("feed");
					urls.add(url);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			NewsUrl[] array = new NewsUrl[urls.size()];
			entry.urls = urls.toArray(array);
		}
		return entry;
	}
	
	/**
	 * Parses elements in order; an element that is not a JSON object is skipped, so the result can
	 * be shorter than the input.
	 */
	public static FeedEntry[] listByJSONObject(JSONArray array) {
		ArrayList<FeedEntry> list = new ArrayList<FeedEntry>();
		for (int i = 0 ; i < array.length() ; i ++) {
			try {
				list.add(objectByJSONObject(array.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		FeedEntry[] array_objects = new FeedEntry[list.size()];
		return list.toArray(array_objects);
	}
	
	public Boolean isNews() {
		return type.equals("news");
	}
	
	/**
	 * Uses the title, or the already-truncated content when the title is empty, cut to 50
	 * characters plus "...", then a space and the url. For example, a 60-character title yields
	 * its first 50 characters, "...", a space and the url.
	 */
	public String getShareText() {
		StringBuffer buff = new StringBuffer();
		String tmp = title.length() > 0 ? title : content;
		final int MAX_LENGTH = 50;

		if (tmp.length() > MAX_LENGTH) {
			buff.append(tmp.substring(0, MAX_LENGTH) + "...");
		}
		else {
			buff.append(tmp);
		}
		buff.append(" ");
		buff.append(url);
		return buff.toString();
	}

	/**
	 * Rewrites mobile YouTube, Facebook and Twitter hosts in the given URL to their desktop hosts.
	 * It then rejects the URL if the host differs from this entry's host or, for YouTube, if the
	 * "v" parameter differs. Even when both checks pass, the result is true only if the whole
	 * rewritten string equals this.url.
	 */
	public Boolean equalURL(String url) {
		if (url.indexOf("m.youtube.com") > 0) {
			url = url.replace("m.youtube.com", "www.youtube.com");
		}
		if (url.indexOf("m.facebook.com") > 0) {
			url = url.replace("m.facebook.com", "www.facebook.com");
		}
		if (url.indexOf("mobile.twitter.com") > 0) {
			url = url.replace("mobile.twitter.com", "twitter.com");
		}
		
		Uri selfUri = Uri.parse(this.url);
		Uri uri = Uri.parse(url);
		if (!selfUri.getHost().equals(uri.getHost())) {
			return false;
		}
		
		if (this.url.indexOf("youtube.com") > 0) {
			String youtubeID = selfUri.getQueryParameter("v");
			String compareID = uri.getQueryParameter("v");
			
			if (!youtubeID.equals(compareID)) {
				return false;
			}
		}
		
		return this.url.equals(url);
	}
}
