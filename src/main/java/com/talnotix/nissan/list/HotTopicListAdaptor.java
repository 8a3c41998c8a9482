/*
 * Feeds a list whose first two rows are fixed headers, followed by the feed rows. Row 0 shows the
 * name of the hot-topic area and row 1 shows dateText with the update label. Headers are inflated
 * fresh on every call. Feed rows reuse recycled views through a ViewHolder tag. getCount and
 * getItem read the adapter's own items copy rather than the list given to the base adapter.
 */
package com.talnotix.nissan.list;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnotix.nissan.NissanApplication;
import com.talnotix.nissan.R;
import com.talnotix.nissan.model.FeedInfo;
import com.talnotix.nissan.util.AreaHelper;

import java.util.ArrayList;

public class HotTopicListAdaptor extends ArrayAdapter<FeedInfo> {

	private ArrayList<FeedInfo> items;
	private LayoutInflater inflater;
	/**
	 * The caller sets this before a redraw. It goes in front of the update label, separated by one
	 * space.
	 */
	public String dateText;

	public HotTopicListAdaptor(FragmentActivity c, int textViewResourceId,
			ArrayList<FeedInfo> sources) {
		// The base adapter keeps the caller's list, but the overridden getCount and getItem read
		// only items.
		super(c, textViewResourceId, sources);
		if (sources != null) {
			items = new ArrayList<FeedInfo>(sources);
		} else {
			items = new ArrayList<FeedInfo>();
		}

		inflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		dateText = "";
	}

	public void setItems(FeedInfo[] list) {
		// Only items changes; the list held by the base adapter is left as it was.
		items.clear();
		for (FeedInfo info : list) {
			items.add(info);
		}
	}

	// The first two rows are the area selector and the update header
	@Override
	public int getCount() {
		return items.size() + 2;
	}

	@Override
	public FeedInfo getItem(int position) {
		// Data rows are offset by the two headers: position 5 reads items index 3. Positions 0 and
		// 1 give null.
		if (position >= 2) {
			return items.get(position - 2);
		} else {
			return null;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (position < 2) {
			view = getHeaderView(position, convertView, parent);
		} else {
			FeedInfo feed = getItem(position);

			ViewHolder holder;
			// Headers are inflated without a ViewHolder tag, so a recycled header view is never
			// reused as a feed row.
			if (view == null || view.getTag() == null
					|| !(view.getTag() instanceof ViewHolder)) {
				view = inflater.inflate(R.layout.list_hottopic, null);
				holder = new ViewHolder();
				holder.title = (TextView) view
						.findViewById(R.id.btnFeedListText);
				holder.image = (ImageView) view
						.findViewById(R.id.btnFeedListIcon);
				holder.badge = (TextView) view
						.findViewById(R.id.btnFeedListBadgeBlue);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			if (holder.title != null) {
				holder.title.setText(feed.title);
				holder.badge.setText(String.valueOf(feed.entryCount));
				// The icon value is stored as the image view's tag; no image is loaded here.
				holder.image.setTag(feed.icon);
			}
		}
		return view;
	}

	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		View view;
		if (position == 0) {
			view = inflater.inflate(R.layout.list_area_select, null);
			TextView text = (TextView) view.findViewById(R.id.text);
			if (text != null) {
				// The hot-topic area code is preferred and upper-cased. Otherwise the user's own
				// area code is used as it is.
				String areaCode = NissanApplication.getInstance().getAPIUser().hotTopicAreaCode;
				if (areaCode == null) {
					areaCode = NissanApplication.getInstance().getAPIUser().areaCode;
				} else {
					areaCode = areaCode.toUpperCase();
				}
				AreaHelper.AreaInfo areaInfo = AreaHelper.areaByCode(areaCode);
				text.setText(areaInfo.name);
			}

		} else {
			view = inflater.inflate(R.layout.part_hottopic_header, null);
			String text = dateText + " "
					+ this.getContext().getString(R.string.text_update);
			TextView textView = (TextView) view.findViewById(R.id.text);
			textView.setText(text);

		}
		return view;
	}

	/**
	 * Holds the row's child views so that findViewById runs only once per inflated feed row.
	 */
	static class ViewHolder {
		TextView title;
		TextView badge;
		ImageView image;
	}
}
