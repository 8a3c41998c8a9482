/*
 * Lists the areas inside one group, like InitCountrySelectActivity, but a tap does not store the
 * area as the user's area. The group code arrives in the area extra and is kept in code. That code
 * decides both the title and the rows shown.
 */
package com.talnotix.nissan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;
import com.talnotix.nissan.ActivityBase;
import com.talnotix.nissan.NissanApplication;
import com.talnotix.nissan.R;
import com.talnotix.nissan.list.AreaInfoListAdaptor;
import com.talnotix.nissan.util.AreaHelper;
import com.talnotix.nissan.util.ViewHelper;

import java.util.Arrays;

/**
 * Same list layout as the area screens. Picking an area opens InitFeedListActivity for that area's
 * code under request code 1.
 */
@EActivity(R.layout.view_area_select)
public class InitFeedCountrySelectActivity extends ActivityBase {

    @ViewById
    ListView listView;

    AreaInfoListAdaptor adaptor;

    String code;

    @AfterViews
    void initViews() {
        // The title is set only when extras are present. Otherwise code stays null and is still
        // passed to areasByGroupCode.
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            code = (String) extra.get("area");
            AreaHelper.AreaInfo area = AreaHelper.groupByCode(code);
            ViewHelper.setTitle(this, area.name);
        }

        // GONE removes the right header button from the layout instead of leaving an empty slot,
        // unlike the area screens, which use INVISIBLE.
        findViewById(R.id.headerRightButton).setVisibility(View.GONE);

        adaptor = new AreaInfoListAdaptor(this, 0, Arrays.asList(AreaHelper.areasByGroupCode(code)));
        listView.setAdapter(adaptor);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                AreaHelper.AreaInfo info = (AreaHelper.AreaInfo) adapterView.getItemAtPosition(i);
                if (info != null) {
                    onSelectArea(info);
                }
            }
        });
        // Tracked under the feed setup path rather than an area selection path.
        NissanApplication.trackView(this, "/Init/Feed");
    }

    @Click
    void headerBackButtonClicked() {
        finish();
    }

    void onSelectArea(AreaHelper.AreaInfo area) {
        Intent intent = new Intent(this, InitFeedListActivity_.class);
        intent.putExtra("area", area.code);
        startActivityForResult(intent, 1);
    }
}
