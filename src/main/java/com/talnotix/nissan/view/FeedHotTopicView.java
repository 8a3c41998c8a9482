/*
 * Lists hot topic feeds as tappable rows inside an inflated container and reports the tapped feed
 * to a registered listener. buildHotTopic clears the container and inflates one row per FeedInfo,
 * showing its title and entry count. Each row carries its FeedInfo as a tag so the click handler
 * can read it back. The listener is read at click time, so it can be set before or after building.
 */
package com.talnotix.nissan.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnotix.nissan.R;
import com.talnotix.nissan.model.FeedInfo;
import com.talnotix.nissan.model.HotTopic;

public class FeedHotTopicView extends LinearLayout {
	static int COLOR_WHITE = Color.rgb(255, 255, 255);
	static int COLOR_UNREAD = Color.rgb(224, 243, 255);

	LinearLayout listContent;
	public interface FeedHotTopicViewListener{
		public void onSelectHotTopicItem(FeedInfo feed);
	}
	
	FeedHotTopicViewListener listener;
	
	public void setListener(FeedHotTopicViewListener listener) {
		this.listener = listener;
	}
	
	public FeedHotTopicView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.list_main_hottopic, this);
		listContent = (LinearLayout) findViewById(R.id.listContent);
		
		// A no-op handler makes the whole view clickable, so taps between rows are consumed here.
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
	}
	
	public void buildHotTopic(HotTopic topic){
		listContent.removeAllViews();
		// A null topic or a null list leaves the container empty, because it was already cleared
		// above.
		if(topic!= null && topic.list!= null){
			for(FeedInfo info : topic.list){
				View view = inflate(getContext(), R.layout.list_main_hottopic_item, null);
				TextView feedTitle = (TextView) view
						.findViewById(R.id.btnHottopicsListText);
				TextView badge = (TextView) view
						.findViewById(R.id.btnHottopicsListBadgeBlue);
				
				feedTitle.setText(info.title);
				badge.setText(String.valueOf(info.entryCount));
				
				view.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(listener != null) {
							// The feed is read from the tapped row's tag, which is set just below.
							FeedInfo info = (FeedInfo)v.getTag();
							listener.onSelectHotTopicItem(info);
						}
					}
				});
				view.setTag(info);
				
				listContent.addView(view);
			}
			
		}
	}

}
