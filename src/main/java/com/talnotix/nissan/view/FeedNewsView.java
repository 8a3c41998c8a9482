/*
 * Shows the links of one feed entry as rows. Links of type "feed" are resolved through FeedManager
 * and show that feed's title, URL and language badge. Any other link shows its own title and URL
 * with a website icon. buildNews clears the container and rebuilds every row, tagging each with
 * its NewsUrl so that a tap reports that link to the listener. updateColor turns the background
 * white after a delay.
 */
package com.talnotix.nissan.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnotix.nissan.R;
import com.talnotix.nissan.model.FeedEntry;
import com.talnotix.nissan.model.FeedInfo;
import com.talnotix.nissan.util.FeedManager;
import com.talnotix.nissan.util.ViewHelper;

public class FeedNewsView extends LinearLayout {
	static int COLOR_WHITE = Color.rgb(255, 255, 255);
	static int COLOR_UNREAD = Color.rgb(224, 243, 255);

	LinearLayout listContent;
	public interface FeedNewsViewListener{
		public void onSelectNews(FeedEntry.NewsUrl url);
	}
	
	FeedNewsViewListener listener;
	
	public void setListener(FeedNewsViewListener listener) {
		this.listener = listener;
	}
	
	public FeedNewsView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.list_news, this);
		listContent = (LinearLayout) findViewById(R.id.listContent);
		
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
	}
	
	public void updateColor(){
		// The Handler posts to the calling thread's looper, and the background becomes white 800
		// ms later.
		Handler handler = new Handler(); 
	    Runnable r = new Runnable() { 
	         public void run() { 
	             findViewById(R.id.layout_bg).setBackgroundColor(COLOR_WHITE); 
	         } 
	    };
	    handler.postDelayed(r, 800);
	}
	
	
	public void buildNews(FeedEntry entry){
		listContent.removeAllViews();
		// entry itself must be non-null. Null urls leave the list empty, since the container was
		// already cleared.
		if(entry.urls!= null){
			for(FeedEntry.NewsUrl url : entry.urls){
				// url.type must be non-null or equals throws. Any type other than "feed" is
				// handled as a plain web link.
				Boolean isFeed = url.type.equals("feed");
				FeedInfo info = null;
				if(isFeed){
					info = FeedManager.getInstance().getFeedById(url.feed);
				}
				// skip feed links whose feed is unknown
				if(!isFeed || info!= null){
					View view = inflate(getContext(), R.layout.list_news_url, null);
					
					ImageView iconImage = (ImageView)view.findViewById(R.id.btnFeedListIcon);
					TextView feedTitle = (TextView) view
							.findViewById(R.id.btnFeedListText);
					TextView feedUrl = (TextView) view
							.findViewById(R.id.btnFeedListUrl);
					TextView badge = (TextView) view
							.findViewById(R.id.btnFeedListBadgeGray);
					if(isFeed) {
					
						// The icon comes from the link's own image, while the texts come from the
						// resolved FeedInfo.
						ViewHelper.downloadImage(iconImage, url.image);
						feedTitle.setText(info.title);
						feedUrl.setText(info.url);
						badge.setText(info.language);
						badge.setVisibility(View.VISIBLE);
					}else{
						iconImage.setImageResource(R.drawable.ico_feed_website);
						feedTitle.setText(url.title);
						feedUrl.setText(url.url);
						// GONE rather than INVISIBLE, so the hidden badge takes no space in the
						// row.
						badge.setVisibility(View.GONE);
					}
					
					
					
					view.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(listener != null) {
								// The tag set below holds this row's link, so the handler does not
								// depend on loop variables.
								FeedEntry.NewsUrl url = (FeedEntry.NewsUrl)v.getTag();
								listener.onSelectNews(url);
							}
						}
					});
					view.setTag(url);
					
					listContent.addView(view);
				}
			}
			
		}
	}

}
