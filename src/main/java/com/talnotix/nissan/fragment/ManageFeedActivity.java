/*
 * Lets the user tick subscribed feeds and unsubscribe from them in one request. initView lists the
 * current subscriptions from FeedManager; each tick goes through the adaptor's listener to
 * onSelect, which toggles the feed id in the selected list and updates the button label with the
 * count. The delete button asks for confirmation, then doUnread posts the ids with a delete flag,
 * resynchronizes FeedManager and restarts MainActivity on the news feed with all caches cleared.
 * After the app returns from the background, onResume refetches subscriptions so the list matches
 * the server.
 */
package com.talnotix.nissan.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.ViewById;
import com.talnotix.nissan.FragmentBase;
import com.talnotix.nissan.MainActivity;
import com.talnotix.nissan.NissanApplication;
import com.talnotix.nissan.R;
import com.talnotix.nissan.api.APIHelper;
import com.talnotix.nissan.api.APIRequest;
import com.talnotix.nissan.list.FeedListAdaptor;
import com.talnotix.nissan.model.FeedInfo;
import com.talnotix.nissan.util.FeedManager;
import com.talnotix.nissan.util.ViewHelper;
import com.talnotix.nissan.view.FeedSelectView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@EFragment(R.layout.view_manage_feed)
public class ManageFeedActivity extends FragmentBase {
    
    @ViewById
    ListView listView;
    FeedListAdaptor adaptor;
    @ViewById
    TextView headerText;
    @ViewById
    TextView btnFeedDeleteText;
    /**
     * Ids of feeds toggled since the screen opened. It starts empty even though the adaptor marks
     * every row selected, and it holds no duplicates because onSelect removes an id that is
     * already present.
     */
    private ArrayList<String> selected;
    /**
     * Set in onStop so that only a resume after leaving the screen triggers a refresh, not the
     * first resume after creation.
     */
    Boolean onEnterBackground = false;
    
    @Override
    public void onStop() {
        super.onStop();
        onEnterBackground = true;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // On the first resume the flag is false and the list built in initView is used as is.
        if (onEnterBackground) {
            ViewHelper.showLoading(getActivity());
            APIRequest sub = APIHelper.getInstance().getRequest(
                    "/api/subscribe");
            
            sub.setListener(new APIRequest.APIRequestListener() {
                @Override
                public void onNetworkError(APIRequest req) {
                    super.onNetworkError(req);
                    NissanApplication
                            .getInstance().showNetworkError(
                                    ManageFeedActivity.this, null);
                }
                
                @Override
                public void onFinishRequest(APIRequest req) {
                    super.onFinishRequest(req);
                    ViewHelper.hideLoading();
                    // Cleared only when the request finishes, so a resume while it is still
                    // running sends another request.
                    onEnterBackground = false;
                }
                
                @Override
                public void onCompleteRequest(APIRequest req) {
                    try {
                        FeedInfo[] list = FeedInfo
                                .listByJSONObject(req.result.getJSONArray("list"));
                        // FeedManager is updated first and the adaptor is then given FeedManager's
                        // feed list, so both hold the same data; a missing "list" key leaves both
                        // unchanged.
                        FeedManager.getInstance().setSubscriptions(list);
                        adaptor.setItems(FeedManager.getInstance().getFeedList());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            sub.execute();
        }
    }
    
    @AfterViews
    void initView() {
        headerText.setText(R.string.title_feed_edit);
        
        selected = new ArrayList<String>();
        
        // The initial rows are FeedManager's current subscriptions, and the arrow is hidden
        // because rows here only toggle.
        adaptor = new FeedListAdaptor(
                getActivity(),
                0,
                Arrays.asList(FeedManager.getInstance()
                        .getSubscriptions()));
        adaptor.hideArrow = true;
        adaptor.selectAll();
        adaptor.setListener(new FeedSelectView.FeedListListener() {
            @Override
            public void onSelectFeed(FeedInfo info) {
                onSelect(info);
            }
        });
        listView.setAdapter(adaptor);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                FeedInfo info = (FeedInfo) parent.getItemAtPosition(position);
                if (info != null) {
                    // Only FeedSelectView rows flip their checkbox here. The adaptor still records
                    // the tick and passes it on to onSelect for any non-null item.
                    if (view instanceof FeedSelectView) {
                        FeedSelectView view_select = (FeedSelectView) view;
                        view_select.toggleChecked();
                    }
                    adaptor.onCheckedFeed(info);
                }
            }
            
        });
    }
    
    @Click
    void headerMenuButtonClicked() {
        FragmentActivity activity = getActivity();
        
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).openMenu();
        }
    }
    
    /**
     * Toggles membership by feed id. For example, ticking feeds a and b gives a count of 2, and
     * ticking a again gives 1; the label is refreshed in both branches.
     */
    void onSelect(FeedInfo info) {
        if (selected.contains(info.id)) {
            selected.remove(info.id);
            updateButton();
        } else {
            selected.add(info.id);
            updateButton();
        }
    }
    
    @Click
    void btnFeedDeleteTextClicked() {
        // With nothing toggled the user gets an info dialog instead of a request.
        if (selected.size() < 1) {
            showAlertDialog();
        } else {
            showConfirmDialog();
        }
        
    }
    
    void doUnread() {
        ViewHelper.showLoading(getActivity());
        
        HashMap<String, Object> postParam = new HashMap<String, Object>();
        // Ids are sent as a String array under "feed_list", and "delete" set to "1" asks the
        // endpoint to remove them rather than add them.
        postParam.put("feed_list", selected.toArray(new String[] {}));
        postParam.put("delete", "1");
        
        APIRequest sub = APIHelper.getInstance().getRequest("/api/subscribe","POST",postParam);
        
        sub.setListener(new APIRequest.APIRequestListener() {
            @Override
            public void onNetworkError(APIRequest req) {
                super.onNetworkError(req);
                NissanApplication
                        .getInstance().showNetworkError(
                                ManageFeedActivity.this, null);
            }
            
            // Synchronization starts when the POST finishes. The loading indicator from doUnread
            // stays up until the inner onFinishRequest hides it.
            @Override
            public void onFinishRequest(APIRequest req) {
                FeedManager.getInstance().synchronize(new APIRequest.APIRequestListener() {
                    @Override
                    public void onNetworkError(APIRequest req) {
                        super.onNetworkError(req);
                        NissanApplication
                                .getInstance().showNetworkError(
                                        ManageFeedActivity.this, null);
                    }
                    
                    @Override
                    public void onFinishRequest(APIRequest req) {
                        // This is the only place in doUnread's chain that hides the loading
                        // indicator.
                        ViewHelper.hideLoading();
                    }
                    
                    @Override
                    public void onFailedRequest(APIRequest req) {
                        super.onFailedRequest(req);
                        NissanApplication
                                .getInstance().showNetworkError(
                                        ManageFeedActivity.this.getActivity(), null);
                    }
                    
                    @Override
                    public void onCompleteRequest(APIRequest req) {
                        super.onCompleteRequest(req);
                        // 이때는 HOME영역으로 변경해야함.
                        resetHome();
                    }
                    
                });
            }
        });
        sub.execute();
    }
    
    @Click(R.id.btnFeedCancel)
    void btnFeedCancelClicked() {
        FragmentActivity activity = getActivity();
        
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).openMenu();
        }
    }
    
    void showAlertDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(getString(R.string.dialog_no_feed_selected));
        alertDialogBuilder.setNeutralButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setCancelable(true);
        
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    
    void resetHome() {
        // A null key clears every cached response, so the news feed and hot topic lists are
        // reloaded for the new subscription set.
        APIHelper.clearCache(null);
        
        // MainActivity receives the fragment class name as an extra, and startAndFinish closes the
        // current screen so the user cannot go back to it.
        nextActivity(MainActivity.class)
                .putExtra("fragment", NewsFeedActivity_.class.getName())
                .startAndFinish();
    }
    
    void updateButton() {
        // For example, with 3 ids selected the label becomes the save text followed by "(3)"; with
        // none it shows the plain text.
        if (selected.size() < 1) {
            btnFeedDeleteText.setText(getString(R.string.feed_manage_save));
        } else {
            btnFeedDeleteText.setText(getString(R.string.feed_manage_save)
                    + "(" + selected.size() + ")");
        }
    }
    
    void showConfirmDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(getString(R.string.dialog_confirm_unread));
        alertDialogBuilder.setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        // Only the positive button calls doUnread; cancel, the negative button or a back press
        // just close the dialog.
        alertDialogBuilder.setPositiveButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                doUnread();
            }
        });
        alertDialogBuilder.setCancelable(true);
        
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
