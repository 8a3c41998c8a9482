/*
 * Builds the home news feed: a pull-to-refresh list whose adaptor holds a hot topic header plus
 * feed entries, with a paging footer and a blank-subscription footer. On resume, loadHotTopic gets
 * the topic from the "hottopic" cache or HotTopic.load, hands it to the adaptor, then calls
 * loadEntries. loadEntries fills the adaptor from the "newsfeed" cache or /api/entry_list for the
 * user's area. The adaptor calls back through FeedEntryObserver to page with readMore, open entry
 * details and show the like popup. The fragment registers for user key changes while resumed and
 * reloads the hot topic when one arrives.
 */
package com.talnotix.nissan.fragment;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.ViewById;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talnotix.nissan.FeedEntryListAdaptor;
import com.talnotix.nissan.FragmentBase;
import com.talnotix.nissan.MainActivity;
import com.talnotix.nissan.NissanApplication;
import com.talnotix.nissan.R;
import com.talnotix.nissan.activity.FeedEntryDetailActivity_;
import com.talnotix.nissan.api.APIHelper;
import com.talnotix.nissan.api.APIRequest;
import com.talnotix.nissan.api.APIUser;
import com.talnotix.nissan.api.JSONHelper;
import com.talnotix.nissan.model.FeedEntry;
import com.talnotix.nissan.model.HotTopic;
import com.talnotix.nissan.util.FeedManager;
import com.talnotix.nissan.util.ViewHelper;

import org.json.JSONObject;

@EFragment(R.layout.view_news_feed)
public class NewsFeedActivity extends FragmentBase implements
        FeedEntryListAdaptor.FeedEntryObserver, APIHelper.UserKeyChangeObserver {
    
    @ViewById PullToRefreshListView listViewWrapper;
    @ViewById LinearLayout feedBlankView;
    
    /**
     * Set to null in onDestroy, and loadEntries and its callback rebuild it through initAdaptor
     * before use.
     */
    FeedEntryListAdaptor adaptor;
    /**
     * The inner ListView of the pull-to-refresh wrapper, which is where footers are added and the
     * adaptor is attached.
     */
    public ListView listView;
    /**
     * Guards against overlapping entry requests: it is set before a request is sent and cleared in
     * onFinishRequest.
     */
    Boolean loading;
    
    @AfterViews
    void initViews() {
        loading = false;
        // A pull always discards the cached feed, so loadEntries goes to the network, and its
        // onFinishRequest ends the refresh animation.
        listViewWrapper.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                APIHelper.clearCache("newsfeed");
                loadEntries();
            }
        });
        
        // Must be assigned before initAdaptor, because prepare receives this list view.
        listView = listViewWrapper.getRefreshableView();

        // An empty click listener makes the blank overlay clickable, so taps on it are consumed
        // instead of reaching the list below.
        feedBlankView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //do nothing;
            }
        });

        // Footers are added before the adaptor is prepared; older Android versions accept ListView
        // footers only before an adapter is set.
        listView.addFooterView(getFooter());
        listView.addFooterView(getBlankFooter());
        
        initAdaptor();
    }
    @Override
    public void onResume() {
        super.onResume();
        initAdaptor();
        // Skips reloading when the adaptor reports that more pages were loaded, so returning from
        // a detail screen keeps the paged-in entries.
        if(!adaptor.isLoadedMore()) {
            loadHotTopic();
        }
        APIHelper.addObserve(this);
        NissanApplication.runGC();
        
        Log.d("Nissan", "[NewsFeedActivity]onResume - " + this.toString());
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // Sends pending read marks whenever the screen is left, and stops user key callbacks while
        // paused.
        FeedManager.getInstance().requestRead();
        Log.d("Nissan", "[MainActivity]onPause - " + this.toString());
        APIHelper.removeObserver(this);
    }

    @Override  public void onDestroy() {
        super.onDestroy();
        // Clearing the adaptor's activity reference stops it from holding the destroyed activity.
        adaptor.activity = null;
        adaptor = null;
        
        Log.d("Nissan", "[MainActivity]onDestroy - " + this.toString());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    
    void initAdaptor() {
        // Creates the adaptor only once; later calls keep the existing items.
        if (adaptor == null) {
            adaptor = new FeedEntryListAdaptor(getActivity(), 0, null);
            adaptor.type = "home";
            adaptor.activity = getActivity();
            adaptor.observer = this;
            adaptor.prepare(listView);
        }
    }

    void loadHotTopic() {
        // The "hottopic" key is also used by HotTopicActivity. If getHotTopicFromResult gives null
        // for the cached JSON, the code falls through to a fresh load.
        JSONHelper cached = APIHelper.cache("hottopic");
        if (cached != null) {
            HotTopic topic = HotTopic.getHotTopicFromResult(cached.getJSONObject());
            if(topic != null) {
                adaptor.setTopic(topic);
                loadEntries();
                return;
            }
        }
        ViewHelper.showLoading(getActivity());
        // The loading indicator is shown only on the network path; entries load only after the
        // topic arrives, so the header is set before the list is filled.
        HotTopic.load(new HotTopic.Callback() {
            @Override
            public void onLoad(HotTopic topic, JSONObject jsonObject) {
                APIHelper.cache("hottopic", new JSONHelper(jsonObject));
                adaptor.setTopic(topic);
                loadEntries();
            }
        });
    }

    void loadEntries() {
        JSONHelper entries = APIHelper.cache("newsfeed");
        if (entries != null) {
            // If the adaptor was destroyed, it is rebuilt, but the cached entries are not applied
            // on this call.
            if(adaptor == null) {
                initAdaptor();
            } else {
                adaptor.clearItems();
                
                try {
                    // When checkMemory is false the next link is set to null, which leaves
                    // readMore no further page to request.
                    if(NissanApplication.checkMemory()) {
                    	adaptor.setNext(entries.getString("next"));    	
                    } else {
                    	adaptor.setNext(null);
                    }

                    FeedEntry[] list = FeedEntry
                            .listByJSONObject(entries.getArray("list").getJSONArray());
                    
                    adaptor.setItems(list);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                // "list" and "news" are each passed to setItems in their own try, so a missing or
                // bad key skips only that array; sortItems then orders whatever the adaptor holds.
                try {
                    FeedEntry[] list = FeedEntry
                            .listByJSONObject(entries.getArray("news").getJSONArray());
                    
                    adaptor.setItems(list);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                adaptor.sortItems();
                adaptor.notifyDataSetChanged();

                // An empty result shows the blank overlay. Otherwise the blank footer is shown
                // only when FeedManager counts no subscriptions, for example a feed holding only
                // news items.
                if(adaptor.getCount() < 1) {
                    showBalnkView();
                } else {
                    feedBlankView.setVisibility(View.GONE);
                    if (FeedManager.getInstance().countSubscription() < 1) {
                        mBlankFooter.setVisibility(View.VISIBLE);
                    } else {
                        mBlankFooter.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // Marks a request in flight; readMore checks the same flag, so paging waits until this
            // request finishes.
            loading = true;
            APIUser user = NissanApplication
                    .getInstance().getAPIUser();
            
            APIRequest req = APIHelper.getInstance().getRequest(
                    "/api/entry_list?area=" + user.areaCode);
            req.setListener(new APIRequest.APIRequestListener() {
                @Override
                public void onNetworkError(APIRequest req) {
                    super.onNetworkError(req);
                    NissanApplication.getInstance().showNetworkError(NewsFeedActivity.this, null);
                }

                @Override
                public void onFinishRequest(APIRequest req) {
                    super.onFinishRequest(req);
                    loading = false;
                    listViewWrapper.onRefreshComplete();
                }

                @Override
                public void onCompleteRequest(APIRequest req) {
                    // If the adaptor was destroyed while the request ran, it is rebuilt, and this
                    // response is neither cached nor shown.
                    if(adaptor == null) {
                        initAdaptor();
                    } else {
                        // Caching before parsing means a later resume or pull reuses this response
                        // from the cache branch above.
                        APIHelper.cache("newsfeed", new JSONHelper(req.result));
                        adaptor.clearItems();

                        try {
                            if(NissanApplication.checkMemory()) {
                            	adaptor.setNext(req.result.getString("next"));    	
                            } else {
                            	adaptor.setNext(null);
                            }

                            FeedEntry[] list = FeedEntry
                                    .listByJSONObject(req.result.getJSONArray("list"));

                            adaptor.setItems(list);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            FeedEntry[] list = FeedEntry
                                    .listByJSONObject(req.result.getJSONArray("news"));

                            adaptor.setItems(list);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        adaptor.sortItems();
                        adaptor.notifyDataSetChanged();

                        if(adaptor.getCount() < 1) {
                            showBalnkView();
                        } else {
                            feedBlankView.setVisibility(View.GONE);
                            if (FeedManager.getInstance().countSubscription() < 1) {
                                mBlankFooter.setVisibility(View.VISIBLE);
                            } else {
                                mBlankFooter.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            });
            req.execute();
        }
    }
    
    void gotoDetail(FeedEntry entry) {
        nextActivity(FeedEntryDetailActivity_.class).putExtra("entry", entry).startForResult(1);
    }

    @Click
    void headerMenuButtonClicked() {
        FragmentActivity activity = getActivity();

        if (activity instanceof MainActivity) {
            ((MainActivity) activity).openMenu();
        }
    }

    /**
     * Paging footer, kept INVISIBLE so it holds its space, and made visible only while readMore is
     * loading.
     */
    View mFooter;
    /**
     * Footer shown when entries exist but the user has no subscriptions; loadEntries toggles it
     * after each fill.
     */
    View mBlankFooter;

    private View getFooter() {
        if(mFooter == null) {
            mFooter = getActivity().getLayoutInflater().inflate(R.layout.list_footer, null);
            mFooter.setVisibility(View.INVISIBLE);
        }
        return mFooter;
    }

    private View getBlankFooter() {
        if(mBlankFooter == null) {
            mBlankFooter = getActivity().getLayoutInflater().inflate(R.layout.part_blank, null);
            mBlankFooter.setVisibility(View.INVISIBLE);
        }
        return mBlankFooter;
    }
    
    void readMore() {
		// Requests a page only when no request is in flight and the adaptor has a next link; for
		// example, a second scroll event during a fetch is ignored.
		if(!loading && adaptor.hasNext()) {
	    	
	    	loading = true;
	    	// The footer is shown here and hidden again in onFinishRequest.
	    	mFooter.setVisibility(View.VISIBLE);
	    	NissanApplication.Logd("readMore(HomeActivity)");
			APIRequest req = APIHelper.getInstance().getRequest(
	    			adaptor.getNext());
	    	req.setListener(new APIRequest.APIRequestListener() {
                @Override
                public void onNetworkError(APIRequest req) {
                    super.onNetworkError(req);
                    NissanApplication.getInstance().showNetworkError(NewsFeedActivity.this, null);
                }

                @Override
	    		public void onFinishRequest(APIRequest req) {
	    			super.onFinishRequest(req);
	    			loading = false;
	    			mFooter.setVisibility(View.INVISIBLE);
	    		}
	    		
	    		@Override
	    		public void onCompleteRequest(APIRequest req) {
                    try {
                        FeedEntry[] list = FeedEntry
                            .listByJSONObject(req.result.getJSONArray("list"));
                        
                        adaptor.setItems(list);
                        
                        if(NissanApplication.checkMemory()) {
                        	adaptor.setNext(req.result.getString("next"));    	
                        } else {
                        	adaptor.setNext(null);
                        }
                        
                        adaptor.update();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
	    		}
	    	});
	    	// A garbage collection is requested before each page fetch, since pages are added to
	    	// the items already held.
	    	NissanApplication.runGC();
	    	req.execute();
    	}
    }

	@Override
	public Boolean showLikePopup(Runnable r) {
		// Delegates to the host, which is cast to MainActivity without a type check.
		MainActivity main = (MainActivity) getActivity();
		return main.showLikePopup(r);
	}
	
	@Override
	public void onRequestReadMore() {
		readMore();
	}
	
	@Override
	public void onSelectEntry(FeedEntry entry) {
		gotoDetail(entry);
	}
	
	void showBalnkView() {
        Log.d("Nissan", "showBalnkView");
        feedBlankView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onUserKeyChanged() {
        Log.d("Nissan", "onUserKeyChanged");
        // A new user key may change what the server returns, so the whole chain of hot topic then
        // entries is rerun.
        loadHotTopic();
    }
}
