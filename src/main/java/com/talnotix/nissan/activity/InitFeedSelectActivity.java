/*
 * Builds the first-run feed setup screen, with recommended feeds already ticked and rows for a
 * global area and for each area group. selected starts with every recommended id and is toggled
 * through onSelect. The global row opens InitFeedListActivity_ and the group rows open
 * InitFeedCountrySelectActivity_, both with the area code in "area". Those screens subscribe their
 * own picks, while this class posts only its own list. Save asks for confirmation. doSubscribe
 * then posts selected with initialize=1, stores the user and goes to MainActivity.
 */
package com.talnotix.nissan.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;
import com.talnotix.nissan.ActivityBase;
import com.talnotix.nissan.MainActivity;
import com.talnotix.nissan.NissanApplication;
import com.talnotix.nissan.R;
import com.talnotix.nissan.api.APIHelper;
import com.talnotix.nissan.api.APIRequest;
import com.talnotix.nissan.model.FeedInfo;
import com.talnotix.nissan.util.AreaHelper;
import com.talnotix.nissan.util.FeedManager;
import com.talnotix.nissan.util.ViewHelper;
import com.talnotix.nissan.view.FeedSelectView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 初期フィード選択.
 */
@EActivity(R.layout.view_init_feed)
public class InitFeedSelectActivity extends ActivityBase {
    /**
     * Holds one FeedSelectView per recommended feed.
     */
    @ViewById
    LinearLayout feedAddListContent;
    /**
     * Holds the global row, the area-group rows and the divider after each of them.
     */
    @ViewById
    LinearLayout feedAddOthersListContent;
    /**
     * おすすめフィードのリスト.
     */
    FeedInfo[] recommendFeeds;
    /**
     * 選択済み.
     */
    ArrayList<String> selected;
    /**
     * 地域リスト.
     */
    AreaHelper.AreaInfo[] groups;


    @AfterViews
    void initViews() {
        ViewHelper.setTitle(this, R.string.title_settings_first);
        ViewHelper.setRightButtonText(this, R.string.nav_save);
        // A fresh list each time the views are built. The loop below fills it with every
        // recommended id.
        selected = new ArrayList<>();

        recommendFeeds = FeedManager.getInstance().getRecommendFeedList();
        // Each recommended feed starts checked with its id already in selected, so saving without
        // any changes subscribes to all of them. Unticking one removes its id through onSelect.
        for (FeedInfo info : recommendFeeds) {
            FeedSelectView f = new FeedSelectView(this, null);
            f.setFeedInfo(info);
            feedAddListContent.addView(f);
            selected.add(info.id);
            f.setChecked(true);
            f.setListener(new FeedSelectView.FeedListListener() {
                @Override
                public void onSelectFeed(FeedInfo feed) {
                    onSelect(feed);
                }
            });
        }

        initAreaList();

        NissanApplication.trackView(this, "/Init/Feed");
    }


    void onSelect(FeedInfo info) {
        if (selected.contains(info.id)) {
            selected.remove(info.id);
            Log.d("Nissan", "[InitActivity]remove:" + info.id);
        } else {
            Log.d("Nissan", "[InitActivity]add:" + info.id);
            selected.add(info.id);
        }

    }


    /**
     * Adds the global row, then a row per group, each followed by a divider, so the list ends with
     * a divider. For example, 3 groups give 1 + 1 + 3 × 2 = 8 children.
     */
    void initAreaList() {
        groups = AreaHelper.getGroups();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.list_area, null);
        // The global entry is looked up by the "_global_" code and opens the feed list directly,
        // not a country list.
        AreaHelper.AreaInfo global = AreaHelper.areaByCode("_global_");
        TextView txt = (TextView) view.findViewById(R.id.text);
        if (txt != null) {
            txt.setText(global.name);
        }
        // The AreaInfo is kept in the view tag so that the click handler can read it back from the
        // clicked view.
        view.setTag(global);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AreaHelper.AreaInfo info = (AreaHelper.AreaInfo) v.getTag();
                goFeedList(info);
            }
        });
        feedAddOthersListContent.addView(view);

        // リスト区切り線
        View divider  = new View(new ContextThemeWrapper(this, R.style.border), null);
        // Sets the divider to the full width and 1 pixel high, because LayoutParams sizes are in
        // pixels. Its look comes from the border style.
        divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        feedAddOthersListContent.addView(divider);

        for (AreaHelper.AreaInfo info : groups) {
            view = inflater.inflate(R.layout.list_area, null);
            txt = (TextView) view.findViewById(R.id.text);
            if (txt != null) {
                txt.setText(info.name);
            }
            view.setTag(info);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the tag of the clicked view, not the loop variable, although both are
                    // named info.
                    final AreaHelper.AreaInfo info = (AreaHelper.AreaInfo) v.getTag();
                    goAreaList(info);
                }
            });
            feedAddOthersListContent.addView(view);
            divider  = new View(new ContextThemeWrapper(this, R.style.border), null);
            divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            feedAddOthersListContent.addView(divider);
        }
    }

    @Click
    void headerBackButtonClicked() {
        // Leaves with no confirmation, so the current ticks are not subscribed.
        finish();
    }

    @Click
    void headerRightButtonClicked() {
        showAlertDialog();
    }

    void doSubscribe() {
        final HashMap<String, Object> param = new HashMap<>();
        // The ArrayList is put in as it is, unlike the String[] that InitFeedListActivity sends.
        // How it is encoded is left to APIHelper.
        param.put("feed_list", selected);
        param.put("initialize", String.valueOf(1));
        APIRequest request = APIHelper.getInstance().getRequest("/api/subscribe", "POST", param);
        request.setListener(new APIRequest.APIRequestListener() {
            @Override
            public void onNetworkError(APIRequest request) {
                super.onNetworkError(request);
                NissanApplication.getInstance().showNetworkError(InitFeedSelectActivity.this, null);
            }

            @Override
            public void onCompleteRequest(APIRequest request) {
                // On success the user is saved to preferences before MainActivity starts.
                super.onCompleteRequest(request);
                NissanApplication.getInstance().getAPIUser().storeToPreference();
                goHome();
            }

            // Hides the indicator that doSubscribe shows right before execute.
            @Override
            public void onFinishRequest(APIRequest request) {
                ViewHelper.hideLoading();
            }
        });
        ViewHelper.showLoading(InitFeedSelectActivity.this);
        request.execute();

    }

    void goHome() {
        ViewHelper.hideLoading();
        final Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("init", true);
        // CLEAR_TOP together with NEW_TASK brings MainActivity to the front above the setup
        // screens, and finish then removes this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Both child screens are started with request code 1 and receive the chosen code in "area".
     */
    void goAreaList(final AreaHelper.AreaInfo info) {
        final Intent intent = new Intent(this, InitFeedCountrySelectActivity_.class);
        intent.putExtra("area", info.code);
        startActivityForResult(intent, 1);
    }

    void goFeedList(final AreaHelper.AreaInfo info) {
        final Intent intent = new Intent(this, InitFeedListActivity_.class);
        intent.putExtra("area", info.code);
        startActivityForResult(intent, 1);
    }

    /**
     * Cancel only closes the dialog. OK subscribes even when selected is empty.
     */
    void showAlertDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setMessage(getString(R.string.dialog_feed_read_selected));

        alertDialogBuilder.setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setPositiveButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                doSubscribe();
            }
        });

        alertDialogBuilder.setCancelable(true);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


}
