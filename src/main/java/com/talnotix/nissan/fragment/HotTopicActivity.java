/*
 * Shows the hot-topic feed list and the area-selection entry point for the user's hot-topic area.
 * On each resume, loadEntries fills the list from the cached "hottopic" response, or else fetches
 * /api/hottopic for the user's hot-topic area code, caches the result and fills the adaptor. A
 * one-time intro popup is shown until the user taps it, and a preference records that tap. Row
 * taps either open area selection (first row) or open a feed's detail screen.
 */
package com.talnotix.nissan.fragment;

import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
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
import com.talnotix.nissan.activity.FeedDetailActivity_;
import com.talnotix.nissan.activity.HotTopicAreaSelectActivity_;
import com.talnotix.nissan.api.APIHelper;
import com.talnotix.nissan.api.APIRequest;
import com.talnotix.nissan.api.JSONHelper;
import com.talnotix.nissan.list.HotTopicListAdaptor;
import com.talnotix.nissan.model.FeedInfo;
import com.talnotix.nissan.util.ViewHelper;

@EFragment(R.layout.view_hottopic)
public class HotTopicActivity extends FragmentBase {
    
    @ViewById ListView listView;
    @ViewById TextView headerText;
    /**
     * Built in initView with no items and refilled by loadEntries on every resume, so onResume
     * relies on initView having run first.
     */
    HotTopicListAdaptor adaptor;
    @ViewById View popup_hottopic;
    /**
     * True while the intro popup is visible, so loadEntries does not also put up the loading
     * indicator over it.
     */
    Boolean showPopup = false;
    
    @AfterViews void initView() {
        headerText.setText(R.string.title_hottopic);
        
        adaptor = new HotTopicListAdaptor(getActivity(), 0, null);
        listView.setAdapter(adaptor);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The first row opens area selection; every other row is cast to FeedInfo and
                // opened only if the adaptor returns a non-null item there.
                if(position == 0) {
                    goAreaSelect();
                } else {
                    FeedInfo info = (FeedInfo) parent.getItemAtPosition(position);
                    if(info != null) {
                        goDetail(info);
                    }
                }
            }
            
        });
        
        initPopup();
    }
    
    void initPopup() {
        SharedPreferences sharedPref =
                NissanApplication.getInstance().getSharedPreferences();
        
        // Defaults to false, so on a first install the popup is shown; the click handler below
        // writes true, after which it stays hidden.
        Boolean showHotTopicPopup = sharedPref.getBoolean("show-hottopic-popup", false);
        
        if(!showHotTopicPopup) {
            showPopup = true;
            popup_hottopic.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    popup_hottopic.setVisibility(View.GONE);
                    
                    SharedPreferences sharedPref =
                            NissanApplication.getInstance().getSharedPreferences();
                    
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // commit() writes synchronously, so the flag is on disk before the handler
                    // returns.
                    editor.putBoolean("show-hottopic-popup", true);
                    editor.commit();
                    
                }
            });
            
            popup_hottopic.setVisibility(View.VISIBLE);
        }
        
    }
    
    /**
     * Does nothing unless the hosting activity is MainActivity; the log line dereferences the
     * activity, so this expects the fragment to be attached.
     */
    @Click void headerMenuButtonClicked() {
        FragmentActivity activity = getActivity();
        
        Log.d("Nissan", activity.toString());
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).openMenu();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Redraws with whatever items are already held before loadEntries replaces them from cache
        // or the network.
        adaptor.notifyDataSetChanged();
        loadEntries();
    }
    
    void loadEntries() {
        // A null result means nothing is cached under "hottopic", which takes the network branch
        // below.
        JSONHelper entries = APIHelper.cache("hottopic");
        
        if (entries != null) {
            FeedInfo[] list = FeedInfo
                    .listByJSONObject(entries.getArray("list")
                            .getJSONArray());
            
            // The response's "update" integer is turned into the header date text before the items
            // are swapped in.
            adaptor.dateText = APIHelper.dateText(entries.getInt("update"));
            adaptor.setItems(list);
            adaptor.notifyDataSetChanged();
            
        } else {
            
            if (!showPopup) {
                ViewHelper.showLoading(getActivity());
            }
            
            // The area comes from the current API user, so changing the area has effect only after
            // the cache is cleared, as goAreaSelect does.
            APIRequest request = APIHelper.getInstance().getRequest(
                    "/api/hottopic?area="
                    + NissanApplication.getInstance().getAPIUser().hotTopicAreaCode);
            request
                    .setListener(new APIRequest.APIRequestListener() {
                        
                        @Override
                        public void onNetworkError(APIRequest req) {
                            super.onNetworkError(req);
                            NissanApplication.getInstance()
                                    .showNetworkError(
                                            HotTopicActivity.this, null);
                        }
                        
                        @Override
                        public void onCompleteRequest(APIRequest req) {
                            // The raw response is cached before parsing, so a parse failure below
                            // still leaves it cached for the next resume; such a failure leaves
                            // the list unchanged.
                            APIHelper.cache("hottopic", new JSONHelper(req.result));
                            
                            try {
                                FeedInfo[] list = FeedInfo
                                        .listByJSONObject(req.result
                                                .getJSONArray("list"));
                                adaptor.dateText = APIHelper.dateText(req.result.getInt("update"));
                                adaptor.setItems(list);
                                adaptor.notifyDataSetChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            
                        }
                        
                    });
            request.execute();
        }
        
    }
    
    void goAreaSelect() {
        // Clearing the cache forces loadEntries to refetch with the newly chosen area when this
        // fragment resumes.
        APIHelper.clearCache("hottopic");
        nextActivity(HotTopicAreaSelectActivity_.class).start();
    }
    
    void goDetail(FeedInfo info) {
        nextActivity(FeedDetailActivity_.class).putExtra("info", info)
                .start();
    }
}
