/*
 * Lists the area groups. Tapping one opens SettingCountrySelectActivity_ with that group's code
 * and request code 1. If the child returns RESULT_OK after a country is picked, this screen
 * finishes as well, so the user lands back before both screens. If the child is closed with back,
 * it returns the default RESULT_CANCELED and this list stays open.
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

/**
 * 地域選択.
 */
@EActivity(R.layout.view_area_select)
public class SettingAreaSelectActivity extends ActivityBase {
    /**
     * 地域リスト.
     */
    @ViewById
    ListView listView;
    /**
     * 地域リストアダプタ.
     */
    AreaInfoListAdaptor adaptor;

    @AfterViews
    void initViews() {
        ViewHelper.setTitle(this, R.string.settings_choose_area);
        // GONE hides the right button and frees its space in the header.
        findViewById(R.id.headerRightButton).setVisibility(View.GONE);

        // Shows AreaHelper.getGroups() in the order that method returns them.
        adaptor = new AreaInfoListAdaptor(this,
                0, Arrays.asList(AreaHelper.getGroups()));
        listView.setAdapter(adaptor);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A null item is ignored, so only a real group opens the country list.
                final AreaHelper.AreaInfo info = (AreaHelper.AreaInfo) parent.getItemAtPosition(position);
                if (info != null) {
                    onSelectArea(info);
                }

            }

        });

        NissanApplication.trackView(this, "/Setting/AreaSelect");
    }

    @OnActivityResult(1)
    void onResult(int resultCode, Intent data) {
        // Only a confirmed choice closes this screen. Any other code leaves the group list
        // showing.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    @Click
    void headerBackButtonClicked() {
        finish();
    }


    /**
     * Request code 1 ties the child's result to onResult above.
     */
    void onSelectArea(AreaHelper.AreaInfo info) {
        final Intent intent = new Intent(this, SettingCountrySelectActivity_.class);
        intent.putExtra("area", info.code);
        startActivityForResult(intent, 1);
    }


}
