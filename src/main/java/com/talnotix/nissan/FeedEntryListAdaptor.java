/*
 * Adapts a list of feed entries for a ListView and handles the actions on each row. The adapter
 * keeps its own items list, which getCount and getItem read, and mirrors additions into
 * ArrayAdapter's list only through setItems(FeedEntry[]) and clearItems. In "home" mode it shows
 * three kinds of row: ordinary entries, news rows, and one hot-topic row that sortItems inserts as
 * a placeholder entry. prepare wires the scroll listener. It marks entries as read as they pass
 * through the upper half of the screen, and it asks the observer for another page once the bottom
 * is reached and scrolling stops. Row buttons open a subscription action sheet, send likes through
 * a Facebook session and the API, share, or move to other screens through the host activity cast
 * to IActivityBase.
 */
package com.talnotix.nissan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnotix.nissan.activity.FeedDetailActivity_;
import com.talnotix.nissan.activity.FeedEntryDetailActivity_;
import com.talnotix.nissan.api.APIHelper;
import com.talnotix.nissan.api.APIRequest;
import com.talnotix.nissan.model.FeedEntry;
import com.talnotix.nissan.model.FeedInfo;
import com.talnotix.nissan.model.HotTopic;
import com.talnotix.nissan.util.FacebookHelper;
import com.talnotix.nissan.util.FeedManager;
import com.talnotix.nissan.util.ShareHelper;
import com.talnotix.nissan.util.ViewHelper;
import com.talnotix.nissan.view.FeedEntryView;
import com.talnotix.nissan.view.FeedHotTopicView;
import com.talnotix.nissan.view.FeedNewsView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Also acts as listener for news and hot-topic row views, so their taps come back to onSelectNews
 * and onSelectHotTopicItem.
 */
public class FeedEntryListAdaptor extends ArrayAdapter<FeedEntry> implements FeedNewsView.FeedNewsViewListener, FeedHotTopicView.FeedHotTopicViewListener {

	/**
	 * ViewHolder
	 * 
	 */
	static class ViewHolder {
		TextView title;
		TextView text;
		TextView dateText;
		TextView feedTitle;
		TextView feedUrl;
		ImageView image;
		ImageView icon;
		ImageView feedIcon;
		View arrowButton;
		View likeButton;
		View shareButton;
		View headerView;
		int position;
	}

	
	/**
	 * The list the adapter really serves, since getCount and getItem are overridden to read it
	 * instead of ArrayAdapter's own list.
	 */
	private ArrayList<FeedEntry> items;
	public FeedEntryObserver observer;
	public Activity activity;
	
	/**
	 * getItemViewType returns these values, and getViewTypeCount reports 3 in home mode, so they
	 * must stay within 0 to 2.
	 */
	static int TYPE_ENTRY = 0;
	static int TYPE_NEWS = 1;
	static int TYPE_HOTTOPIC = 2;

	// hot topic
	public HotTopic topic;
	
	// header
	public int hotTopicIndex = -1;
	
	private ListView mListView;
	
	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @param textViewResourceId
	 * @param items
	 */
	public FeedEntryListAdaptor(Context context, int textViewResourceId, ArrayList<FeedEntry> items) {
		// Passes resource 0 because getView builds every row itself and never uses ArrayAdapter's
		// inflation.
		super(context, 0);
		
		// A null list is replaced with an empty one so that size, contains and add calls later
		// never hit null.
		if (items != null) {
			this.items = items;
		}
		else {
			this.items = new ArrayList<FeedEntry>();
		}
		
		hideArrowIndicator = false;
		disableHeaderClick = false;
	}
	
	/**
	 * Becomes true once at least one extra page has been requested, because currentPage only grows
	 * in the scroll-idle handler.
	 */
	public Boolean isLoadedMore() {
		return (currentPage > 0) ? (true) : (false);
	}
	
	public void prepare(final ListView listView) {
		
		listView.setAdapter(this);
		listView.setScrollingCacheEnabled(false);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				// The read-more request waits until scrolling goes idle, so a fling that reaches
				// the bottom fires one request, and the flag is cleared after it.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (needReadMore) {
						currentPage++;
						observer.onRequestReadMore();
						needReadMore = false;
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
				// Marks rows from the first visible one down to the middle one, inclusive. For
				// example, with 7 visible rows centor_index is 3, so positions base to base+3 are
				// checked, four rows in all.
				int centor_index = visibleItemCount / 2;
				
				int base = listView.getFirstVisiblePosition();
				
				int base_index = firstVisibleItem - base;
				for (int i = 0; i <= centor_index; ++i) {
					int gbidx = base + i;
					int idx = base_index + i;
					
					FeedEntry entry = (FeedEntry)listView.getItemAtPosition(gbidx);
					// Only unread entries are handled: the row view recolours itself and
					// FeedManager records the read, which getView later picks up through
					// isReadTemporary.
					if (entry != null && entry.read == false) {
						
						View v = listView.getChildAt(idx);
						if (v instanceof FeedEntryView) {
							((FeedEntryView)v).updateColor();
						}
						
						FeedManager.getInstance().doRead(entry);
						
					}
				}

				// read more
				if (totalItemCount > 0 && totalItemCount == firstVisibleItem + visibleItemCount) {
					if (observer != null) {
						needReadMore = true;
					}
				}
			}
		});

		mListView = listView;
	}
	
	/**
	 * Replaces only the private list and leaves ArrayAdapter's list untouched, so the caller must
	 * call update to redraw.
	 */
	public void setItems(ArrayList<FeedEntry> items) {
		this.items = items;
	}
	
	/**
	 * Clears both the private list and ArrayAdapter's list so the two stay in step.
	 */
	public void clearItems() {
		this.items.clear();
		
		clear();
	}

	/**
	 * Appends only entries that the list does not already contain, judged by contains, adding each
	 * one to both lists. A duplicate later in the same array is skipped because the first copy is
	 * already in the list.
	 */
	public void setItems(FeedEntry[] newItems) {
		for (int i = 0; i < newItems.length; ++i) {
			if (items.contains(newItems[i]) == false) {
				items.add(newItems[i]);
				add(newItems[i]);
			}
		}
	}
	
	public void update() {
		notifyDataSetChanged();
	}
	
	/**
	 * Sorts the entries, then, if a topic is set, inserts a placeholder entry whose type "topic"
	 * makes getView draw the hot-topic row. It goes at index 0 for an empty list, at 1 for one or
	 * two entries, and at 2 otherwise. With 5 entries, for example, it sits after the first two.
	 */
	public void sortItems() {
		Collections.sort(items, new EntrySorter());

		if (topic != null) {
			FeedEntry entry = new FeedEntry();
			entry.title = "dummy";
			entry.type = "topic";

			hotTopicIndex = 1;
			if (items.size() == 0) {
				hotTopicIndex = 0;
			}
			else if (items.size() > 2) {
				hotTopicIndex = 2;
			}

			items.add(hotTopicIndex, entry);
		}
	}

	/**
	 * Puts unread news first, newest first, then every other entry (read news included) newest
	 * first. For example, unread news dated 100 and 200 plus an entry dated 300 sort as news 200,
	 * news 100, entry 300.
	 */
	class EntrySorter implements Comparator {

		public int compare(Object _e1, Object _e2) {
			
			// A negative result places e1 before e2.
			int rate = -1;

			FeedEntry e1 = (FeedEntry)_e1;
			FeedEntry e2 = (FeedEntry)_e2;

			if (e1.isNews() && !e1.read) {
				if (e2.isNews() && !e2.read) {

					// 先頭が未読linkは適当に処理
					if (e1.date > e2.date) {
						return -1;
					}
					return e1.date == e2.date ? 0 : 1;
				}
				return rate;
				
			}
			else if (e2.isNews() && !e2.read) {
				return 1;
			}
			
			if (e1.date > e2.date) {
				return rate;
			}
			
			return e1.date == e2.date ? 0 : 1;
		}
	}
	
	/**
	 * Outside home mode this defers to ArrayAdapter, which reports a single type. In home mode the
	 * checks match getView's order (news first, then "topic"), so recycled views are handed back
	 * to the matching row kind. Any exception, such as an out-of-range position, falls back to the
	 * plain entry type.
	 */
	@Override
	public int getItemViewType(int position) {
		
		int type = TYPE_ENTRY;
		
		if (this.type.equals("home") == false) {
			type = super.getItemViewType(position);
		}
		else {
			try {
				FeedEntry entry = items.get(position);
				if (entry.isNews()) {
					type = TYPE_NEWS;
				}
				else if (entry.type.equals("topic")) {
					type = TYPE_HOTTOPIC;
				}
				else {
					type = TYPE_ENTRY;
				}
			}
			catch (Exception e) {
				type = TYPE_ENTRY;
			}
		}
		
		return type;
	}
	
	/**
	 * ListView reads this when the adapter is set, so the type field must be chosen before
	 * prepare.
	 */
	@Override
	public int getViewTypeCount() {

		int type_count = 3;
		
		if (this.type.equals("home") == false) {
			type_count = 1;
		}
		else {
			type_count = 3;
		}
		
		return type_count;
	}
	
	
	public void setActivity(ActivityBase activity) {
		this.activity = activity;
	}
	
	/**
	 * Returns null instead of throwing for a position outside the private list. getView and the
	 * click listeners use the result directly, so they rely on positions being valid.
	 */
	@Override
	public FeedEntry getItem(int position) {
		FeedEntry entry = null;
		
		try {
			entry = items.get(position);
		}
		catch (Exception e) {
		}
		
		return entry;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * getView
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// Chooses the row kind by the same tests as getItemViewType, with news checked before
		// "topic".
		View rowView = null;

		FeedEntry entry = getItem(position);
		if (entry.isNews()) {
			rowView = getNewsView(position, convertView, parent);
		}
		else if (entry.type.equals("topic")) {
			rowView = getTopicView(position, convertView, parent);
		}
		else {
			
			// 再利用可能なViewを取得
			FeedEntryView view = null;
			// A recycled view is reused only if it is an entry view. Otherwise a new one is built
			// and its child lookups are cached in a holder.
			if (convertView instanceof FeedEntryView) {
				view = (FeedEntryView)convertView;
			}
			
			ViewHolder holder = null;
			if (view == null || ((view instanceof FeedEntryView) == false)) {
				view = new FeedEntryView(getContext(), null);
				holder = new ViewHolder();
				holder.title = (TextView)view.findViewById(R.id.articleTitle);
				holder.text = (TextView)view.findViewById(R.id.articleText);
				holder.dateText = (TextView)view.findViewById(R.id.articleDate);
				holder.feedTitle = (TextView)view.findViewById(R.id.feedTitle);
				holder.feedUrl = (TextView)view.findViewById(R.id.feedUrl);
				holder.feedIcon = (ImageView)view.findViewById(R.id.headerIcon);
				holder.image = (ImageView)view.findViewById(R.id.articleImage);
				holder.icon = (ImageView)view.findViewById(R.id.feedIcon);
				holder.arrowButton = view.findViewById(R.id.arrowButton);
				holder.headerView = view.findViewById(R.id.layout_header);
				holder.likeButton = view.findViewById(R.id.likeButton);
				holder.shareButton = view.findViewById(R.id.shareButton);
				
				view.setTag(holder);
			}
			else {
				holder = (ViewHolder)view.getTag();
			}
			
			holder.title.setText(entry.title);
			holder.text.setText(entry.content);
			holder.image.setTag(entry.image);
			holder.dateText.setText(entry.dateText);
			
			// Rows without an image URL hide the image view entirely so the row collapses.
			if (entry.image != null && entry.image.length() > 0) {
				ViewHelper.downloadImage(holder.image, entry.image);
				holder.image.setVisibility(View.VISIBLE);
			}
			else {
				Log.d("Nissan", "Gone=" + entry.title);
				holder.image.setVisibility(View.GONE);
			}
			
			// Requires a non-null title, and hides the title view when it is empty.
			if (entry.title.length() > 0) {
				holder.title.setVisibility(View.VISIBLE);
			}
			else {
				holder.title.setVisibility(View.GONE);
			}
			
			// feed info
			FeedInfo info = FeedManager.getInstance().getFeedById(entry.feedId);
			if (info != null) {
				holder.feedTitle.setText(info.title);
				holder.feedUrl.setText(info.url);
				holder.icon.setImageResource(info.getTypeIcon());
				ViewHelper.downloadImage(holder.feedIcon, info.icon);
			}
			
			// Reads recorded by scrolling live in FeedManager. Copying them into the entry keeps
			// the row coloured as read after it is rebound.
			if (! entry.read && FeedManager.getInstance().isReadTemporary(entry.id)) {
				entry.read = true;
			}
			
			// read
			if (entry.read) {
				view.findViewById(R.id.layout_bg).setBackgroundColor(COLOR_WHITE);
				view.findViewById(R.id.layout_header).setBackgroundColor(COLOR_WHITE);
			}
			else {
				view.findViewById(R.id.layout_bg).setBackgroundColor(COLOR_UNREAD);
				view.findViewById(R.id.layout_header).setBackgroundColor(COLOR_UNREAD);
			}
			
			// Likes made during this session are copied into the entry in the same way, so the
			// button shows as selected.
			if (! entry.like && FeedManager.getInstance().isLikedTemporary(entry.id)) {
				entry.like = true;
			}
			holder.likeButton.setSelected(entry.like);

			// Listeners are set again on every bind because recycled views change position. Each
			// one looks up its entry by position at click time.
			view.findViewById(R.id.layout_content).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FeedEntry entry = getItem(position);
					if (observer != null) {
						observer.onSelectEntry(entry);
					}
				}
			});
			
			holder.arrowButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					FeedEntry entry = getItem(position);
					onArrowClicked(entry);
				}
			});
			
			holder.headerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FeedEntry entry = getItem(position);
					onHeaderClicked(entry);
				}
			});

			holder.likeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					FeedEntry entry = getItem(position);
					Log.d("Nissan", "onLikeClicked(holder.likeButton.setOnClickListener)");
					onLikeClicked(v, entry);
				}
			});
			
			holder.shareButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					FeedEntry entry = getItem(position);
					onShareClicked(entry);
				}
			});
			
			// Hidden with INVISIBLE rather than GONE, so the header layout keeps the same space
			// either way.
			holder.arrowButton.setVisibility(hideArrowIndicator ? View.INVISIBLE : View.VISIBLE);

			rowView = view;
		}
		
		return rowView;
	}

	/**
	 * @param position
	 * @param convertView
	 * @param parent
	 * @return
	 */
	public View getNewsView(final int position, View convertView, ViewGroup parent) {
		
		// Builds a news row and hands the rest of the layout to buildNews. If the entry at this
		// position is not news, it goes back through getView, which sends it by type.
		FeedNewsView view = null;
		if (convertView instanceof FeedNewsView) {
			view = (FeedNewsView)convertView;
		}

		FeedEntry entry = getItem(position);
		if (entry.isNews() == false) {
			return getView(position, convertView, parent);
		}
		else {
			ViewHolder holder = null;
			if (view == null || (view instanceof FeedNewsView)) {
				view = new FeedNewsView(getContext(), null);
				holder = new ViewHolder();
				holder.text = (TextView)view.findViewById(R.id.articleText);
				holder.dateText = (TextView)view.findViewById(R.id.articleDate);
				view.setTag(holder);
			}
			else {
				holder = (ViewHolder)view.getTag();
			}
			
			holder.text.setText(entry.content);
			holder.dateText.setText(entry.dateText);
			
			// read
			if (! entry.read && FeedManager.getInstance().isReadTemporary(entry.id)) {
				entry.read = true;
			}
			
			view.buildNews(entry);
			// Registers the adapter so that news link taps reach onSelectNews.
			view.setListener(this);
		}
		
		return view;
	}

	/**
	 * @param position
	 * @param convertView
	 * @param parent
	 * @return
	 */
	public View getTopicView(final int position, View convertView, ViewGroup parent) {
		
		// Draws the adapter's topic field. The placeholder entry at this position only marks where
		// the row goes.
		FeedHotTopicView view = null;
		if (convertView instanceof FeedHotTopicView) {
			view = (FeedHotTopicView)convertView;
		}

		FeedEntry entry = getItem(position);
		if (entry.type.equals("topic") == false) {
			return getView(position, convertView, parent);
		}
		else {
			ViewHolder holder = null;
			if (view == null || (view instanceof FeedHotTopicView)) {
				view = new FeedHotTopicView(getContext(), null);
				holder = new ViewHolder();
				view.setTag(holder);
			}
			else {
				holder = (ViewHolder)view.getTag();
			}

			view.buildHotTopic(topic);
			view.setListener(this);
		}
		
		return view;
	}
	
	
	/**
	 * 次ページがあるか
	 * @return Boolean
	 */
	public Boolean hasNext() {
		// A next-page value exists only when it is non-null and non-empty.
		return (next != null && next.length() > 0) ? (true) : (false);
	}
	
	
	/**
	 * getNext
	 * @return String 
	 */
	public String getNext() {
		return next;
	}
	
	/**
	 * 次へ
	 * @param next
	 */
	public void setNext(String next) {
		this.next = next;
	}
	
	/**
	 * 矢印ボタンがクリックされた時
	 * @param entry FeedEntry
	 */
	public void onArrowClicked(final FeedEntry entry) {
		
		if (activity == null) {
			Log.d("Nissan", "Activity is null!");
			return;
		}

		final FeedInfo info = FeedManager.getInstance().getFeedById(entry.feedId);
		
		// read
		Boolean isRead = FeedManager.getInstance().isSubscribed(entry.feedId);
		String[] items = new String[] {
				isRead ? (activity.getString(R.string.action_sheet_unread_this_feed)) : (activity.getString(R.string.action_sheet_read_this_feed)),
				activity.getString(R.string.action_sheet_show_feed),
		};
		
		// alert
 		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

		// ダイアログの設定
		alertDialogBuilder.setItems(items,
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                switch (which) {
		                case 0:
		                	toggleRead(info);
		                    break;
		                case 1:
		                	showFeedTimeLine(info);
		                    break;
		                default:
		                	break;
		                }
		            }
		        });
		// A null listener on the negative button means it only dismisses the dialog.
		alertDialogBuilder.setNegativeButton(activity.getString(R.string.text_cancel), null);
		alertDialogBuilder.setCancelable(true);

 		AlertDialog alertDialog = alertDialogBuilder.create();

		// ダイアログの表示
		alertDialog.show();
	}

	/**
	 * ヘッダーがクリックされた時
	 * @param entry FeedEntry
	 */
	public void onHeaderClicked(final FeedEntry entry) {
		
		if (activity == null) {
			Log.d("Nissan", "Activity is null!");
			return;
		}	
		
		// disableHeaderClick lets a screen turn off header navigation.
		if (disableHeaderClick == false) {
			final FeedInfo info = FeedManager.getInstance().getFeedById(entry.feedId);
			showFeedTimeLine(info);
		}
	}

	/**
	 * いいねが選ばれた時
	 * @param entry FeedEntry
	 */
	public void onLikeClicked(final View view, final FeedEntry entry) {
		
		// track event
		NissanApplication.trackEvent(activity, "uiAction", "Like", null);
		
		Log.d("Nissan", "onLikeClicked");
		
		if (activity == null) {
			Log.d("Nissan", "Activity is null!");
			return;
		}
		
		// ポップアップ
		if (this.observer != null) {
			Boolean result = observer.showLikePopup(new Runnable() {
				@Override
				public void run() {
					Log.d("Nissan", "onLikeClicked(this.observer.showLikePopup)");
					onLikeClicked(view, entry);
				}
			});
			
			if (result) {
				Log.d("Nissan", "/onLikeClicked:512");
				return;
			}
		}
		
		FacebookHelper helper = new FacebookHelper();
		if (helper.checkSession() && NissanApplication.getInstance().getAPIUser().facebookId != null) {
			
			Boolean tmpLike = FeedManager.getInstance().isLikedTemporary(entry.id);
			Log.d("Nissan", "tmpLike is " + tmpLike);

			// Flips the current state, counting session likes as well. For example, entry.like
			// false with tmpLike true gives toValue false, so the action is an unlike.
			final Boolean toValue = (entry.like || tmpLike) ? (false) : (true);
			Log.d("Nissan", "toValue=" + toValue);

			// ボタンの表示を変更する
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ViewHelper.showLoading(activity);
					view.setSelected(toValue);
				}
			});

			helper.sendLike(entry.url, toValue);
			
			// いいねのリクエストを行う
			HashMap<String, Object> params = new HashMap<String, Object>();
			String method = "POST";
			// The HTTP method is chosen from entry.like before it is overwritten below: DELETE
			// when the entry was liked and POST otherwise. Swapping these steps would always send
			// the new state's method.
			if (entry.like) {
				method = "DELETE";
			}
			params.put("entry_ids", new String[] {entry.id});

			entry.like = toValue;
			if (toValue) {
				FeedManager.getInstance().addLikeTemporary(entry.id);
			}
			else {
				FeedManager.getInstance().removeLikeTemporary(entry.id);
			}
			
			APIRequest request = APIHelper.getInstance().getRequest("/api/like", method, params);
			request.setListener(new APIRequest.APIRequestListener() {
				@Override
				public void onCompleteRequest(APIRequest request) {
					ViewHelper.hideLoading();
					Log.d("Nissan", "OK！" + request.resultString);
				}

				@Override
				public void onFailedRequest(APIRequest request) {
					// On failure the button, the entry flag and the session like set are all put
					// back to their state before the click.
					Log.d("Nissan", "失敗！" + request.resultString);
					ViewHelper.hideLoading();
					view.setSelected(! toValue);
					entry.like = ! toValue;
					if (toValue) {
						FeedManager.getInstance().removeLikeTemporary(entry.id);
					}
					else {
						FeedManager.getInstance().addLikeTemporary(entry.id);
					}
				}

			}).execute();

			Log.d("Nissan", "/onLikeClicked:594");
		}
		else {
			// Without a usable session or Facebook id, it opens a session and retries the whole
			// like on success.
			helper.openSession(activity, new FacebookHelper.Callback() {
				@Override
				public void onResult(FacebookHelper helper, Boolean success) {
					if (success && helper.checkSession()) {
						Log.d("Nissan", "onLikeClicked(helper.openSession)");
						onLikeClicked(view, entry);
					}
					else {
						int error = R.string.error_facebook;
						if (helper.get("message_id") != null) {
							// message_id holds a string resource id as decimal text, which
							// replaces the generic Facebook error.
							error = Integer.parseInt((String)helper.get("message_id"));
						}
						NissanApplication.getInstance().showErrorMessage(activity, activity.getString(error));
					}
				}
			});
			Log.d("Nissan", "/onLikeClicked:535");
			return;
		}
	}

	/**
	 * シェアボタンが選ばれた時
	 * @param entry FeedEntry
	 */
	public void onShareClicked(final FeedEntry entry) {
		
		// track event
		NissanApplication.trackEvent(activity, "uiAction", "Share", null);
		
		// Sharing is delegated entirely to ShareHelper with the host activity.
		ShareHelper helper = new ShareHelper(activity);

		helper.openShareDialog(entry);
	}

	/**
	 * テーマ別のタイムラインを表示する
	 * @param info
	 */
	public void showFeedTimeLine(FeedInfo info) {
		
		// Moves to the feed detail screen through the activity cast to IActivityBase, passing the
		// feed info as the "info" extra.
		if (info == null) {
			Log.d("Nissan", "FeedInfo is null!");
			return;
		}

		// 遷移
		getActivity().nextActivity(FeedDetailActivity_.class)
			.putExtra("info", info)
			.start();		
	}

	/**
	 * 購読状態を切り替える
	 * @param info
	 */
	public void toggleRead(FeedInfo info) {
		// Subscribes if the feed is not subscribed and unsubscribes otherwise. After success the
		// activity restarts so that lists reload, and a network error shows a message.
		if (info == null) return;
		Boolean isRead = FeedManager.getInstance().isSubscribed(info.id);

		FeedManager.getInstance().toggleRead(info, (isRead == false), new APIRequest.APIRequestListener() {
			
			@Override
			public void onNetworkError(APIRequest request) {
				super.onNetworkError(request);
				NissanApplication.getInstance().showNetworkError(activity, null);
			}
			
			@Override
			public void onCompleteRequest(APIRequest request) {
				super.onCompleteRequest(request);
				
				// リロードを行う
				if (activity instanceof IActivityBase) {
					((IActivityBase)activity).restart();
				}
			}
		});
	}
	
	
	@Override
	public void onSelectNews(FeedEntry.NewsUrl url) {

		// Links of type "feed" open that feed's timeline when the feed is known. Any other link
		// opens the entry detail screen with a temporary entry that carries only the title and
		// URL.
		if (url.type.equals("feed")) {
			
			FeedInfo info = FeedManager.getInstance().getFeedById(url.feed);
			if (info != null) {
				showFeedTimeLine(info);
			}
			
		}
		else {
			// 画面遷移
			FeedEntry item = new FeedEntry();
			item.title = url.title;
			item.url = url.url;
			getActivity().nextActivity(FeedEntryDetailActivity_.class)
				.putExtra("entry", item)
				.start();
		}
	}
	
	/**
	 * The cast throws ClassCastException if the activity does not implement IActivityBase, and
	 * gives null if no activity is set.
	 */
	private IActivityBase getActivity() {
		return (IActivityBase)activity;
	}
	
	/**
	 * Takes effect at the next sortItems, which inserts the row that draws this topic.
	 */
	public void setTopic(HotTopic topic) {
		this.topic = topic;
	}
	
	@Override
	public void onSelectHotTopicItem(FeedInfo info) {
		showFeedTimeLine(info);
	}

	/**
	 * Callbacks to the owning screen: a tap on row content, a request for the next page after the
	 * bottom is reached and scrolling stops, and a like gate that returns true to stop the like
	 * and runs the callback to resume it.
	 */
	public static interface FeedEntryObserver {
		void onSelectEntry(FeedEntry entry);
		void onRequestReadMore();
		Boolean showLikePopup(Runnable callback);
	}

	/**
	 * Next-page value checked by hasNext.
	 */
	private String next;
	/**
	 * Set in onScroll when the bottom is visible and consumed in onScrollStateChanged.
	 */
	private Boolean needReadMore = false;
	/**
	 * Both flags are set to false in the constructor. Left null, the conditions that read them
	 * would throw on unboxing.
	 */
	public Boolean hideArrowIndicator;
	public Boolean disableHeaderClick;

	// for paging
	public int currentPage = 0;
	
	/**
	 * "home" turns on the three row types, and any other value uses one.
	 */
	public String type = "list";
	
	// for item color
	static int COLOR_WHITE = Color.rgb(255, 255, 255);
	/**
	 * Light blue background for unread entry rows, against white for read ones.
	 */
	static int COLOR_UNREAD = Color.rgb(224, 243, 255);
}
