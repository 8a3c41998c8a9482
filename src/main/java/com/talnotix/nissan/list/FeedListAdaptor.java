/*
 * Adapts FeedInfo rows into FeedSelectView items. The adapter keeps its own copy of the list in
 * items, which selectAll walks. Each row reports taps back to this adapter, which updates selected
 * before passing the event to the external listener. getView rebuilds every row's check state from
 * selected and disabled.
 */
package com.talnotix.nissan.list;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.talnotix.nissan.R;
import com.talnotix.nissan.model.FeedInfo;
import com.talnotix.nissan.view.FeedSelectView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adapter for feed rows with checkboxes. Selection is tracked by feed id in selected. Ids in
 * disabled are shown checked and cannot be changed; every other row's box can.
 */
public class FeedListAdaptor extends ArrayAdapter<FeedInfo> implements FeedSelectView.FeedSelectViewListener  {

	private ArrayList<FeedInfo> items;
	private LayoutInflater inflater;
	private ArrayList<String> selected;
	private ArrayList<String> disabled;
	private FeedSelectView.FeedSelectViewListener listener;
	private Activity activity;
	public Boolean hideArrow = false;

	public FeedListAdaptor(Context context, int textViewResourceId,
			List<FeedInfo> items) {
		// The base adapter and items each get a separate copy, so later changes to the caller's
		// list are not seen. A null list gives an empty adapter.
		super(context, textViewResourceId, items != null ? new ArrayList<FeedInfo>(items) : new ArrayList<FeedInfo>());
		if (items != null) {
			this.items = new ArrayList<FeedInfo>(items);
		} else {
			this.items = new ArrayList<FeedInfo>();
		}
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		selected = new ArrayList<String>();
		disabled = new ArrayList<String>();
	}
	
	public void addDisabled(String id) {
		// A duplicate id is ignored, so disabled holds each id once.
		if (!disabled.contains(id)) {
			disabled.add(id);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only FeedSelectView rows come from this adapter, so a recycled view can be cast.
		// hideArrow is read only when a new row is built, so changing it later affects only new
		// rows.
		FeedSelectView view = (FeedSelectView) convertView;
		FeedInfo info = this.getItem(position);

		if (view == null) {
			if (hideArrow) {
				view = new FeedSelectView(getContext(), null, R.layout.list_feed_noarrow);
			} else {
				view = new FeedSelectView(getContext(), null);
			}

		}
		view.setFeedInfo(info);
		// Recycled rows carry stale state, so the check is reset from selected. A disabled id is
		// then forced checked whether or not it is in selected.
		view.setChecked(selected.contains(info.id));
		view.checkboxFeed.setEnabled(!disabled.contains(info.id));
		view.setListener(this);
		if (disabled.contains(info.id)) {
			view.setChecked(true);
		}
		return view;
	}
	
	 public void setItems(FeedInfo[] list) {
		 // Both the items copy and the base adapter's list are replaced from the array before the
		 // redraw.
		 items = new ArrayList<FeedInfo>(Arrays.asList(list));
		 clear();
		 for (FeedInfo info : items) add(info);
		 notifyDataSetChanged();
	 }

	/**
	 * Ids already selected are skipped, so no duplicates appear; nothing is ever unselected here.
	 */
	public void selectAll(){
		for(FeedInfo info: items){
			if(!selected.contains(info.id)){
				selected.add(info.id);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Row events go to the listener; if none is set, they are dropped. A checkbox tap first
	 * toggles the id in selected, so a recycled row shows it again.
	 */
	@Override
	public void onSelectFeed(FeedInfo info) {
		if (listener != null) {
			listener.onSelectFeed(info);
		}
	}

	@Override
	public void onCheckedFeed(FeedInfo info) {
		// remove returns false when the id is absent, so the id is added instead. A first tap on
		// id "5" adds it, and a second tap removes it.
		if (!selected.remove(info.id)) {
			selected.add(info.id);
		}
		if (listener != null) {
			listener.onCheckedFeed(info);
		}
	}

	public FeedSelectView.FeedSelectViewListener getListener() {
		return listener;
	}

	public void setListener(FeedSelectView.FeedSelectViewListener listener) {
		this.listener = listener;
	}
}
