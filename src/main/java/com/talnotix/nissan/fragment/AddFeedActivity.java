/*
 * Fragment that lists areas for adding feeds: a global entry followed by one row per area group,
 * each row followed by a thin border. Tapping the global row opens the feed list for that area,
 * and tapping a group opens country selection for it. Both pass the area code as the "area" extra
 * with request code 1.
 */
package com.talnotix.nissan.fragment;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.ViewById;
import com.talnotix.nissan.FragmentBase;
import com.talnotix.nissan.MainActivity;
import com.talnotix.nissan.R;
import com.talnotix.nissan.activity.InitFeedCountrySelectActivity_;
import com.talnotix.nissan.activity.InitFeedListActivity_;
import com.talnotix.nissan.util.AreaHelper;
import com.talnotix.nissan.util.AreaHelper.AreaInfo;

@EFragment(R.layout.view_feed_add)
public class AddFeedActivity extends FragmentBase {
	@ViewById
	TextView headerText;
	@ViewById
	LinearLayout feedAddListContent;
	@ViewById
	LinearLayout feedAddOthersListContent;

	AreaInfo[] groups;


	/**
	 * Runs once AndroidAnnotations has bound the injected views, so headerText and the list
	 * containers are non-null here.
	 */
	@AfterViews
	void initView(){
		headerText.setText(R.string.title_feed_add);
		initAreaList();
	}

	/**
	 * Bound by AndroidAnnotations to the view with id headerMenuButton; the menu opens only when
	 * the host is MainActivity, and otherwise the tap does nothing.
	 */
	@Click
	void headerMenuButtonClicked(){
		FragmentActivity activity = getActivity();
		if(activity instanceof MainActivity){
			((MainActivity)activity).openMenu();
		}
	}

	void initAreaList(){
		groups = AreaHelper.getGroups();
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View item = inflater.inflate(R.layout.list_area, null);

		// The global entry is looked up by code and added first, ahead of the groups.
		AreaInfo info = AreaHelper.areaByCode("_global_");
		TextView txt = (TextView)item.findViewById(R.id.text);
		if(txt != null){
			txt.setText(info.name);
		}
		// The area travels in the view's tag and the listener reads it back, because item is
		// reassigned in the loop below and cannot be captured by the anonymous listener.
		item.setTag(info);
		item.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				AreaInfo selected = (AreaInfo) v.getTag();
				goFeedList(selected);
			}
		});

		feedAddOthersListContent.addView(item);
		// Borders are plain views styled by R.style.border, as wide as the parent and one pixel
		// high; one follows every row.
		View border = new View(new ContextThemeWrapper(getActivity(), R.style.border), null);
		border.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
		feedAddOthersListContent.addView(border);

		for(final AreaInfo g: groups){
			item = inflater.inflate(R.layout.list_area, null);
			txt = (TextView)item.findViewById(R.id.text);
			if(txt != null){
				txt.setText(g.name);
			}
			item.setTag(g);
			item.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					AreaInfo selected = (AreaInfo) v.getTag();
					goAreaList(selected);
				}
			});

			feedAddOthersListContent.addView(item);
			border = new View(new ContextThemeWrapper(getActivity(), R.style.border), null);
			border.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
			feedAddOthersListContent.addView(border);
		}
	}

	void goAreaList(AreaInfo info){
		final Intent intent = new Intent(getActivity(), InitFeedCountrySelectActivity_.class);
		intent.putExtra("area", info.code);
		startActivityForResult(intent, 1);
	}

	void goFeedList(AreaInfo info){
		final Intent intent = new Intent(getActivity(), InitFeedListActivity_.class);
		intent.putExtra("area", info.code);
		startActivityForResult(intent, 1);
	}

}
