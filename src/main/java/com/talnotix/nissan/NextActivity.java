/*
 * Builds and starts an Intent for a target class on behalf of an ActivityBase, a
 * FragmentActivityBase or a FragmentBase. Callers create it with one owner, chain putExtra and
 * clearOther, then call one start method. startImpl copies the collected extras into the Intent
 * and hands it to the owner's startIntent or startIntentForResult. Each instance starts at most
 * once, because the owner references are cleared after a start.
 */
package com.talnotix.nissan;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class NextActivity {
	private ActivityBase _activity = null;
	private FragmentActivityBase _fActivity = null;
	private FragmentBase _fragment = null;
	private Class _class = null;
	private HashMap<String, Object> _params = null;
	
	public NextActivity(ActivityBase activity, Class className) {
		this._activity = activity;
		this._class = className;
		this._params = new HashMap<String, Object>();
	}
	public NextActivity(FragmentActivityBase activity, Class className) {
		this._fActivity = activity;
		this._class = className;
		this._params = new HashMap<String, Object>();
	}
	public NextActivity(FragmentBase fragment, Class className) {
		this._fragment = fragment;
		this._class = className;
		this._params = new HashMap<String, Object>();
	}

	public NextActivity putExtra(String key, Object value) {
		_params.put(key, value);
		return this;
	}
	
	private Boolean clearOther = false;
	/**
	 * Adds FLAG_ACTIVITY_CLEAR_TOP so that activities above an existing instance of the target are
	 * removed.
	 */
	public NextActivity clearOther() {
		this.clearOther = true;
		return this;
	}

	/**
	 * 次画面へ遷移(finishなし)
	 */
	public void start() {
		startImpl(false, -1);
	}
	/**
	 * 次画面へ遷移(finishなし)
	 */
	public void startForResult(int code) {
		startImpl(false, code);
	}
	/**
	 * 次画面へ遷移(finishあり)
	 */
	public void startAndFinish() {
		startImpl(true, -1);
	}

	/**
	 * The owner supplies the Context, and a fragment owner uses its hosting activity, so a
	 * detached fragment with no activity only logs. A request code of 0 or more starts for result
	 * and ignores finish; -1 starts normally.
	 */
	private void startImpl(Boolean finish, int code) {
		Activity activity = null;
		if (_activity != null) {
			activity = _activity;
		}
		if (_fActivity != null) {
			activity = _fActivity;
		}
		if (_fragment != null) {
			activity = _fragment.getActivity();
		}
		if (activity != null) {
			Intent intent = new Intent(activity, _class);
			// Any value that is not a String, Serializable or Parcelable is cast to Integer.
			for (Map.Entry<String, Object> map : _params.entrySet()) {
				Object object = map.getValue();
				if (object instanceof String) {
					intent.putExtra(map.getKey(), (String) object);
				} else if (object instanceof Serializable) {
					intent.putExtra(map.getKey(), (Serializable) object);
				} else if (object instanceof Parcelable) {
					intent.putExtra(map.getKey(), (Parcelable) object);
				} else if (object instanceof Boolean) {
					intent.putExtra(map.getKey(), (Boolean) object);
				} else {
					intent.putExtra(map.getKey(), (Integer) object);
				}
			}
			if (clearOther) {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			if (code >= 0) {
				if (_activity != null) {
					_activity.startIntentForResult(intent, code);
				} else if (_fActivity != null) {
					_fActivity.startIntentForResult(intent, code);
				} else {
					_fragment.startIntentForResult(intent, code);
				}
			} else {
				if (_activity != null) {
					_activity.startIntent(intent, finish);
				} else if (_fActivity != null) {
					_fActivity.startIntent(intent, finish);
				} else {
					_fragment.startIntent(intent, finish);
				}
			}
			// Clearing the owners means a repeated start on this instance only logs "activity is
			// null".
			_activity = null;
			_fActivity = null;
			_fragment = null;
		} else {
			Log.d("Nissan", "activity is null");
			if (_fragment != null) {
				Log.d("Nissan", " -> fragment");
			}
			if (_fActivity != null) {
				Log.d("Nissan", " -> _fActivity");
			}
		}
	}
}
