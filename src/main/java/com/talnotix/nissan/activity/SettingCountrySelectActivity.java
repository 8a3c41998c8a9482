/*
 * Lists the areas of the group whose code arrives in the "area" extra. A tap stores the area's
 * code as the API user's areaCode, clears the "dashboard" cache and returns RESULT_OK, which
 * closes the group list too, and then saves the user to preferences.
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
import com.talnotix.nissan.api.APIHelper;
import com.talnotix.nissan.list.AreaInfoListAdaptor;
import com.talnotix.nissan.util.AreaHelper;
import com.talnotix.nissan.util.ViewHelper;

import java.util.Arrays;

/**
 * 地域選択.
 */
@EActivity(R.layout.view_area_select)
public class SettingCountrySelectActivity extends ActivityBase {
    /**
     * 地域リスト.
     */
    @ViewById
    ListView listView;
    /**
     * 地域リストアダプタ.
     */
    AreaInfoListAdaptor adaptor;
    /**
     * 地域コード.
     */
    String code;



    @AfterViews
    void initViews() {
        ViewHelper.setTitle(this, R.string.settings_choose_area);
        // INVISIBLE hides the right button but keeps its space in the header.
        findViewById(R.id.headerRightButton).setVisibility(View.INVISIBLE);
        Bundle b = getIntent().getExtras();

        // With no extras, code stays null, and that null is passed to areasByGroupCode.
        if (b != null) {
            code = (String) b.get("area");
        }


        adaptor = new AreaInfoListAdaptor(this,
                0, Arrays.asList(AreaHelper.areasByGroupCode(code)));
        listView.setAdapter(adaptor);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final AreaHelper.AreaInfo info = (AreaHelper.AreaInfo) parent.getItemAtPosition(position);
                if (info != null) {
                    onSelectArea(info);
                }

            }

        });

        // Concatenation turns a null code into the text "null", so the view path becomes
        // "/Setting/AreaSelect/null". A code X gives "/Setting/AreaSelect/X".
        NissanApplication.trackView(this, "/Setting/AreaSelect/" + code);
    }

    @Click
    void headerBackButtonClicked() {
        finish();
    }


    void onSelectArea(AreaHelper.AreaInfo info) {
        // The new area is set on the in-memory user first, and the cache entry keyed "dashboard"
        // is dropped right after the change.
        NissanApplication.getInstance().getAPIUser().areaCode = info.code;
        APIHelper.clearCache("dashboard");
        final Intent intent = new Intent();

        // RESULT_OK is what makes SettingAreaSelectActivity finish too, and the empty intent
        // carries no data.
        setResult(RESULT_OK, intent);
        finish();

        // finish() only schedules the close, so this save still runs within the same call.
        NissanApplication.getInstance().getAPIUser().storeToPreference();

    }


}
