/*
 * Shows one feed's entries in a pull-to-refresh list, with a footer button that subscribes to or
 * unsubscribes from the feed. Once views are bound, initView wires the list, adaptor, footer and
 * page tracking. onResume then loads the first page, from the "feed-" cache entry or from
 * /api/entry_list. The adaptor calls back through FeedEntryObserver to page further with readMore
 * or to open an entry. The shared loading flag keeps readMore from starting while another request
 * runs. The subscription toggle goes dialog, then doRead or doUnRead, then FeedManager.toggleRead,
 * then synchronize, then updateButtons.
 */
package com.talnotix.nissan.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import com.talnotix.nissan.api.JSONHelper;
import com.talnotix.nissan.model.FeedEntry;
import com.talnotix.nissan.model.FeedInfo;
import com.talnotix.nissan.util.FeedManager;
import com.talnotix.nissan.util.ViewHelper;
import com.talnotix.nissan.view.FeedFooterView;

@EFragment(R.layout.view_feed_detail_fragment)
public class FeedDetailFragment extends FragmentBase implements FeedEntryListAdaptor.FeedEntryObserver{

    /**
     * Wrapper that draws the pull-to-refresh indicator; the ListView inside it is taken with
     * getRefreshableView in initView.
     */
    @ViewById PullToRefreshListView listViewWrapper;
    public ListView listView;
    
    @ViewById FeedFooterView feedFooterView;

    /**
     * Must be set before views are bound; while it is null, initView returns early and onResume
     * returns before touching the adaptor.
     */
    public FeedInfo info;

    @ViewById TextView headerText;

    FeedEntryListAdaptor adaptor;
    View mFooter;
    /**
     * Boxed flag that starts null; initView sets it false before any list callback can reach
     * readMore. It is true while a loadEntries or readMore request is running.
     */
    Boolean loading;

    /**
     * Mirrors FeedManager.isSubscribed for this feed; it picks the dialog text and whether OK
     * unsubscribes or subscribes.
     */
    Boolean isRead;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		  Log.d("Nissan", "[MainActivity]onAttach! "+this.toString())    ;
	}
	@Override
	public void onPause() {
		super.onPause();
		
        FeedManager.getInstance().requestRead();
		
		Log.d("Nissan", "[MainActivity]onPause - "+this.toString())    ;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the adaptor's reference to the Activity before the adaptor itself is released.
		if(adaptor != null) adaptor.activity=null;
		adaptor = null;
		Log.d("Nissan", "[MainActivity]onDestroy - "+this.toString())    ;
	}
	
    @AfterViews
    void initView(){
        if(info==null)
            return;

        // Clearing the cached response first forces loadEntries onto the network path, whose
        // onFinishRequest closes the refresh indicator.
        listViewWrapper.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                APIHelper.clearCache("feed-"+info.getHashedId());
                loadEntries();
            }
        });

        listView = listViewWrapper.getRefreshableView();
               
        headerText.setText(info.title);
                
        FeedManager manager = FeedManager.getInstance();
        

        // Footer shown while more entries are loading
        listView.addFooterView(getFooter());
        
        adaptor = new FeedEntryListAdaptor(getActivity(), 0, null);
        adaptor.activity = getActivity();
        // Topic feeds keep the arrow indicator and header clicks; every other feed type hides the
        // arrow and disables header clicks.
        if(info.type == FeedInfo.FeedType.TYPE_TOPIC ) {
            adaptor.hideArrowIndicator = false;
        }else{
            adaptor.hideArrowIndicator = true;
            adaptor.disableHeaderClick = true;
        }
        adaptor.observer = this;
        adaptor.prepare(listView);
        
        isRead = manager.isSubscribed(info.id);
        
        feedFooterView.setInfo(info);
        
        // The toggle button only opens a confirmation; the subscription changes after OK is
        // pressed.
        feedFooterView.toggleButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				showConfirmDialog();		
			}
	        });
        
        loading = false;
        // Example: a topic with url "abc" and id "7" is tracked as "/Topic/abc(7)"; any other type
        // gives "/Feed/abc(7)".
        if(info.type == FeedInfo.FeedType.TYPE_TOPIC ) {
            NissanApplication.trackView(getActivity(),"/Topic/"+info.url+"("+info.id+")");
        }else{
            NissanApplication.trackView(getActivity(),"/Feed/"+info.url+"("+info.id+")");
        }
        
    }
    
    
    @Override
    public void onResume() {
    	super.onResume();
        if(info == null) return;
        // loadEntries clears and replaces the items. While the adaptor reports isLoadedMore, the
        // current list is kept as it is.
        if(! adaptor.isLoadedMore())
            loadEntries();
    	NissanApplication.runGC();
    	// Re-reads the subscription state on every resume, so the footer matches FeedManager.
    	updateButtons();
    }
    




    /**
     * Pushes FeedManager's current subscription state into isRead and the footer. It is called on
     * resume and after a toggle's synchronize completes.
     */
    void updateButtons(){
        
        FeedManager manager = FeedManager.getInstance();
        isRead = manager.isSubscribed(info.id);
        feedFooterView.setIsRead(isRead);
        
        Log.d("Nissan","read="+isRead);
        }

    /**
     * Both paths clear the adaptor before setting items, so the list always restarts at the first
     * page. The "next" value is stored for readMore.
     */
    void loadEntries(){
        
        // On a cache hit that holds a list, the list fills at once, with no loading indicator and no
        // request.
        JSONHelper json = APIHelper.cache("feed-"+info.getHashedId());
        // A cached object with no "list" array counts as a miss and is fetched again.
        if(json != null && json.getArray("list") != null){
            FeedEntry[] newEntries = FeedEntry.listByJSONObject(json.getArray("list").getJSONArray() );
            adaptor.clearItems();
            adaptor.setItems(newEntries);
            adaptor.setNext(json.getString("next"));
            adaptor.notifyDataSetChanged();
        }else{

        // Set before the request starts, so readMore returns early until onFinishRequest clears
        // it.
        loading = true;
        ViewHelper.showLoading( getActivity() );
        
        APIRequest request = APIHelper.getInstance().getRequest("/api/entry_list?id="+info.id);
        request.setListener(new APIRequest.APIRequestListener(){
            @Override
            public void onCompleteRequest(APIRequest request) {
                // The whole response is cached before parsing. If "list" is missing, the exception
                // is only printed and the old items stay.
                APIHelper.cache("feed-"+info.getHashedId(), new JSONHelper(request.result));
                try{
                    FeedEntry[] newEntries = FeedEntry.listByJSONObject(request.result.getJSONArray("list"));
                    adaptor.clearItems();
                    adaptor.setItems(newEntries);
                    adaptor.setNext(request.result.getString("next"));
                    adaptor.notifyDataSetChanged();
                }catch(Exception e){e.printStackTrace();}
            }

    @Override
    public void onNetworkError(APIRequest request) {
        super.onNetworkError(request);
        NissanApplication.getInstance().showNetworkError(getActivity(),  null);
    }

   @Override
    public void onFinishRequest(APIRequest request) {
        super.onFinishRequest(request);
        // Undoes the network path's setup: the loading flag, the overlay and the pull-to-refresh
        // indicator.
        loading = false;
        ViewHelper.hideLoading();
        listViewWrapper.onRefreshComplete();
    }
            
        });
        request.execute();
        }
    }

    
    /**
     * Appends the page at the adaptor's "next" URL. It returns at once while another request runs
     * or when there is no next page.
     */
    void readMore(){
        if( loading || !adaptor.hasNext() ) {
            return;
        }
        loading = true;
        NissanApplication.Logd("readMore(FeedDetailActivity)");
        mFooter.setVisibility(View.VISIBLE);
        
        // The URL comes unchanged from the previous response's "next" field.
        APIRequest request = APIHelper.getInstance().getRequest(adaptor.getNext());
        request.setListener(new APIRequest.APIRequestListener(){
            @Override
            public void onCompleteRequest(APIRequest request) {
                try{
                    FeedEntry[] newEntries = FeedEntry.listByJSONObject(request.result.getJSONArray("list"));
                    // Unlike loadEntries, the items are not cleared first.
                    adaptor.setItems(newEntries);
                    adaptor.setNext(request.result.getString("next"));
                    adaptor.notifyDataSetChanged();
                }catch(Exception e){e.printStackTrace();}

            }
    @Override
    public void onNetworkError(APIRequest request) {
        super.onNetworkError(request);
        NissanApplication.getInstance().showNetworkError(FeedDetailFragment.this,  null);
    }
    @Override
    public void onFinishRequest(APIRequest request) {
        super.onFinishRequest(request);
        loading = false;
        // The footer shown at the start of readMore is hidden again whatever the outcome.
        mFooter.setVisibility(View.INVISIBLE);
    }
            
        });
        request.execute();
    }
    
    void gotoDetail(FeedEntry item){
        
        // Opens the entry detail screen, passing the entry under the "entry" extra.
        nextActivity(FeedEntryDetailActivity_.class).putExtra("entry", item).start();
    }
    
    @Click
    void headerMenuButtonClicked() {
        Log.d("Nissan","[MainActivity]loading="+loading);
        FragmentActivity ac = getActivity();
        // The menu opens only when the host is MainActivity; with any other host the click does
        // nothing.
        if (ac instanceof MainActivity) {
            MainActivity act = (MainActivity) ac;
            act.openMenu();
        }
    }
    
	void showConfirmDialog(){
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

		// Already subscribed means the dialog asks to mark the feed unread; otherwise it asks to
		// mark it read.
		String message_string = isRead?getString(R.string.dialog_confirm_unread):getString(R.string.dialog_confirm_read);
		
		alertDialogBuilder.setMessage(message_string);
		alertDialogBuilder.setNegativeButton(getString(R.string.text_cancel),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
            	dialog.dismiss();
            }
		});

 		alertDialogBuilder.setPositiveButton(getString(R.string.text_ok),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
            	dialog.dismiss();
            	// isRead is checked when OK is pressed, not when the dialog was built.
            	if(isRead){
            		doUnRead();
            	}else{
            		doRead();
            	}
            }
		});
 		
		
        alertDialogBuilder.setCancelable(true);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        
	}
	
	/**
	 * Subscribes, then resyncs FeedManager. The loading overlay stays up across both requests and
	 * is hidden only when synchronize finishes.
	 */
	void doRead(){
		ViewHelper.showLoading(getActivity());
		NissanApplication.trackEvent(getActivity(),"Feed","Read",info.id);
		FeedManager.getInstance().toggleRead(info, true, new APIRequest.APIRequestListener(){
			
			@Override public void onNetworkError(APIRequest request) {
				super.onNetworkError(request);
				NissanApplication.getInstance().showNetworkError(FeedDetailFragment.this, null);
			}

			@Override
			public void onFinishRequest(APIRequest request) {
				// synchronize is started from the toggle's onFinishRequest, not from
				// onCompleteRequest.
				FeedManager.getInstance().synchronize(new APIRequest.APIRequestListener() {

				@Override public void onFinishRequest(APIRequest request) { ViewHelper.hideLoading(); }

			  	@Override public void onCompleteRequest(APIRequest request) {
						super.onCompleteRequest(request);
                        // updateButtons writes to the footer view, so it is posted to the UI
                        // thread.
                        getActivity().runOnUiThread(new Runnable(){public void run(){
	                        updateButtons();
	                   }});
		              }
			 });
			}
		});
	}
	
	/**
	 * Same chain as doRead, but toggleRead gets false and the tracked event is "UnRead".
	 */
	void doUnRead(){
		ViewHelper.showLoading(getActivity());
		NissanApplication.trackEvent(getActivity(),"Feed","UnRead",info.id);
		FeedManager.getInstance().toggleRead(info, false, new APIRequest.APIRequestListener(){
			
			@Override
			public void onNetworkError(APIRequest request) {
				super.onNetworkError(request);
				NissanApplication.getInstance().showNetworkError(FeedDetailFragment.this, null);
			}

			@Override
			public void onFinishRequest(APIRequest request) {
				FeedManager.getInstance().synchronize(new APIRequest.APIRequestListener() {
                    @Override public void onFinishRequest(APIRequest request) { ViewHelper.hideLoading(); }
                    @Override
                    public void onCompleteRequest(APIRequest request) {
						super.onCompleteRequest(request);
                        getActivity().runOnUiThread(new Runnable(){public void run(){
	                        updateButtons();
	                   }});
                    }
                });
			}
		});
	}
	
	/**
	 * Called by the adaptor when the list needs its next page.
	 */
	@Override
	public void onRequestReadMore() {
	    readMore();
	}
	
	@Override
	public void onSelectEntry(FeedEntry item) {
	   gotoDetail(item);
	}
	
	@Override
	public Boolean showLikePopup(Runnable r) {
	    // Delegates to the host, cast to MainActivity, and returns its answer.
	    return ((MainActivity)getActivity()).showLikePopup(r);
	}

    /**
     * Inflated once without a parent and kept in mFooter. It starts invisible until readMore shows
     * it.
     */
    private View getFooter(){
        if(mFooter == null){
            mFooter = getActivity().getLayoutInflater().inflate(R.layout.list_footer, null);
            mFooter.setVisibility(View.INVISIBLE);
        }
        return mFooter;
    }

}
