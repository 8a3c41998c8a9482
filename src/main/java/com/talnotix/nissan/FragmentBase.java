/*
 * Fragment version of the launch guard. Each fragment keeps its own processing flag, which is set
 * when it starts a screen through its host activity and cleared in its own onResume. Launches and
 * restart act on the host activity, so the fragment must be attached when they are called.
 */
package com.talnotix.nissan;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;

public class FragmentBase extends Fragment implements IActivityBase {
	private Boolean _processing_flag = false;

	
	@Override
	public void onResume() {
		super.onResume();
		endProcessing();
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
	    if (checkProcessing()) {
	    	return;
	    }
		startProcessing();
		
		Activity activity = getActivity();
		activity.startActivity(intent);
		if(isFinish){
		    // Finishes the host activity, not just this fragment.
		    activity.finish();
		}
	}

	public void startIntentForResult(Intent intent, int code)
	{
	    if (checkProcessing())
	    	return;
        Log.d("Nissan", "start processing:" + intent.getClass().toString());
		startProcessing();
		getActivity().startActivityForResult(intent, code);
	}
	
	public NextActivity nextActivity(Class className) {
		return new NextActivity(this, className);
	}

	public void restart() {     
	    Activity actvity = getActivity();
		actvity.finish();
		actvity.startActivity(actvity.getIntent());       
	}

}
