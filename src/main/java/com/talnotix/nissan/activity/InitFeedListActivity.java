/*
 * Lists the feeds of one area, whose code arrives in the "area" extra, sorted with
 * FeedManager.FeedSorter. Ticking a row toggles its feed id in selected through onSelect, and
 * tapping a row opens FeedDetailActivity_. Each onResume marks the feeds the user already
 * subscribes to as disabled in the adaptor that initViews built. Both header buttons lead to a
 * confirmation dialog. On OK, doRead posts the ids to /api/subscribe, synchronizes FeedManager,
 * saves the user and restarts MainActivity with the "init" flag.
 */
package com.talnotix.nissan.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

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
import com.talnotix.nissan.list.FeedListAdaptor;
import com.talnotix.nissan.model.FeedInfo;
import com.talnotix.nissan.util.AreaHelper;
import com.talnotix.nissan.util.FeedManager;
import com.talnotix.nissan.util.ViewHelper;
import com.talnotix.nissan.view.FeedSelectView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * 初期フィード選択・リスト.
 */
@EActivity(R.layout.view_feed_select)
public class InitFeedListActivity extends ActivityBase {
    @ViewById
    ListView listView;
    /**
     * フィードリストアダプタ.
     */
    FeedListAdaptor adaptor;
    /**
     * 地域コード.
     */
    String code;
    /**
     * 選択済み
     */
    private ArrayList<String> selected;

    @AfterViews
    void initViews() {
        // With no extras, code stays null and the title is not set, and that null code is still
        // handed to checkArea in the filter below.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            code = (String) b.get("area");
            AreaHelper.AreaInfo area = AreaHelper.areaByCode(code);
            ViewHelper.setTitle(this, area.name);
        }
        // フィードのリスト.
        ArrayList<FeedInfo> feeds = new ArrayList<>();
        // Keeps only the feeds whose checkArea accepts this area code, then sorts that subset so
        // the list order does not depend on FeedManager's order.
        for (final FeedInfo feedInfo : FeedManager.getInstance().getFeedList()) {
            if (feedInfo.checkArea(code)) {
                feeds.add(feedInfo);
            }
        }
        Collections.sort(feeds, new FeedManager.FeedSorter());

        adaptor = new FeedListAdaptor(this, 0, feeds);
        // The row view reports two separate gestures: a plain select opens the detail screen, and
        // a check toggles the feed's id in selected.
        adaptor.setListener(new FeedSelectView.FeedSelectViewListener() {
            @Override
            public void onSelectFeed(FeedInfo feed) {
                goDetail(feed);
            }

            @Override
            public void onCheckedFeed(FeedInfo feed) {
                onSelect(feed);
            }
        });
        listView.setAdapter(adaptor);

        // A tap on the row itself also opens the detail screen, and a null item is skipped.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final FeedInfo feedInfo = (FeedInfo) parent.getItemAtPosition(position);
                if (feedInfo != null) {
                    goDetail(feedInfo);
                }
                Log.d("Nissan", "onItemClick");
            }
        });

        // Starts empty every time the screen is built, so picks from an earlier visit are not
        // carried over.
        selected = new ArrayList<>();
        NissanApplication.trackView(this, "/Init/Feed");

    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so a feed subscribed to from the detail screen is disabled
        // once the user returns. notifyDataSetChanged then redraws the rows with the new state.
        for (FeedInfo info : FeedManager.getInstance().getSubscriptions()) {
            adaptor.addDisabled(info.id);
        }
        adaptor.notifyDataSetChanged();
    }

    @Click
    void headerBackButtonClicked() {
        // With nothing ticked, back closes at once. Otherwise the dialog opens with isClose true,
        // so Cancel also leaves the screen.
        if (selected.size() < 1) {
            finish();
        } else {
            showAlertDialog(true);
        }
    }


    /**
     * Toggles the id, so each id is held at most once. For example, ticking A, then B, then A
     * again leaves [B]. remove(Object) drops the matching String, not an index.
     */
    void onSelect(FeedInfo info) {
        if (selected.contains(info.id)) {
            selected.remove(info.id);
            Log.d("Nissan", "[InitActivity]remove:" + info.id);
        } else {
            Log.d("Nissan", "[InitActivity]add:" + info.id);
            selected.add(info.id);
        }

    }

    @Click
    void headerRightButtonClicked() {
        showAlertDialog(false);
    }


    /**
     * The loading indicator shown here is hidden on a failed request, or after the follow-up
     * synchronize finishes.
     */
    void doRead() {
        ViewHelper.showLoading(this);

        final HashMap<String, Object> param = new HashMap<>();
        // The ids go out as a String[] built from selected at this moment. If nothing is ticked,
        // an empty array is still sent.
        param.put("feed_list", selected.toArray(new String[]{}));
        param.put("initialize", String.valueOf(1));
        APIRequest request = APIHelper.getInstance().getRequest("/api/subscribe", "POST", param);
        request.setListener(new APIRequest.APIRequestListener() {
            @Override
            public void onNetworkError(APIRequest request) {
                super.onNetworkError(request);
                NissanApplication.getInstance().showNetworkError(InitFeedListActivity.this, null);
            }

            @Override
            public void onFailedRequest(APIRequest request) {
                ViewHelper.hideLoading();
            }

            @Override
            public void onCompleteRequest(APIRequest request) {
                // After the subscription succeeds, the feed state is re-synchronized before the
                // app leaves for home, and the loading indicator stays up until that sync
                // finishes.
                FeedManager.getInstance().synchronize(new APIRequest.APIRequestListener() {
                    @Override
                    public void onFinishRequest(APIRequest request) {
                        ViewHelper.hideLoading();
                        resetHome();
                    }
                });

            }
        });

        request.execute();

    }

    /**
     * isClose is true from the back button, where Cancel dismisses the dialog and finishes the
     * screen. It is false from the right button, where Cancel only closes the dialog and the
     * screen stays.
     */
    void showAlertDialog(final Boolean isClose) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(getString(R.string.dialog_feed_read_selected));

        alertDialogBuilder.setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (isClose) {
                    dialog.dismiss();
                    finish();
                }
            }
        });
        alertDialogBuilder.setPositiveButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                doRead();
            }
        });

        // Back or an outside touch dismisses the dialog without running either button's action.
        alertDialogBuilder.setCancelable(true);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    /**
     * Saves the user to preferences first, then starts MainActivity with "init" true, clears the
     * other activities and finishes this one.
     */
    void resetHome() {
        NissanApplication.getInstance().getAPIUser().storeToPreference();

        nextActivity(MainActivity.class).putExtra("init", true).clearOther().startAndFinish();
    }

    void goDetail(FeedInfo info) {
        nextActivity(FeedDetailActivity_.class).putExtra("info", info).start();
    }

}
