/*
 * Home dashboard fragment that fills an image slider, a news header, a panel list and hot topics
 * from one dashboard response. On each resume, loadData reads the "dashboard" cache or requests
 * /api/dashboard with the user's area and hot-topic area codes; pull-to-refresh clears that cache
 * entry first. initViews sends selections from the three views to handlers that open an entry, a
 * feed, a web page or another app. An app panel is launched through its scheme and falls back to
 * an app-store prompt.
 */
package com.talnotix.nissan.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.ScrollView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.ViewById;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.talnotix.nissan.FragmentBase;
import com.talnotix.nissan.MainActivity;
import com.talnotix.nissan.NissanApplication;
import com.talnotix.nissan.R;
import com.talnotix.nissan.activity.FeedDetailActivity_;
import com.talnotix.nissan.activity.FeedEntryDetailActivity_;
import com.talnotix.nissan.api.APIHelper;
import com.talnotix.nissan.api.APIRequest;
import com.talnotix.nissan.api.APIUser;
import com.talnotix.nissan.api.JSONHelper;
import com.talnotix.nissan.model.FeedEntry;
import com.talnotix.nissan.model.FeedInfo;
import com.talnotix.nissan.util.FeedManager;
import com.talnotix.nissan.util.ViewHelper;
import com.talnotix.nissan.view.HomePanelListView;
import com.talnotix.nissan.view.HomeSliderHeader;
import com.talnotix.nissan.view.HomeSliderShowView;

@EFragment(R.layout.view_home)
public class HomeActivity extends FragmentBase {
    @ViewById    HomePanelListView panelContainer;
    @ViewById    PullToRefreshScrollView scrollViewWrapper;
    @ViewById     HomeSliderShowView sliderView;
    @ViewById     HomeSliderHeader sliderHeaderView;

    Boolean loading;
    
    @AfterViews
    void initViews() {
		// Slider images and header news both open the tapped entry in the entry detail screen.
		sliderView.setListener(new HomeSliderShowView.HomeSliderShowViewListener(){
			@Override
			public void onSelectImage(FeedEntry item) {
				openEntry(item);
			}
		});
		
		sliderHeaderView.setListener(new HomeSliderHeader.HomeSliderHeaderListener(){
			@Override
			public void onSelectNews(FeedEntry news) {
				openEntry(news);		
			}
		});

		panelContainer.setListener(new HomePanelListView.HomePanelListViewListener() {
			@Override
			public void onWebPanelSelect(String name, String url) {
				onWebSiteButtonClicked(name, url);
		        // Example label: area code 3 and name News give 3-"News"-web, with the url as the
		        // event value.
		        NissanApplication.trackEvent(getActivity(),"panel",""+NissanApplication.getInstance().getAPIUser().areaCode+"-\""+name+"\"-web",url);
			}
			@Override
			public void onHotTopicSelect() {
				hottopicsButtonClicked();
			}
			@Override
			public void onAppPanelSelect(String name, String scheme, String url) {
				// Needs the HomeActivity.this qualifier because the listener's own
				// onAppPanelSelect hides the fragment's method of the same name.
				HomeActivity.this.onAppPanelSelect(scheme, url);
				// The tracked value is the scheme when it is non-empty; otherwise it falls back to
				// the url.
				String scheme_string = scheme !=null && scheme.length()>0 ? scheme:url;
		        NissanApplication.trackEvent(getActivity(),"panel",""+NissanApplication.getInstance().getAPIUser().areaCode+"-\""+name+"\"-app", scheme_string);
			}
			@Override
			public void onFeedPanelSelect(String name, String url) {
				openInfo(url);
				String scheme_string = "nissanglobalapp://showlist/?feed="+url;
		        NissanApplication.trackEvent(getActivity(),"panel",""+NissanApplication.getInstance().getAPIUser().areaCode+"-\""+name+"\"-app", scheme_string);
			}
			});
    
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        ((MainActivity)getActivity()).disableMenuWhile();
        // A resume shows the loading overlay; pull-to-refresh passes false because its own
        // indicator is already showing.
        loadData(true);
    	
    	NissanApplication.runGC();

        // Set again on every resume, replacing the earlier listener.
        scrollViewWrapper.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                APIHelper.clearCache("dashboard");
                loadData(false);
            }
        });
        
        ((MainActivity)getActivity()).checkConnection();
    }
    
    @Override
    public void onPause() {
		super.onPause();
		sliderView.stop();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

	@Override
	public void onDestroyView() {
    	super.onDestroyView();
	}
	
    @Click
    void headerMenuButtonClicked() {
        Log.d("Nissan","headerMenuButtonClicked");

        FragmentActivity ac = getActivity();
        if (ac instanceof MainActivity) {
         ((MainActivity)ac).openMenu();
        }
    }

    @Click
    void startButtonClicked() {
        // Restarts MainActivity with the fragment class name as a string extra and finishes the
        // current activity.
        nextActivity(MainActivity.class).putExtra("fragment", "com.talnotix.nissan.fragment.NewsFeedActivity_").startAndFinish();
        
    }

    void hottopicsButtonClicked() {
     nextActivity(MainActivity.class).putExtra("fragment", "com.talnotix.nissan.fragment.HotTopicActivity_").startAndFinish();
    }

    void onWebSiteButtonClicked(String name, String url) {
     // Website panels reuse the entry detail screen with a FeedEntry built from the panel's name
     // and url.
     FeedEntry item = new FeedEntry();
     item.title = name;
     item.url = url;
        nextActivity(FeedEntryDetailActivity_.class).putExtra("entry", item).start();
    }
    
    void openInfo(String id){
        
        // An unknown feed id is only logged and nothing opens.
        FeedInfo info = FeedManager.getInstance().getFeedById(id);
        if(info==null){
            Log.d("Nissan","feed not found:"+id);
        }else{
            nextActivity(FeedDetailActivity_.class).putExtra("info", info).start();
        }
    }

    
    void openEntry(FeedEntry entry){
        nextActivity(FeedEntryDetailActivity_.class).putExtra("entry", entry).start();
    }
    
    // Opens the app by its scheme, or offers the store page when that fails
    void onAppPanelSelect(String scheme, String store){
    	try {
            // Any exception, for example ActivityNotFoundException when no app handles the scheme,
            // falls through to showStoreAlert with the store url.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse( scheme ) );
            startActivity(intent);
        } catch (Exception e ) {
            showStoreAlert( store );
        }
    }
    
    void showStoreAlert(String url){
        
        String pkgname = android.net.Uri.parse(url).getQueryParameter("id");
        if(pkgname==null)
            return;
        final Uri uri = Uri.parse("market://details?id="+pkgname);
        
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
         
        alertDialogBuilder.setMessage(getString(R.string.dialog_open_store));
        alertDialogBuilder.setNegativeButton(getString(R.string.text_cancel),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.dismiss();
            }
        });

         alertDialogBuilder.setPositiveButton(getString(R.string.text_open),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.dismiss();
                // A failure to open the market link is only printed.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception e2 ) {
                    e2.printStackTrace();
                }
            }
        });
        
        alertDialogBuilder.setCancelable(true);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        
    }    

    /**
     * A cache hit fills all four views at once and ends the refresh indicator. A miss requests the
     * dashboard for the user's area codes.
     */
    void loadData(Boolean showLoading){
        
        JSONHelper json = APIHelper.cache("dashboard");
        if(json != null){
        	sliderView.setImages(json.getArray("images").getJSONArray());
        	sliderHeaderView.setEntries(json.getArray("entry_list").getJSONArray());
        	panelContainer.setPanels(json.getArray("panels").getJSONArray());
        	panelContainer.setHotTopics(json.getArray("hottopics").getJSONArray());
        	scrollViewWrapper.onRefreshComplete();
        }else{
            APIUser user = NissanApplication.getInstance().getAPIUser();

            APIRequest request = APIHelper.getInstance().getRequest("/api/dashboard?user_area="+user.areaCode+"&hottopic_area="+user.hotTopicAreaCode);
            request.setListener(new APIRequest.APIRequestListener(){
                @Override
                public void onCompleteRequest(APIRequest request) {

                // Cached before parsing, so every later resume reads the cache until
                // pull-to-refresh clears it.
                APIHelper.cache("dashboard", new JSONHelper(request.result));

                // The views are filled in order; if one array is missing, the views after it keep
                // their old content.
                try{
                	sliderView.setImages(request.result.getJSONArray("images"));
                	sliderHeaderView.setEntries(request.result.getJSONArray("entry_list"));
                    panelContainer.setPanels(request.result.getJSONArray("panels"));
                    panelContainer.setHotTopics(request.result.getJSONArray("hottopics"));
                }catch(Exception e){e.printStackTrace();}
                
                }
                
                @Override
                public void onFinishRequest(APIRequest request) {
                    super.onFinishRequest(request);
                    loading = false;
                    scrollViewWrapper.onRefreshComplete();
                }
    
    @Override
    public void onNetworkError(APIRequest request) {
        super.onNetworkError(request);
        NissanApplication.getInstance().showNetworkError(HomeActivity.this,  null);
    }
                
            });
            if(showLoading){
                Log.d("Nissan","showLoading(loadData)");
                // The overlay is tied to this request and is registered before execute.
                ViewHelper.showLoading(getActivity(),request);
            }
            request.execute();
        }
    }


}
