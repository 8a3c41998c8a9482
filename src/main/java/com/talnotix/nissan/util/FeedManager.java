/*
 * Keeps the feed catalogue, recommended feeds and the user's subscriptions in id-keyed maps, plus
 * locally remembered liked and read entry ids. Subscription changes go to the server through
 * /api/subscribe and clear APIHelper's cache. Read marks are batched: doRead queues ids, and a
 * repeating timer or a queue of more than five flushes them to /api/read, with requestRead
 * allowing one request at a time. The like and read lists persist through APIHelper.cache as
 * "@@@@"-joined strings and are reloaded, with cached subscription and feed lists, when an
 * instance is built.
 */
package com.talnotix.nissan.util;

import android.util.Log;

import com.talnotix.nissan.api.APIHelper;
import com.talnotix.nissan.api.APIRequest;
import com.talnotix.nissan.api.JSONHelper;
import com.talnotix.nissan.model.FeedEntry;
import com.talnotix.nissan.model.FeedInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

public class FeedManager {
	/**
	 * Created lazily by getInstance without locking; the constructor is public as well, and every
	 * construction reloads the temporary lists.
	 */
	static FeedManager instance;
	/**
	 * Ids waiting for or inside a /api/read request; created on the first doRead. Being
	 * copy-on-write, doRead's additions and the callback's removals don't disturb an iteration in
	 * progress.
	 */
	private CopyOnWriteArrayList<String> readQueue;
	
	public static FeedManager getInstance() {
		if(instance == null) {
			instance = new FeedManager();
		}
		return instance;
	}
	/**
	 * Milliseconds used as both the first delay and the repeat interval of the read flush timer.
	 */
	private static final int TIMER_PERIOD = 5000;
	
	/**
	 * addLikeTemporary doesn't check for duplicates, and remove drops only the first occurrence.
	 */
	private ArrayList<String> tmpLikeList = new ArrayList<String>();
	/**
	 * Unlike readQueue, ids stay here after being sent, until clear().
	 */
	private ArrayList<String>tmpReadList = new ArrayList<String>();
	private Timer readRequestTimer;
	/**
	 * True while a /api/read request is in flight; only onFinishRequest resets it.
	 */
	private Boolean onLoadReadRequest = false;
	
	public FeedManager() {
		tmpReadList = new ArrayList<String>();
		tmpLikeList = new ArrayList<String>();
		loadTemporary();
	}
	
	/**
	 * Persists the empty lists at once, so the cached strings become empty; feeds, subscriptions
	 * and readQueue are untouched.
	 */
	public void clear() {
		tmpReadList = new ArrayList<String>();
		tmpLikeList = new ArrayList<String>();
		saveTemporary();
	}
	
	private HashMap<String, FeedInfo> feedList = new HashMap<String, FeedInfo>();
	private HashMap<String, FeedInfo> recommendFeedList = new HashMap<String, FeedInfo>();
	private HashMap<String, FeedInfo> subscriptions = new HashMap<String, FeedInfo>();
	
	
	/**
	 * The map is rebuilt from scratch; a later feed with a repeated id replaces the earlier one.
	 */
	public void setFeedList(FeedInfo[] feeds) {
		feedList = new HashMap<String, FeedInfo>();
		for(FeedInfo info : feeds) {
			feedList.put(info.id, info);
		}
	}
	
	public void setRecommendFeedList(FeedInfo[] feeds) {
		recommendFeedList = new HashMap<String, FeedInfo>();
		for(FeedInfo info : feeds) {
			recommendFeedList.put(info.id, info);
		}
	}
	
	/**
	 * old is the key view of the previous map and stays valid after the reassignment. changed is true
	 * when the ids changed. The cache is cleared only if the old set was non-empty and differs:
	 * {a,b} to {a} clears it, {} to {a} does not.
	 */
	public void setSubscriptions(FeedInfo[] feeds) {
		Set<String> old = null;
		if(subscriptions != null) {
			old = subscriptions.keySet();
		}
		Boolean changed = false;
		subscriptions = new HashMap<String, FeedInfo>();
		for(FeedInfo info : feeds) {
			subscriptions.put(info.id, info);
		}
		if(old != null && old.size() > 0 && !subscriptions.keySet().equals(old)) {
			changed = true;
		}
		if(changed) {
			Log.d("Nissan", "subscription is changed");
			//変更があったのでキャッシュを消す
			APIHelper.clearCache(null);
		}
	}
	
	public FeedInfo[] getFeedList() {
		return feedList.values().toArray(new FeedInfo[0]);
	}
	
	public FeedInfo[] getRecommendFeedList() {
		FeedInfo[] recommends = recommendFeedList.values().toArray(new FeedInfo[0]);
		// Global feeds first, then type, then title; getSubscriptions uses the same order without
		// the global step.
		Arrays.sort(recommends, new FeedSorter(true));
		return recommends;
	}
	
	public FeedInfo[] getSubscriptions() {
		FeedInfo[] list = subscriptions.values().toArray(new FeedInfo[0]);
		Arrays.sort(list, new FeedSorter());
		return list;
		
	}
	
	public FeedInfo getFeedById(String id) {
		return feedList.get(id);
	}
	
	public int countFeeds() {
		return feedList.size();
	}
	
	public int countSubscription() {
		return subscriptions.size();
	}
	
	public Boolean isSubscribed(String feed_id) {
		return subscriptions.containsKey(feed_id);
		
	}
	
	
	/**
	 * Replaces subscriptions with the response's "list" array, which may clear the cache via
	 * setSubscriptions. listener is called without a null check; its onCompleteRequest runs only
	 * if parsing succeeds, otherwise the exception is just printed.
	 */
	public void synchronize(final APIRequest.APIRequestListener listener) {
		APIRequest request = APIHelper.getInstance().getRequest("/api/subscribe");
		request.setListener(new APIRequest.APIRequestListener() {
			@Override
			public void onCompleteRequest(APIRequest request) {
				try {
					JSONArray jsons = request.result.getJSONArray("list");
					FeedInfo[] list = FeedInfo.listByJSONObject(jsons);
					
					FeedManager.getInstance().setSubscriptions(list);
					
					listener.onCompleteRequest(request);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailedRequest(APIRequest request) {
				super.onFailedRequest(request);
				listener.onFailedRequest(request);
			}
			@Override
			public void onFinishRequest(APIRequest request) {
				super.onFinishRequest(request);
				listener.onFinishRequest(request);
			}
			@Override
			public void onStartRequest(APIRequest request) {
				super.onStartRequest(request);
				listener.onStartRequest(request);
			}
			
		});
		request.execute();
	}
	
	
	/**
	 * read true subscribes and read false sends delete=1; the local map changes only after the
	 * server completes, and the cache is then cleared regardless of setSubscriptions' change
	 * check.
	 */
	public void toggleRead(final FeedInfo info, final Boolean read, final APIRequest.IAPIRequestListener listener) {
		String[] feed_list = new String[1];
		feed_list[0] = info.id;
		HashMap<String, Object> prm = new HashMap<String, Object>();
		prm.put("feed_list", feed_list);
		if(!read) {
			prm.put("delete", "1");
		}
		APIRequest request = APIHelper.getInstance().getRequest("/api/subscribe", "POST", prm);
		request.setListener(new APIRequest.APIRequestListener() {
			@Override
			public void onCompleteRequest(APIRequest request) {
				try {
					if(read) {
						subscriptions.put(info.id, info);
					}
					else {
						subscriptions.remove(info.id);
					}
					//更新があったので、キャッシュをクリア
					APIHelper.clearCache(null);
				
					listener.onCompleteRequest(request);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailedRequest(APIRequest request) {
				super.onFailedRequest(request);
				listener.onFailedRequest(request);
			}
			@Override
			public void onFinishRequest(APIRequest request) {
				super.onFinishRequest(request);
				listener.onFinishRequest(request);
			}
			@Override
			public void onStartRequest(APIRequest request) {
				super.onStartRequest(request);
				listener.onStartRequest(request);
			}
			
		});
		
		request.execute();
	}
	
	/**
	 * The entry is marked read at once, but only an id not already queued is added to readQueue
	 * and tmpReadList. The sixth queued id flushes immediately, and the first call starts a
	 * non-daemon timer calling requestRead every five seconds. A sent id leaves readQueue, so
	 * reading it again queues and records it again.
	 */
	public void doRead(FeedEntry entry) {
		if(readQueue == null) {
			readQueue = new CopyOnWriteArrayList<String>();
		}
		entry.read = true;
		if(!readQueue.contains(entry.id)) {
			readQueue.add(entry.id);
			tmpReadList.add(entry.id);
			saveTemporary();
			if(readQueue.size() > 5) {
				requestRead();
			}
			if(readRequestTimer == null) {
				readRequestTimer = new Timer(false);
				readRequestTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						requestRead();
					}
					
				}, TIMER_PERIOD, TIMER_PERIOD);
			}
		}
	}
	
	/**
	 * The snapshot in entry_ids is what gets sent and removed; ids added meanwhile wait for the
	 * next call. Removal happens on finish whether the request succeeded or failed, so failed ids
	 * are not resent.
	 */
	public synchronized void requestRead() {
		if(readQueue == null || readQueue.size() < 1 || onLoadReadRequest) {
			return;
		}
		onLoadReadRequest = true;
		HashMap<String, Object> prm = new HashMap<String, Object>();
		final String[] entry_ids = readQueue.toArray(new String[0]);
		prm.put("entry_ids", entry_ids);
		APIRequest request = APIHelper.getInstance().getRequest("/api/read", "POST", prm);
		request.setListener(new APIRequest.APIRequestListener() {
			@Override
			public void onFinishRequest(APIRequest request) {
				super.onFinishRequest(request);
				
				//成功か失敗かに関わらず取り除く
				for(String entry_id : entry_ids) {
					readQueue.remove(entry_id);
				}
				
				onLoadReadRequest = false;
			}
			
		});
		request.execute();
	}
	
	/*　タイムライン　*/
	
	public Boolean isLikedTemporary(String entry_id) {
		return tmpLikeList.contains(entry_id);
	}
	
	public void addLikeTemporary(String entry_id) {
		tmpLikeList.add(entry_id);
		saveTemporary();
	}
	
	public void removeLikeTemporary(String entry_id) {
		tmpLikeList.remove(entry_id);
		saveTemporary();
	}
	
	public ArrayList<String> getLikeList() {
		return tmpLikeList;
	}
	
	public Boolean isReadTemporary(String entry_id) {
		return tmpReadList.contains(entry_id);
	}
	
	private void saveTemporary() {
		StringBuffer tmp_like = new StringBuffer();
		for(String idd : tmpLikeList) {
			if(idd != null) {
				tmp_like.append(idd);
				tmp_like.append("@@@@");
			}
		}
		
		StringBuffer tmp_read = new StringBuffer();
		for(String idd : tmpReadList) {
			if(idd != null) {
				tmp_read.append(idd);
				tmp_read.append("@@@@");
			}
		}
		APIHelper.cache("tmp-like-list", tmp_like.toString());
		APIHelper.cache("tmp-read-list", tmp_read.toString());
	}
	
	private void loadTemporary() {
		String tmpLike = APIHelper.getCache("tmp-like-list");
		
		if(tmpLike != null) {
			String[] likes = tmpLike.split("@@@@");
			for(String str : likes) {
				if(str.length() >= 1) {
					tmpLikeList.add(str);
					Log.d("Nissan", "tmp like=" + str + "あ");
				}
			}
		}
		
		
		String tmpRead = APIHelper.getCache("tmp-read-list");
		if(tmpRead != null) {
			String[] reads = tmpRead.split("@@@@");
			for(String str : reads) {
				if(str.length() >= 1) {
					tmpReadList.add(str);
					Log.d("Nissan", "tmp read=" + str + "あ");
				}
			}
		}
		
		JSONHelper helper = APIHelper.cache("subscription_list");
		if(helper != null) {
			try {
				JSONArray jsons = helper.getArray("list").getJSONArray();
				FeedInfo[] list = FeedInfo.listByJSONObject(jsons);
				// subscriptions is still empty during construction, so this load never clears the
				// cache.
				setSubscriptions(list);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		helper = APIHelper.cache("feed_list");
		if(helper != null) {
			try {
				JSONArray jsons = helper.getArray("list").getJSONArray();
				FeedInfo[] list = FeedInfo.listByJSONObject(jsons);
				setFeedList(list);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * With checkGlobal, a feed whose areas is exactly ["_global_"] sorts before one that isn't;
	 * ["_global_", "jp"] doesn't count. Ties order by type, then title.
	 */
	public static class FeedSorter implements Comparator {
		private Boolean checkGlobal;
		public FeedSorter() {
			checkGlobal = false;
		}
		
		public FeedSorter(Boolean checkGlobal) {
			this.checkGlobal = checkGlobal;
		}
		
		@Override
		public int compare(Object object1, Object object2) {
			FeedInfo feed1 = (FeedInfo)object1;
			FeedInfo feed2 = (FeedInfo)object2;
			if(checkGlobal) {
				//グローバル優先ソート
				Boolean isGlobal1 = false, isGlobal2 = false;
				if(feed1.areas.length == 1 && feed1.areas[0].equals("_global_")) {
					isGlobal1 = true;
				}
				if(feed2.areas.length == 1 && feed2.areas[0].equals("_global_")) {
					isGlobal2 = true;
				}
				if(isGlobal1 && !isGlobal2) {
					return -1;
				}
				else if(!isGlobal1 && isGlobal2) {
					return 1;
				}
			}
			// Identical or equal types fall through to the title comparison; otherwise type
			// decides, e.g. "a" before "b".
			if(feed1.type != feed2.type && (feed1.type == null || !feed1.type.equals(feed2.type))) {
				return feed1.type.compareTo(feed2.type);
			}
			return feed1.title.compareTo(feed2.title);
			
			
		}
		
	}
	
}
