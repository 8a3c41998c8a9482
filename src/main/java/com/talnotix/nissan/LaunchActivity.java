/*
 * Splash screen that on each resume does one of two things. If it was started with a true
 * finishapp extra, it ends the process; otherwise it asks the server whether this app version is
 * outdated. Most outcomes lead to goHome, which opens MainActivity after a short delay. A network
 * error instead passes a retry to the network error prompt. A successful store launch leaves the
 * user in the store until they return and the check runs again.
 */
package com.talnotix.nissan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.talnotix.nissan.api.APIHelper;
import com.talnotix.nissan.api.APIRequest;

import java.util.Date;

import org.json.JSONObject;

public class LaunchActivity extends ActivityBase {

    /**
     * Kept so that a repeated check can dismiss the earlier dialog first.
     */
    private Dialog versionDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_splash);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Bundle bundle = getIntent().getExtras();
        // A true finishapp extra finishes this screen, then kills the process and calls
        // System.exit.
        if(bundle != null && bundle.getBoolean("finishapp") == true){
        	finish();
        	android.os.Process.killProcess(android.os.Process.myPid());
        	System.exit(-1);
        }else{
        	this.checkConnectionInLaunch();
        }
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    	
        Bundle bundle = getIntent().getExtras();
        if(bundle != null && bundle.getBoolean("finishapp") == true){
        	finish();
        	android.os.Process.killProcess(android.os.Process.myPid());
        	System.exit(-1);
        }
    }

    /**
     * Empty override, so this screen skips the hourly restart check and runs the launch check on
     * every resume instead.
     */
    @Override
    public void checkConnection() {
	}
	
	public void checkConnectionInLaunch() {
	    // Without this, returning from the store would leave the old dialog open under a new one.
	    if (versionDialog != null) {
	        versionDialog.dismiss();
	        versionDialog = null;
	    }
	    SharedPreferences sp = NissanApplication.getInstance().getSharedPreferences();
	    // Writes the same key that FragmentActivityBase reads, so that class skips its hourly
	    // check for an hour after a launch.
	    sp.edit().putLong("CHECK_CONNECTION_LAST_TIME", new Date().getTime()).commit();
        
        APIRequest request = APIHelper.getInstance().getRequest("/api/greeting");
        request.setListener(new APIRequest.APIRequestListener(){
            @Override
            public void onNetworkError(APIRequest request) {
                super.onNetworkError(request);
                // The retry runnable reruns this whole check, including the dialog cleanup and a
                // fresh timestamp.
                NissanApplication.getInstance().showNetworkError(LaunchActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        checkConnectionInLaunch();
                    }
                });
            }
            @Override
            public void onFinishRequest(APIRequest request) {
                super.onFinishRequest(request);
            }
            @Override
            public void onCompleteRequest(APIRequest request) {
                Log.d("Nissan", "greeting=" + request.resultString);
                try {
                    Boolean isOld = request.result.getJSONObject("client").getBoolean("oldapp");
                    // An outdated client returns early, so the dialog decides what happens next. A
                    // missing key falls through to goHome.
                    if (isOld) {
                        JSONObject obj = request.result.getJSONObject("app").getJSONObject("android");
                        final String newVersion = obj.getString("version");
                        final String url = obj.getString("url");
                        showNewVersionAlert(newVersion, url);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                goHome();
            }
        });
        request.execute();
	}
	
    void goHome() {
        // Waits 800 ms before opening MainActivity, and the none animation suppresses the
        // transition.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                nextActivity(MainActivity.class).start();
                overridePendingTransition(R.animator.none, R.animator.none);
            }
        },800);
    }

    void showNewVersionAlert(final String version, final String url) {
        final String message = getString(R.string.dialog_newversion, version);
        versionDialog = new AlertDialog.Builder(this)
        .setMessage(message)
        .setNegativeButton(R.string.text_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Close and cancel both continue to the home screen, so dismissing the prompt
                // never leaves the user stuck on the splash.
                goHome();
            }
        })
        .setPositiveButton(R.string.text_open, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openStore(url);
            }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                goHome();
            }
        })
        .show();
    }
	
    void openStore(String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
            // If the url cannot be opened, the user still reaches the home screen.
            goHome();
        }
    }
}
