/*
 * Lets the user pick the area whose hot topics are shown, in up to two levels of this same
 * activity. The first level lists Worldwide and the area groups; a group starts a second instance
 * with the group code in "area", which lists that group's countries. Picking Worldwide or a
 * country stores its code on the user, clears the cached "dashboard" response and finishes with
 * RESULT_OK; onResult then closes the first level as well, so one choice returns straight to the
 * caller.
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
import com.googlecode.androidannotations.annotations.OnActivityResult;
import com.googlecode.androidannotations.annotations.ViewById;
import com.talnotix.nissan.ActivityBase;
import com.talnotix.nissan.NissanApplication;
import com.talnotix.nissan.R;
import com.talnotix.nissan.api.APIHelper;
import com.talnotix.nissan.api.APIUser;
import com.talnotix.nissan.list.AreaInfoListAdaptor;
import com.talnotix.nissan.util.AreaHelper;
import com.talnotix.nissan.util.ViewHelper;

import java.util.Arrays;

/**
 * Hot-topic area choice. Without an "area" extra it lists Worldwide and the groups; a group opens
 * this screen again for that group's countries under request code 1.
 */
@EActivity(R.layout.view_area_select)
public class HotTopicAreaSelectActivity extends ActivityBase {

    @ViewById
    ListView listView;

    AreaInfoListAdaptor adaptor;

    /**
     * The group whose countries are listed, or null for the first level.
     */
    String code;

    @AfterViews
    void initViews() {
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            // Stays null when there are no extras, which selects the first level below.
            code = (String) extra.get("area");
        }
        findViewById(R.id.headerRightButton).setVisibility(View.INVISIBLE);

        AreaHelper.AreaInfo[] areas;
        if (code == null) {
            ViewHelper.setTitle(this, R.string.hottopic_select_area);
            areas = AreaHelper.getGroupsWithWorldWide();
        } else {
            ViewHelper.setTitle(this, AreaHelper.groupByCode(code).name);
            areas = AreaHelper.areasByGroupCode(code);
        }
        // The resource id 0 goes unused because AreaInfoListAdaptor inflates its own row layout.
        adaptor = new AreaInfoListAdaptor(this, 0, Arrays.asList(areas));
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
        // The tracked path is "/HotTopics/AreaSelect" on the first level and, for example,
        // "/HotTopics/AreaSelect/Europe" on a group's level.
        NissanApplication.trackView(this, "/HotTopics/AreaSelect" + (code == null ? "" : "/" + code));
    }

    /**
     * RESULT_OK means the country level stored an area, so this level closes too.
     */
    @OnActivityResult(1)
    void onResult(int result, Intent data) {
        // Back or the header button on the country level finishes without a result, so the group
        // list stays open for another choice.
        if (result == RESULT_OK) {
            finish();
        }
    }

    @Click
    void headerBackButtonClicked() {
        finish();
    }

    void onSelectArea(AreaHelper.AreaInfo area) {
        // A group on the first level opens its countries; Worldwide and countries are chosen.
        if (code == null && !area.code.equals("_global_")) {
            Intent intent = new Intent(this, HotTopicAreaSelectActivity_.class);
            intent.putExtra("area", area.code);
            startActivityForResult(intent, 1);
            return;
        }
        // Reached for "_global_" on the first level or any row on the second; the code is written
        // to the preferences at once.
        APIUser user = NissanApplication.getInstance().getAPIUser();
        user.hotTopicAreaCode = area.code;
        user.storeToPreference();
        // The cached dashboard response was fetched for the old area, so it is dropped and the
        // next load asks the server again.
        APIHelper.clearCache("dashboard");

        setResult(RESULT_OK, new Intent());
        finish();
    }
}
