/*
 * Inflates the home hot-topics layout into itself and fills its five fixed text rows from a JSON
 * array of feeds, each turned into a FeedInfo for its title.
 */
package com.talnotix.nissan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnotix.nissan.R;
import com.talnotix.nissan.model.FeedInfo;

import org.json.JSONArray;

/**
 * Home panel listing the titles of up to five hot topics.
 */
public class HomeHotTopicsView extends LinearLayout {
	private static final int[] TOPIC_IDS = {R.id.topic1, R.id.topic2, R.id.topic3, R.id.topic4, R.id.topic5};

	public HomeHotTopicsView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.part_home_hottopics, this);
	}

	/**
	 * Rows past the number of topics are hidden.
	 */
	public void setHotTopics(JSONArray topics) {
		// The loop runs over TOPIC_IDS, so a longer array shows only its first five topics.
		for (int i = 0; i < TOPIC_IDS.length; i++) {
			TextView text = (TextView) findViewById(TOPIC_IDS[i]);
			if (i < topics.length()) {
				text.setText(FeedInfo.objectByJSONObject(topics.optJSONObject(i)).title);
				text.setVisibility(View.VISIBLE);
			} else {
				text.setVisibility(View.GONE);
			}
		}
	}
}
