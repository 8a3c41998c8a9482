/*
 * Adapts a list of AreaHelper.AreaInfo to list rows, putting each item's name in the row's text
 * view and reusing recycled rows.
 */
package com.talnotix.nissan.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talnotix.nissan.R;
import com.talnotix.nissan.util.AreaHelper.AreaInfo;

import java.util.List;

/**
 * One list_area row per area or group, showing its name.
 */
public class AreaInfoListAdaptor extends ArrayAdapter<AreaInfo> {

	private LayoutInflater inflater;

	public AreaInfoListAdaptor(Context context, int textViewResourceId, List<AreaInfo> items) {
		super(context, textViewResourceId, items);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// With a null parent the layout's root layout_* attributes are not applied; the list
			// gives the row its default width and height.
			view = inflater.inflate(R.layout.list_area, null);
		}
		TextView text = (TextView) view.findViewById(R.id.text);
		text.setText(getItem(position).name);
		return view;
	}
}
