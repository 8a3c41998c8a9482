/*
 * First step of area selection, listing the top-level area groups from AreaHelper. A tapped
 * group's code is passed in the area extra to InitCountrySelectActivity, which is started for a
 * result. When that screen reports success this one closes as well, returning the user to
 * InitActivity.
 */
package com.talnotix.nissan.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.OnActivityResult;
import com.googlecode.androidannotations.annotations.ViewById;
import com.talnotix.nissan.ActivityBase;
import com.talnotix.nissan.NissanApplication;
import com.talnotix.nissan.R;
import com.talnotix.nissan.list.AreaInfoListAdaptor;
import com.talnotix.nissan.util.AreaHelper;
import com.talnotix.nissan.util.ViewHelper;

import java.util.Arrays;

@EActivity(R.layout.view_area_select)
public class InitAreaSelectActivity extends ActivityBase {

    @ViewById
    ListView listView;

    AreaInfoListAdaptor adaptor;

    @AfterViews
    void initViews() {
        ViewHelper.setTitle(this, R.string.settings_choose_area);
        findViewById(R.id.headerRightButton).setVisibility(View.INVISIBLE);

        // Each row is a group; its code decides which areas the next screen lists.
        adaptor = new AreaInfoListAdaptor(this, 0, Arrays.asList(AreaHelper.getGroups()));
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
        NissanApplication.trackView(this, "/Init/AreaSelect");
    }

    /**
     * Request code 1 matches onSelectArea. The country screen returns RESULT_OK only after storing
     * a choice, so this screen closes and InitActivity's onResume reads the new area. Pressing
     * back on the country screen leaves this list open.
     */
    @OnActivityResult(1)
    void onResult(int result, Intent data) {
        if (result == RESULT_OK) {
            finish();
        }
    }

    @Click
    void headerBackButtonClicked() {
        finish();
    }

    void onSelectArea(AreaHelper.AreaInfo area) {
        Intent intent = new Intent(this, InitCountrySelectActivity_.class);
        intent.putExtra("area", area.code);
        startActivityForResult(intent, 1);
    }
}
