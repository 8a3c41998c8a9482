/*
 * Renders one feed as a selectable row, with or without a checkbox, and forwards taps to a
 * FeedSelectViewListener together with the FeedInfo last passed to setFeedInfo. Both constructors
 * inflate a layout into the view and then bind its children. The second constructor takes the
 * layout resource, but setFeedInfo still needs the text, badge and icon ids to exist in it.
 * setActive swaps the row background. FeedListListener is an adapter whose checkbox callback
 * forwards to onSelectFeed, so a subclass can handle both kinds of tap by overriding that one
 * method.
 */
package com.talnotix.nissan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnotix.nissan.R;
import com.talnotix.nissan.model.FeedInfo;
import com.talnotix.nissan.util.AreaHelper;
import com.talnotix.nissan.util.ViewHelper;

public class FeedSelectView extends LinearLayout {
	public static class FeedListListener implements FeedSelectViewListener{
		public void onSelectFeed(FeedInfo feed){		
		}
		@Override
		public void onCheckedFeed(FeedInfo feed) {
			onSelectFeed(feed);
		}
	}
	
	TextView btnFeedListText;
	TextView btnFeedListUrl;
	TextView btnFeedListBadgeBlue;
	View btnFeedList;
	TextView btnFeedListBadgeGray;
	ImageView btnFeedListUrlIcon;
	public CheckBox checkboxFeed;
	ImageView btnFeedListIcon;
	/**
	 * Stays null until setFeedInfo is called, so a tap before then passes null to the listener.
	 */
	private FeedInfo feedInfo;
	
	public interface FeedSelectViewListener {
		public void onSelectFeed(FeedInfo feed);
		public void onCheckedFeed(FeedInfo feed);
	}

	private FeedSelectViewListener listener;

	public FeedSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.list_feed, this);
		buildViews();
	}

	public FeedSelectView(Context context, AttributeSet attrs, int resource) {
		super(context, attrs);

		LayoutInflater inflater;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(resource, this);
		buildViews();
	}

	void buildViews() {
		btnFeedList = findViewById(R.id.btnFeedList);
		checkboxFeed = (CheckBox) findViewById(R.id.checkboxFeed);
		btnFeedListText = (TextView) findViewById(R.id.btnFeedListText);
		btnFeedListUrl = (TextView) findViewById(R.id.btnFeedListUrl);
		btnFeedListBadgeBlue = (TextView) findViewById(R.id.btnFeedListBadgeBlue);
		btnFeedListBadgeGray = (TextView) findViewById(R.id.btnFeedListBadgeGray);
		btnFeedListUrlIcon = (ImageView) findViewById(R.id.btnFeedListUrlIcon);
		btnFeedListIcon = (ImageView) findViewById(R.id.btnFeedListIcon);

		// layouts without a checkbox are selected by tapping the whole view
		if (checkboxFeed != null) {
			// When the layout has a checkbox, the checkbox reports onCheckedFeed and the
			// feedSelectArea child reports onSelectFeed, so that layout must contain
			// feedSelectArea.
			checkboxFeed.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onCheckedFeed(feedInfo);
					}
				}
			});
			findViewById(R.id.feedSelectArea).setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					if (listener != null) {
						listener.onSelectFeed(feedInfo);
					}
				};

			});
		} else {
			setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					if (listener != null) {
						listener.onSelectFeed(feedInfo);
					}
				};

			});
		}
	}
	
	public void setFeedInfo(FeedInfo feedInfo) {
		this.feedInfo = feedInfo;
		// feedInfo must be non-null, since its fields are read directly.
		btnFeedListText.setText(this.feedInfo.title);
		btnFeedListUrl.setText(this.feedInfo.url);
		btnFeedListBadgeGray.setText(this.feedInfo.language);
		btnFeedListUrlIcon.setImageResource(this.feedInfo.getTypeIcon());
		
		// Topics show the area name instead of the URL and swap the gray language badge for a blue
		// entry-count badge; other feeds show the gray badge only, also on a reused row.
		btnFeedListBadgeBlue.setVisibility(View.GONE);
		btnFeedListBadgeGray.setVisibility(View.VISIBLE);
		if(feedInfo.type == FeedInfo.FeedType.TYPE_TOPIC){
			btnFeedListUrl.setText(AreaHelper.nameByCode(feedInfo.topicArea));
			btnFeedListIcon.setImageResource(R.drawable.ico_feed_hottopics);
			btnFeedListBadgeBlue.setText(String.valueOf(feedInfo.entryCount));
			btnFeedListBadgeBlue.setVisibility(View.VISIBLE);
			btnFeedListBadgeGray.setVisibility(View.GONE);
		}else{
			ViewHelper.downloadImage(btnFeedListIcon, feedInfo.icon);
		}
	}

	/**
	 * Works only with layouts that have a checkbox, because checkboxFeed is null otherwise.
	 * isChecked is unboxed, so null throws.
	 */
	public void setChecked(Boolean isChecked) {
		checkboxFeed.setChecked(isChecked);
	}

	/**
	 * setChecked does not fire the checkbox's OnClickListener, so toggling from code sends no
	 * onCheckedFeed.
	 */
	public void toggleChecked() {
		checkboxFeed.setChecked(!checkboxFeed.isChecked());
	}

	

	public void setListener(FeedSelectViewListener listener) {
		this.listener = listener;
	}

	public FeedInfo getFeedInfo() {
		return feedInfo;
	}
	
	/**
	 * active is unboxed, so null throws.
	 */
	public void setActive(Boolean active) {
		if(active) {
			btnFeedList.setBackgroundResource(R.drawable.btn_drawers_list_active);
		}else{
			btnFeedList.setBackgroundResource(R.drawable.btn_drawers_list);
		}
	}
}
