/*
 * Builds one feed list row by inflating a layout into itself. updateColor resets the row's
 * background and header to white after a delay. The static helper shortens a TextView's text to a
 * line limit by ellipsizing it against the combined width of the lines that are allowed.
 */
package com.talnotix.nissan.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnotix.nissan.R;

public class FeedEntryView extends LinearLayout {
	static int COLOR_WHITE = Color.rgb(255, 255, 255);
	static int COLOR_UNREAD = Color.rgb(224, 243, 255);
	/**
	 * Static, so it is shared by every instance and goes up by one with each constructed row.
	 */
	private static int counter = 0;

	public FeedEntryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		counter++;

		LayoutInflater inflater;
		inflater = (LayoutInflater)context.getSystemService
		(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.list_entry, this);

	}
	
	public void updateColor(){
		// A Handler built with no arguments posts to the calling thread's looper, so both views
		// turn white on that thread 800 ms later.
		Handler handler = new Handler(); 
	    Runnable r = new Runnable() { 
	         public void run() { 
	             findViewById(R.id.layout_bg).setBackgroundColor(COLOR_WHITE);
	             findViewById(R.id.layout_header).setBackgroundColor(COLOR_WHITE);
	         } 
	    };
	    handler.postDelayed(r, 800);
	}
	public static void setMultilineEllipsize(TextView tv, int maxLines,
	        TextUtils.TruncateAt where) {
	    // Only text that is already laid out on more than maxLines lines is changed, and
	    // getLayout() must be non-null at that point. Example: with maxLines 2 and line widths 300
	    // and 280, the text is ellipsized to fit 580 pixels.
	    if (maxLines < tv.getLineCount()) {
	        float avail = 0;

	        // total width available across the allowed lines
	        for (int i = 0; i < maxLines; i++) {
	            avail += tv.getLayout().getLineMax(i);
	        }

	        CharSequence text = TextUtils.ellipsize(tv.getText(),
	                tv.getPaint(), avail, where);

	        tv.setText(text);
	    }
	}
}
