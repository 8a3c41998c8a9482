/*
 * Keeps up to 100 bitmaps in one static map shared by the whole process, keyed by URL, and maps a
 * URL to a file path under the cache folder.
 */
package com.talnotix.nissan.util;

import android.graphics.Bitmap;

import com.talnotix.nissan.NissanApplication;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Downloaded bitmaps kept in memory by URL, the least recently used dropped first.
 */
public class ImageCache {
	private static final int MAX_ENTRIES = 100;

	/**
	 * Access order (the true argument) moves an entry to the end on each get or put, and
	 * removeEldestEntry runs after each put, so adding a 101st entry evicts the one used longest
	 * ago.
	 */
	private static final Map<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			return size() > MAX_ENTRIES;
		}
	};

	public static synchronized Bitmap get(String url) {
		return cache.get(url);
	}

	public static synchronized void set(String url, Bitmap bitmap) {
		cache.put(url, bitmap);
	}

	/**
	 * A file in the app's cache folder named after the URL's hash.
	 */
	public static String getTemporaryFileName(String url) {
		File dir = new File(NissanApplication.getInstance().getCacheDir(), "images");
		return new File(dir, Integer.toHexString(url.hashCode())).getPath();
	}
}
