/*
 * Shows the entries of one feed or topic, passed in as the "info" extra, in a pull-to-refresh
 * list, with a footer button that subscribes or unsubscribes the feed. initView wires the list,
 * adaptor and footer, and onResume then fills the first page from the API cache or from
 * /api/entry_list. When the adaptor calls onRequestReadMore, later pages are fetched from the
 * stored "next" URL, and the shared loading flag stops overlapping fetches. The footer button
 * opens a confirm dialog that runs FeedManager.toggleRead, then synchronize, then updateButtons to
 * refresh isRead.
 */
package com.talnotix.nissan.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.facebook.Session;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talnotix.nissan.FeedEntryListAdaptor;
import com.talnotix.nissan.FragmentActivityBase;
import com.talnotix.nissan.NissanApplication;
import com.talnotix.nissan.R;
import com.talnotix.nissan.api.APIHelper;
import com.talnotix.nissan.api.APIRequest;
import com.talnotix.nissan.api.JSONHelper;
import com.talnotix.nissan.model.FeedEntry;
import com.talnotix.nissan.model.FeedInfo;
import com.talnotix.nissan.util.FeedManager;
import com.talnotix.nissan.util.ViewHelper;
import com.talnotix.nissan.view.FeedFooterView;

@EActivity(R.layout.view_feed_detail)
public class FeedDetailActivity extends FragmentActivityBase implements FeedEntryListAdaptor.FeedEntryObserver {
	
	@ViewById
	PullToRefreshListView listViewWrapper;
	@ViewById
	FeedFooterView feedFooterView;
	
	/**
	 * Footer that shows while a later page loads. getFooter creates it once during initView, and
	 * readMore needs it to be non-null.
	 */
	View mFooter;
	
	FeedEntryListAdaptor adaptor;
	FeedInfo info;
	/**
	 * Mirrors FeedManager's subscription state for this feed. The confirm dialog uses it to pick
	 * both its message and its action.
	 */
	Boolean isRead;
	/**
	 * True while a request is in flight, and readMore does nothing while it is set. It is a boxed
	 * Boolean, so it stays null until initView sets it to false.
	 */
	Boolean loading;
	public ListView listView;
	
	@AfterViews
	void initView(){
		Bundle bundle = getIntent().getExtras();
		
		if (bundle == null) {
			this.finish();
			return;
		}
		
		info = (FeedInfo)bundle.get("info");
		ViewHelper.setTitle(this, info.title);
		
		View rightButton = findViewById(R.id.headerRightButton);
		if (rightButton != null) {
			rightButton.setVisibility(View.INVISIBLE);
		}
		
		// Clearing the cache entry first makes loadEntries skip the cached copy and go to the
		// network.
		listViewWrapper.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				APIHelper.clearCache("feed-"+info.getHashedId());
				loadEntries();
			}
		});
		
		listView = listViewWrapper.getRefreshableView();
		listView.addFooterView(getFooter());
		
		adaptor = new FeedEntryListAdaptor(this, 0, null);
		adaptor.activity = this;
		adaptor.observer = this;
		// Topics keep the arrow indicator and header clicks. Every other feed type hides the arrow
		// and disables header clicks.
		if (info.type == FeedInfo.FeedType.TYPE_TOPIC) {
			adaptor.hideArrowIndicator = false;
		} else {
			adaptor.hideArrowIndicator = true;
			adaptor.disableHeaderClick = true;
		}
		adaptor.prepare(listView);
		
		// Gives the footer a starting state. onResume refreshes it again through updateButtons.
		isRead = FeedManager.getInstance().isSubscribed(info.id);
		feedFooterView.setInfo(info);
		feedFooterView.toggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showConfirmDialog();
			}
		});
		
		loading = false;
		
		// Topics are tracked by keyword and other feeds by URL, with the id in parentheses, for
		// example "/Topic/cars(42)".
		if (info.type == FeedInfo.FeedType.TYPE_TOPIC) {
			NissanApplication.trackView(this, "/Topic/"+info.keyword+"("+info.id+")");
		} else {
			NissanApplication.trackView(this, "/Feed/"+info.url+"("+info.id+")");
		}
	}
	
    @Override
    public void onResume() {
        super.onResume();   
        
        // Skips the reload once the adaptor reports that more pages were loaded. This keeps the
        // appended pages when the user returns from an entry.
        if (!adaptor.isLoadedMore()) {
        	loadEntries();
        }
        
        NissanApplication.runGC();
        updateButtons();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	FeedManager.getInstance().requestRead();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Passes the result to the active Facebook session so that a login or share flow started
    	// from this screen can finish.
    	Session session = Session.getActiveSession();
        if (session != null) {
        	session.onActivityResult(this, requestCode, resultCode, data);
        }
    }
	
	void updateButtons() {
		// Reads the state again from FeedManager instead of trusting the field, because doRead and
		// doUnRead change it through synchronize.
		isRead = FeedManager.getInstance().isSubscribed(info.id);
		feedFooterView.setIsRead(isRead);
		Log.d("Nissan", "read="+isRead);
	}
	
	void loadEntries() {
		// This key is the same one that pull-to-refresh clears and onCompleteRequest fills. On a
		// cache hit the list is filled at once, with no spinner and without touching loading.
		JSONHelper json = APIHelper.cache("feed-"+info.getHashedId());
		if (json != null) {
			FeedEntry[] items = FeedEntry.listByJSONObject(json.getArray("list").getJSONArray());
			adaptor.clearItems();
			adaptor.setItems(items);
			adaptor.setNext(json.getString("next"));
			adaptor.notifyDataSetChanged();
		} else {
			ViewHelper.showLoading(this);
			loading = true;
			APIRequest request = APIHelper.getInstance().getRequest("/api/entry_list?id="+info.id);
			request.setListener(new APIRequest.APIRequestListener() {
				@Override
				public void onNetworkError(APIRequest request) {
					super.onNetworkError(request);
					NissanApplication.getInstance().showNetworkError(FeedDetailActivity.this, null);	
				}
				@Override
				public void onFinishRequest(APIRequest request) {
					super.onFinishRequest(request);
					ViewHelper.hideLoading();
					FeedDetailActivity.this.loading = false;
					listViewWrapper.onRefreshComplete();
				}
				@Override
				public void onCompleteRequest(APIRequest request) {		
					// The raw response is cached before it is parsed, so a parse failure below
					// still leaves it in the cache.
					APIHelper.cache("feed-"+info.getHashedId(), new JSONHelper(request.result));
					
					try {
						FeedEntry[] items = FeedEntry.listByJSONObject(request.result.getJSONArray("list"));
						// The list is cleared because this is page one. readMore calls setItems
						// without clearing.
						adaptor.clearItems();
						adaptor.setItems(items);
						adaptor.setNext(request.result.getString("next"));
						adaptor.notifyDataSetChanged();		
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});			
			request.execute();
		}
	}
	
	void readMore() {
		// Makes no request while another fetch is running or when the adaptor has no next page.
		if (!loading && adaptor.hasNext()) {
    		loading = true;
    		mFooter.setVisibility(View.VISIBLE);
			NissanApplication.Logd("readMore(FeedDetailActivity)");
    		// The "next" value from the previous response is used directly as the request path.
    		APIRequest request = APIHelper.getInstance().getRequest(adaptor.getNext());
    		request.setListener(new APIRequest.APIRequestListener() {
    			@Override
    			public void onNetworkError(APIRequest request) {
    				super.onNetworkError(request);
    				NissanApplication.getInstance().showNetworkError(FeedDetailActivity.this, null);	
    			}
    			@Override
    			public void onFinishRequest(APIRequest request) {
    				super.onFinishRequest(request);
    				FeedDetailActivity.this.loading = false;
    				// INVISIBLE rather than GONE, so the footer keeps its space in the list.
    				mFooter.setVisibility(View.INVISIBLE);
    			}
    			@Override
    			public void onCompleteRequest(APIRequest request) {
    				try {
    					FeedEntry[] items = FeedEntry.listByJSONObject(request.result.getJSONArray("list"));
    					// Later pages are not cached, so a load from the cache shows only page
    					// one.
    					adaptor.setItems(items);
    					adaptor.setNext(request.result.getString("next"));
    					adaptor.notifyDataSetChanged();		
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    			}
    		});
    		request.execute();
		}
	}
	
	void gotoDetail(FeedEntry entry) {
		nextActivity(FeedEntryDetailActivity_.class).putExtra("entry", entry).start();
	}
	
	@Override
	public Boolean showLikePopup(final Runnable runnable) {
    	SharedPreferences preferences = NissanApplication.getInstance().getSharedPreferences();
    	boolean showLikePopup = preferences.getBoolean("show-like-popup", false);
    	
    	if (showLikePopup) {
    		return false;
    	} else {
    		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	    View view = inflater.inflate(R.layout.part_popup_like, null);
    	    ViewGroup layer = (ViewGroup) findViewById(R.id.root_layout);
    	    // Overlays the popup on the root layout until it is tapped.
    	    layer.addView(view);
    	    
    	    view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewGroup parent = (ViewGroup)(v.getParent());
			    	parent.removeView(v);
			    	
			    	SharedPreferences preferences = NissanApplication.getInstance().getSharedPreferences();
			        SharedPreferences.Editor editor = preferences.edit();
			        editor.putBoolean("show-like-popup", true); 
			        // Writes the flag at once, so the popup is not shown again even if the app
			        // stops right after.
			        editor.commit();	
			        
			        if (runnable != null) {
				        runnable.run();
			        }
				}
    	    });
    	    
    	    return true;
    	} 
	}
	
	@Override
	public void onRequestReadMore() {
		readMore();
	}
	
	@Override
	public void onSelectEntry(FeedEntry entry) {
		gotoDetail(entry);
	}
	
	void showConfirmDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
     
		// With isRead true the dialog asks to unsubscribe, otherwise it asks to subscribe.
		alertDialogBuilder.setMessage(isRead ? getString(R.string.dialog_confirm_unread) : getString(R.string.dialog_confirm_read));
     
		alertDialogBuilder.setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        		dialog.dismiss();
        	}
		});
		
		alertDialogBuilder.setPositiveButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// Flips the current state: a subscribed feed is unsubscribed, and an unsubscribed
				// feed is subscribed.
				if (isRead) {
					doUnRead();
				} else {
					doRead();
				}
			}
		});
     
		alertDialogBuilder.setCancelable(true);

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}
	
	@Click
	void headerBackButtonClicked() {
		this.finish();
	}
	
	void doRead() {
		ViewHelper.showLoading(this);
		// Logs a "Feed"/"Read" event carrying the feed id before the request starts.
		NissanApplication.trackEvent(this, "Feed", "Read", info.id);
		
		FeedManager.getInstance().toggleRead(info, true, new APIRequest.APIRequestListener() {
			@Override
			public void onNetworkError(APIRequest request) {
				super.onNetworkError(request);
				NissanApplication.getInstance().showNetworkError(FeedDetailActivity.this, null);	
			}
			@Override
			public void onFinishRequest(APIRequest request) {
				// Once the toggle request finishes, FeedManager's state is synchronized before the
				// footer is refreshed, so updateButtons reads the new subscription state.
				FeedManager.getInstance().synchronize(new APIRequest.APIRequestListener() {
					@Override
					public void onFinishRequest(APIRequest request) {
						// The spinner shown at the start of doRead is hidden only when synchronize
						// finishes.
						ViewHelper.hideLoading();
					}
					@Override
					public void onCompleteRequest(APIRequest request) {
						super.onCompleteRequest(request);
						// runOnUiThread makes sure updateButtons touches the footer view on the UI
						// thread, whatever thread the callback arrives on.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateButtons();
							}											
						});						
					}
				});
			}
		});
	}
	
	void doUnRead() {
		ViewHelper.showLoading(this);
		// Same flow as doRead, but passes false to toggleRead and logs an "UnRead" event.
		NissanApplication.trackEvent(this, "Feed", "UnRead", info.id);

		FeedManager.getInstance().toggleRead(info, false, new APIRequest.APIRequestListener() {
			@Override
			public void onNetworkError(APIRequest request) {
				super.onNetworkError(request);
				NissanApplication.getInstance().showNetworkError(FeedDetailActivity.this, null);	
			}
			@Override
			public void onFinishRequest(APIRequest request) {
				FeedManager.getInstance().synchronize(new APIRequest.APIRequestListener() {
					@Override
					public void onFinishRequest(APIRequest request) {
						ViewHelper.hideLoading();
					}
					@Override
					public void onCompleteRequest(APIRequest request) {
						super.onCompleteRequest(request);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateButtons();
							}											
						});
					}
				});
			}
		});
	}
	
    /**
     * Creates the footer lazily and keeps it invisible until readMore shows it.
     */
    private View getFooter() {
      if(mFooter == null) {
        mFooter = getLayoutInflater().inflate(R.layout.list_footer,null);
        mFooter.setVisibility(View.INVISIBLE);
      }
      return mFooter;
    }

}
