/*
 * Second step of area selection. It lists the areas of the group whose code arrives in the area
 * extra, and stores the tapped one as the application user's area code. It then returns RESULT_OK,
 * so InitAreaSelectActivity finishes too, and InitActivity picks the code up in its onResume.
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
import com.talnotix.nissan.api.APIUser;
import com.talnotix.nissan.list.AreaInfoListAdaptor;
import com.talnotix.nissan.util.AreaHelper;
import com.talnotix.nissan.util.ViewHelper;

import java.util.Arrays;

@EActivity(R.layout.view_area_select)
public class InitCountrySelectActivity extends ActivityBase {

    @ViewById
    ListView listView;

    AreaInfoListAdaptor adaptor;

    String code;

    @AfterViews
    void initViews() {
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            // The group code keys both the title lookup and the list of areas shown.
            code = (String) extra.get("area");
        }
        AreaHelper.AreaInfo area = AreaHelper.groupByCode(code);
        ViewHelper.setTitle(this, area.name);
        findViewById(R.id.headerRightButton).setVisibility(View.INVISIBLE);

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
        // The tracked path ends with the group code, so each group is counted separately.
        NissanApplication.trackView(this, "/HotTopics/AreaSelect/" + code);
    }

    @Click
    void headerBackButtonClicked() {
        finish();
    }

    void onSelectArea(AreaHelper.AreaInfo area) {
        // The choice is written to the shared application user rather than returned in an extra.
        // The empty Intent only carries the RESULT_OK status back.
        APIUser user = NissanApplication.getInstance().getAPIUser();
        user.areaCode = area.code;

        setResult(RESULT_OK, new Intent());
        finish();
    }
}
