/*
 * Shows a feed footer with a title, a URL or area name, a feed icon, a type icon and a toggle
 * button whose image follows the read state. The constructor inflates the layout, then looks up
 * the child views and loads both toggle drawables, so setInfo and setIsRead can be used right
 * after construction. The toggle button is public so that callers can attach its click handling.
 */
package com.talnotix.nissan.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnotix.nissan.R;
import com.talnotix.nissan.model.FeedInfo;
import com.talnotix.nissan.util.AreaHelper;
import com.talnotix.nissan.util.ViewHelper;

public class FeedFooterView extends LinearLayout {
	Drawable btnRead;
	Drawable btnUnRead;
	private TextView feedStopBottomText;
	private TextView feedStopBottomUrl;
	private ImageView feedStopBottomIcon;
	private ImageView feedStopBottomUrlIcon;
	public ImageButton toggleButton;
	
	public FeedFooterView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.part_bottom_main, this);
		buildViews();
	}

	void buildViews() {
		// A no-op handler makes the footer clickable, so taps on its empty areas are consumed
		// here.
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		feedStopBottomIcon = (ImageView) findViewById(R.id.feedStopBottomIcon);
		feedStopBottomText = (TextView) findViewById(R.id.feedStopBottomText);
		feedStopBottomUrlIcon = (ImageView) findViewById(R.id.feedStopBottomUrlIcon);
		feedStopBottomUrl = (TextView) findViewById(R.id.feedStopBottomUrl);
		toggleButton = (ImageButton) findViewById(R.id.btnFeedStopBottom);
		btnRead = getContext().getResources().getDrawable(R.drawable.btn_feed_read);
		btnUnRead = getContext().getResources().getDrawable(R.drawable.btn_feed_stop);
	}
	
	public void setInfo(FeedInfo info){
		feedStopBottomText.setText(info.title);
		feedStopBottomUrl.setText(info.url);

		// Topic feeds get a fixed icon and replace the URL set above with the area name. Other
		// feeds load their icon from info.icon.
		if(info.type == FeedInfo.FeedType.TYPE_TOPIC){
			feedStopBottomIcon.setImageResource(R.drawable.ico_feed_hottopics);
			feedStopBottomUrl.setText(AreaHelper.nameByCode(info.topicArea));
		}else{
			ViewHelper.downloadImage(feedStopBottomIcon, info.icon);
		}

		feedStopBottomUrlIcon.setImageResource(info.getTypeIcon());		
	}
	
	public void setIsRead(Boolean isRead) {
		// A read feed shows btnUnRead and an unread feed shows btnRead. isRead is unboxed, so a
		// null value throws.
		if (isRead) {
			toggleButton.setImageDrawable(btnUnRead);
		} else {
			toggleButton.setImageDrawable(btnRead);
		}
	}
}
