/*
 * Base for fragment-hosting screens that blocks repeated screen launches and, on restart, asks the
 * server at most once an hour whether this client is outdated. A launch sets a processing flag
 * that stops further launches until onResume clears it. checkConnection reads and writes a shared
 * timestamp preference and sends a greeting request. If the reply marks the app as old, it shows a
 * dialog whose Open button calls openStore.
 */
package com.talnotix.nissan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.talnotix.nissan.api.APIHelper;
import com.talnotix.nissan.api.APIRequest;

import java.util.Date;

import org.json.JSONObject;

public class FragmentActivityBase extends FragmentActivity implements IActivityBase { 

    /**
     * True from a launch until the next onResume; while it is true, startIntent and
     * startIntentForResult do nothing.
     */
    private Boolean _processing_flag = false;
	@Override
	protected void onResume() {
		super.onResume();
		// Clearing here lets launches work again once the started screen closes and this one
		// returns to the front.
		endProcessing();
	}
	
	
    @Override
    protected void onRestart() {
    	super.onRestart();
    	checkConnection();
    }
    
	protected Boolean checkProcessing() {
		return _processing_flag;
	}
	
	protected void startProcessing() {
		_processing_flag = true;
	}
	
	protected void endProcessing() {
		_processing_flag = false;
	}
	
	public void startIntent(Intent intent, Boolean isFinish)
	{
	    // A second tap that arrives before this screen resumes is dropped here, so one tap cannot
	    // open two copies of the target.
	    if (checkProcessing()) {
	    	Log.d("Nissan", "checkProcessing is true");
	    	return;
	    }
	    Log.d("Nissan", "start processing:" + intent.getClass().toString());
	    startProcessing();
		startActivity(intent);
		if(isFinish){
			finish();
		}
	}
	public void startIntentForResult(Intent intent, int code)
	{
	    if (checkProcessing())
	    	return;
	    Log.d("Nissan", "start processing:" + intent.getClass().toString());
		startProcessing();
		startActivityForResult(intent, code);
	}

	public NextActivity nextActivity(Class className) {
		return new NextActivity(this, className);
	}
	
	public void restart() {        
        finish();       
        startActivity(getIntent());
	}
	
	@Override
	public void finish() {
	    super.finish();
	    Log.d("Nissan", "finish activity=" + getClass().toString());
	}
	
    public void checkConnection() {
        SharedPreferences sp = NissanApplication.getInstance().getSharedPreferences();
        long lastTime = sp.getLong("CHECK_CONNECTION_LAST_TIME", -1);
        // Skips unless 3,600,000 ms have passed since the stored time. With no stored value, the
        // default -1 gives 3,599,999, which any current clock time exceeds, so the first check
        // runs. For example, if the time was stored at 10:00, a restart at 10:30 skips and one at
        // 11:01 proceeds.
        if (new Date().getTime() < lastTime + 1000 * 3600) {
            Log.d("Nissan", "Skip check...(waiting 1hour)");
            return;
        }
        // The time is saved before the request is sent, so a failed request still counts and no
        // retry happens within the hour.
        sp.edit().putLong("CHECK_CONNECTION_LAST_TIME", new Date().getTime()).commit();
        
        
        APIRequest request = APIHelper.getInstance().getRequest("/api/greeting");
        request.setListener(new APIRequest.APIRequestListener() {
            @Override
            public void onFinishRequest(APIRequest request) {
                super.onFinishRequest(request);
            }
            @Override
            public void onCompleteRequest(APIRequest request) {
                try {
                    // Expects client.oldapp, then app.android.version and url. A missing key or a
                    // wrong type throws, the stack trace is printed, and no dialog is shown.
                    Boolean isOld = request.result.getJSONObject("client").getBoolean("oldapp");
                    if (isOld) {
                        JSONObject obj = request.result.getJSONObject("app").getJSONObject("android");
                        final String newVersion = obj.getString("version");
                        final String url = obj.getString("url");
                        showNewVersionAlert(newVersion, url);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        request.execute();
    }

    void showNewVersionAlert(final String version, final String url) {
        final String message = getString(R.string.dialog_newversion, version);
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setNegativeButton(R.string.text_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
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
            }
        })
        .show();
    }
    
    void openStore(String url) {
        // A url that fails to parse or to start a viewer is only printed, and the user stays on
        // this screen.
        try {
            Uri uri = Uri.parse(url);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
