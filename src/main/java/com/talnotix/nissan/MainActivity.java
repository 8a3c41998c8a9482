/*
 * Hosts every main screen as a fragment inside a drawer layout whose side menu is a MenuView. Each
 * menu choice, in-place detail jump or back press starts a fresh MainActivity with a "fragment" or
 * "info" extra and finishes the old one. initViews reads that extra, builds the fragment and
 * records it in the static fragmentStateList, which onKeyDown pops to walk back. onCreate sends
 * users without a key to the init screen; otherwise it shows the fragment, and on the home screen
 * load fetches user info, subscriptions and the feed list. A gesture detector fed from
 * dispatchTouchEvent opens or closes the menu on horizontal swipes.
 */
package com.talnotix.nissan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.Session;
import com.talnotix.nissan.activity.FeedDetailActivity_;
import com.talnotix.nissan.activity.InitActivity_;
import com.talnotix.nissan.api.APIHelper;
import com.talnotix.nissan.api.APIRequest;
import com.talnotix.nissan.api.APIUser;
import com.talnotix.nissan.api.JSONHelper;
import com.talnotix.nissan.fragment.AddFeedActivity;
import com.talnotix.nissan.fragment.AppInfoActivity;
import com.talnotix.nissan.fragment.FeedDetailFragment;
import com.talnotix.nissan.fragment.HomeActivity;
import com.talnotix.nissan.fragment.HomeActivity_;
import com.talnotix.nissan.fragment.HotTopicActivity;
import com.talnotix.nissan.fragment.ManageFeedActivity;
import com.talnotix.nissan.fragment.NewsFeedActivity;
import com.talnotix.nissan.fragment.SettingActivity;
import com.talnotix.nissan.model.FeedInfo;
import com.talnotix.nissan.util.FacebookHelper;
import com.talnotix.nissan.util.FeedManager;
import com.talnotix.nissan.util.TwitterHelper;
import com.talnotix.nissan.util.ViewHelper;
import com.talnotix.nissan.view.MenuView;

import java.util.ArrayList;

public class MainActivity extends FragmentActivityBase {
	DrawerLayout drawer;
	MenuView menu;
	FrameLayout main;
	
	private GestureDetector gestureDetector;
	/**
	 * Outlives each MainActivity instance, since every navigation replaces the activity. Each
	 * entry is a fragment class name or "info|" plus a feed id, with the newest last; the home
	 * screen is never added.
	 */
	private static ArrayList<String> fragmentStateList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_menu);

		gestureDetector = new GestureDetector(this, new GestureListener());
		
		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Locked closed so edge drags by the user cannot open the drawer, while openDrawer calls
		// from openMenu still work.
		drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		drawer.setFocusableInTouchMode(false);
		main = (FrameLayout)findViewById(R.id.mainContainer);
		menu = (MenuView)findViewById(R.id.drawer);
		menu.setMainActivity(this);
		

		// On Honeycomb and later, changeFragment swaps the fragment after a fixed delay rather
		// than in the drawer-closed callback.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			useDrawerlistener = false;
		} else {
			useDrawerlistener = true;
		}
		
		APIUser user = NissanApplication.getInstance().getAPIUser();
		if (user.userKey == null) {
			// ユーザがいない場合、初期化画面の表示
			goInit();
		} else {
			initViews();
			// The key is set after initViews and before load, which issues the API requests.
			APIHelper.getInstance().setUserKey(user.userKey);
			load();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("Nissan", "[MainActivity]onResume");
		
		// Restores the menu's highlighted entry from the fragment this activity already shows,
		// then refreshes the menu's subscription list from FeedManager.
		if (this.currentFragment instanceof FeedDetailFragment) {
			menu.activeInfo = ((FeedDetailFragment) this.currentFragment).info;
		}
		if (this.currentFragment != null) {
			menu.activeFragmentName = this.currentFragment.getClass().getName();
		}
		
		menu.updateSubscriptions(FeedManager.getInstance().getSubscriptions());
		
		menu.recoverActive();
	}
	@Override
	protected void onPause() {
		super.onPause();
		ViewHelper.hideLoading();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d("Nissan", "[MainActivity]onRestoreInstanceState");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Passes the result to the active Facebook SDK session so that a login started from here
		// can finish; without an active session the result is only logged.
		Session session = Session.getActiveSession();
		if (session != null ){
			session.onActivityResult(this, requestCode, resultCode, intent);
			Log.d("Nissan","[facebook]session ok!");
		} else {
			Log.d("Nissan","[facebook]session is null");
		}
	}
	
	/**
	 * Chooses the fragment from the launch extras. An "info" extra wins and opens the detail
	 * fragment for that feed, recorded as "info|"+id. Otherwise a "fragment" extra is instantiated
	 * by class name and recorded as is. With neither, the home screen is shown and nothing is
	 * recorded; for example, extras {fragment: X} push X onto fragmentStateList.
	 */
	void initViews() {
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.get("info") != null) {
			FeedInfo info = (FeedInfo)extras.get("info");
			FeedDetailFragment fragment = (FeedDetailFragment)Fragment.instantiate(this, "com.talnotix.nissan.fragment.FeedDetailFragment_");
			fragment.info = info;
			MainActivity.fragmentStateList.add("info|"+info.id);
			replaceFragmentImpl(fragment);
		} else if (extras != null && extras.get("fragment") != null) {
			String fragmentName = (String)extras.get("fragment");
			Fragment fragment = Fragment.instantiate(this, fragmentName);
			MainActivity.fragmentStateList.add(fragmentName);
			replaceFragmentImpl(fragment);
		} else {
			Fragment fragment = Fragment.instantiate(this, HomeActivity_.class.getName());
			replaceFragmentImpl(fragment);
		}
	}

	/**
	 * Picking the screen already shown only closes the drawer. Any other choice waits for the
	 * drawer to close, then restarts MainActivity with the chosen class name and no animation, so
	 * that initViews records and shows it.
	 */
	public void onSelectMenu(final String fragmentName) {
		if (this.currentFragmentClass != null && this.currentFragmentClass.getName().equals(fragmentName)) {
			closeMenu(null);
		} else {
			closeMenu(new Runnable() {
				
				@Override
				public void run() {
					MainActivity.this.nextActivity(MainActivity.class).putExtra("fragment", fragmentName).startAndFinish();
					MainActivity.this.overridePendingTransition(
							R.animator.none,
							R.animator.none);
				}
			});
		}
	}
	public void changeFragment(final String fragmentName) {
		final Fragment fragment = Fragment.instantiate(this, fragmentName);
		changeFragment(fragment);
	}
	
	/**
	 * inChanging blocks a second change until replaceFragmentImpl clears it. Before Honeycomb the
	 * fragment is swapped when the drawer reports it closed. From Honeycomb on, the listener only
	 * removes itself, and the swap runs 500 ms after closeDrawer is called.
	 */
	private void changeFragment(final Fragment fragment) {
		if (!this.inChanging) {
			this.inChanging = true;
			Log.d("Nissan", "[MainActivity] --------------------------------------------------");
			Log.d("Nissan", "[MainActivity]next fragment=" + fragment.toString());
			drawer.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
				public void onDrawerClosed(View drawerView) {
					super.onDrawerClosed(drawerView);
					if (useDrawerlistener) {
						Log.d("Nissan", "[MainActivity]onDrawerClosed");
						MainActivity.this.replaceFragmentImpl(fragment);
					}
					MainActivity.this.drawer.setDrawerListener(null);
				}
			});
			drawer.closeDrawer(menu);
			if (!useDrawerlistener) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Log.d("Nissan", "[MainActivity]useDrawerlistener...postDelayed");
						MainActivity.this.replaceFragmentImpl(fragment);
					}
				}, 500);
			}
		}
	}

	/**
	 * Runs r, if given, once the drawer reports closed, then detaches the listener so that it
	 * fires only for this close.
	 */
	public void closeMenu(final Runnable r) {
		drawer.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				if (r != null) {
					r.run();
				}
				MainActivity.this.drawer.setDrawerListener(null);
			}
		});
		drawer.closeDrawer(menu);
	}

	/**
	 * Set only by replaceFragmentImpl; load and onSelectMenu compare against the class, and
	 * onResume reads the instance.
	 */
	private Fragment currentFragment;
	private Class currentFragmentClass;
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Log.d("Nissan", "[MainActivity]onWindowFocusChanged");
	}
	
	public void updateFragment(String fragmentName) {
		final Fragment fragment = Fragment.instantiate(this, fragmentName);
		replaceFragmentImpl(fragment);
	}
	
	/**
	 * Logs a screen-view path for each listed fragment type, skipping feed details. It then
	 * commits the replacement into mainContainer, records it as current and clears inChanging so
	 * that changeFragment accepts the next change.
	 */
	private void replaceFragmentImpl(Fragment fragment) {
		Log.d("Nissan", "[MainActivity]replaceFragmentImpl");
		if (fragment instanceof AddFeedActivity) {
			NissanApplication.trackView(this, "/AddFeed");
		} else if (fragment instanceof AppInfoActivity) {
			NissanApplication.trackView(this, "/Info");
		} else if (fragment instanceof FeedDetailFragment) {
			// feed detail views are not tracked
		} else if (fragment instanceof NewsFeedActivity) {
			NissanApplication.trackView(this, "/NewsFeed");
		} else if (fragment instanceof HomeActivity) {
			NissanApplication.trackView(this, "/Home");
		} else if (fragment instanceof HotTopicActivity) {
			NissanApplication.trackView(this, "/HotTopics");
		} else if (fragment instanceof ManageFeedActivity) {
			NissanApplication.trackView(this, "/Manage");
		} else if (fragment instanceof SettingActivity) {
			NissanApplication.trackView(this, "/Setting");
		}
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction tx = fm.beginTransaction();
		tx.replace(R.id.mainContainer, fragment);
		tx.commit();
		
		this.currentFragmentClass = fragment.getClass();
		this.currentFragment = fragment;
		this.inChanging = false;
		
		NissanApplication.runGC();
	}

	/**
	 * Shows the splash overlay on the drawer only while the application's showSplash flag is
	 * unset. After 1000 ms it removes the overlay, sets the flag and moves to InitActivity_,
	 * finishing this activity; later calls go straight there.
	 */
	void goInit() {
		if (!NissanApplication.getInstance().showSplash) {
			final LayoutInflater flater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View splash = flater.inflate(R.layout.view_splash, null);
			drawer.addView(splash);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					splash.setVisibility(View.GONE);
					drawer.removeView(splash);
					NissanApplication.getInstance().showSplash = true;
					MainActivity.this.overridePendingTransition(
							R.animator.slide_in_right,
							R.animator.slide_out_right);
					nextActivity(InitActivity_.class).startAndFinish();
				}
			}, 1000);
		} else {
			nextActivity(InitActivity_.class).startAndFinish();
		}
	}

	/**
	 * Opens the separate detail activity on top, leaving this one running underneath.
	 */
	public void goDetail(FeedInfo info) {
		nextActivity(FeedDetailActivity_.class).putExtra("info", info)
				.start();
		drawer.closeDrawer(menu);
	}

	/**
	 * With isFragment true, the detail is shown inside a new MainActivity instead, started once
	 * the drawer has closed; initViews then records it as "info|"+id.
	 */
	public void goDetail(final FeedInfo info, Boolean isFragment) {
		if (!isFragment) {
			goDetail(info);
		} else {
			closeMenu(new Runnable() {
				public void run() {
					nextActivity(MainActivity.class).putExtra("info", info)
							.startAndFinish();
					MainActivity.this.overridePendingTransition(
							R.animator.none,
							R.animator.none);
				}
			});
		}
	}

	/**
	 * Ignored while disableMenuWhile has the menu blocked. If the first child of main has zero
	 * width and zero height after opening, restart() is called.
	 */
	public void openMenu() {
		if (!menuDisabledFlag) {
			drawer.openDrawer(Gravity.START);
			menu.onOpenMenu();
			View v = main.getChildAt(0);
			if (v != null && v.getWidth() == 0 && v.getHeight() == 0) {
				restart();
			}
		}
	}

	/**
	 * Runs only on the home screen or before any fragment is set, and fires three independent
	 * requests. A user_info failure that carries a response body shows the account error, which
	 * resets the login; a network error offers a restart. The subscribe and feed_list results are
	 * cached under fixed keys before parsing, so a parse error leaves the cache written but
	 * FeedManager unchanged.
	 */
	void load() {
		if (currentFragmentClass == null || currentFragmentClass.equals(HomeActivity_.class)) {
			APIRequest request = APIHelper.getInstance().getRequest("/api/user_info");
			request.autoHideLoading = false;
			request.setListener(new APIRequest.APIRequestListener() {
				@Override
				public void onNetworkError(APIRequest request) {
					super.onNetworkError(request);
					MainActivity.this.showNetworkError();
				}
	
				@Override
				public void onFailedRequest(APIRequest request) {
					super.onFailedRequest(request);
					if (request.resultString != null) {
						MainActivity.this.showUserLoadingError();
					}
	
				}
	
				@Override
				public void onFinishRequest(APIRequest request) {
					super.onFinishRequest(request);
				}
			});
			request.execute();
			
			request = APIHelper.getInstance().getRequest("/api/subscribe");
			request.autoHideLoading = false;
			request.setListener(new APIRequest.APIRequestListener() {
				@Override
				public void onCompleteRequest(APIRequest request) {
					APIHelper.cache("subscription_list", new JSONHelper(request.result));
					try {
						FeedInfo[] list = FeedInfo.listByJSONObject(request.result.getJSONArray("list"));
						FeedManager.getInstance().setSubscriptions(list);
						menu.updateSubscriptions(FeedManager.getInstance().getSubscriptions());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			request.execute();

			// The stored user's area code is sent as the area query parameter.
			request = APIHelper.getInstance().getRequest("/api/feed_list?area="+NissanApplication.getInstance().getAPIUser().areaCode);
			request.autoHideLoading = false;
			request.setListener(new APIRequest.APIRequestListener() {
				@Override
				public void onCompleteRequest(APIRequest request) {
					APIHelper.cache("feed_list", new JSONHelper(request.result));
					try {
						FeedInfo[] list = FeedInfo.listByJSONObject(request.result.getJSONArray("list"));
						FeedManager.getInstance().setFeedList(list);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			request.execute();
		}
	}

	/**
	 * Back pops fragmentStateList: the last entry is the current screen, so it is dropped, and the
	 * one before it is removed and reopened in a new MainActivity, whose initViews adds it again.
	 * For example, [A, B] becomes [] and A is started, leaving [A]; a further back empties the
	 * list and starts the home screen; with the list empty, back asks whether to quit. A blank
	 * main view makes back call restart() instead. Menu toggles the drawer, and other keys go to
	 * the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			View v = main.getChildAt(0);
			if (v == null || (v.getWidth() == 0 && v.getHeight() == 0)) {
				restart();
			} else {
				if (drawer.isDrawerOpen(Gravity.START)) {
					closeMenu(null);
				} else {
					if (fragmentStateList.size() > 1) {
						fragmentStateList.remove(fragmentStateList.size() - 1);
						String pastFragment = fragmentStateList.remove(fragmentStateList.size() - 1);
						if (pastFragment.indexOf("info|") > -1) {
							// Takes the id after the 5-character "info|" prefix, so "info|42"
							// gives "42", and looks the feed up in FeedManager.
							FeedInfo info = FeedManager.getInstance().getFeedById(pastFragment.substring(pastFragment.indexOf("info|")+5));
							MainActivity.this.nextActivity(MainActivity.class).putExtra("info", info).startAndFinish();
							MainActivity.this.overridePendingTransition(
									R.animator.slide_in_left,
									R.animator.slide_out_right);
						} else {
							MainActivity.this.nextActivity(MainActivity.class).putExtra("fragment", pastFragment).startAndFinish();
							MainActivity.this.overridePendingTransition(
									R.animator.slide_in_left,
									R.animator.slide_out_right);
						}
					} else if (fragmentStateList.size() == 1) {
						fragmentStateList.remove(fragmentStateList.size() - 1);
						MainActivity.this.nextActivity(MainActivity.class).startAndFinish();
						MainActivity.this.overridePendingTransition(
								R.animator.slide_in_left,
								R.animator.slide_out_right);
					} else {
						showShutdownAlert();
					}
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (drawer.isDrawerOpen(Gravity.START)) {
				closeMenu(null);
			} else {
				openMenu();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	// いいね！
	// -------------------------------------------------------------------------------
	public Boolean showLikePopup(final Runnable r) {
		// Returns true only when the popup is shown, which happens until the "show-like-popup"
		// preference is set. Tapping the overlay removes it, saves the preference and runs r. When
		// the popup is not shown, r is not run, so callers must act on false themselves.
		Boolean result = false;
		Boolean showLikePopup = NissanApplication.getInstance()
				.getSharedPreferences().getBoolean("show-like-popup", false);
		if (!showLikePopup) {
			LayoutInflater flater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View v = flater
					.inflate(R.layout.part_popup_like, null);
			main.addView(v);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ViewGroup parent = (ViewGroup) view.getParent();
					parent.removeView(view);

					SharedPreferences sp = NissanApplication.getInstance()
							.getSharedPreferences();
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean("show-like-popup", true);
					editor.commit();

					if (r != null) {
						r.run();
					}
				}
			});
			result = true;
		}
		return result;
	}

	void showUserLoadingError() {
		// Once the user acknowledges the account error, the stored user, both social sessions and
		// the API key are cleared before returning to the init screen.
		NissanApplication.getInstance().showErrorMessage(this, getString(R.string.error_account), new Runnable() {
			@Override
			public void run() {
				NissanApplication.getInstance().resetUser();
				new TwitterHelper(MainActivity.this).clearSession();
				new FacebookHelper().cleanSession();
				APIHelper.getInstance().setUserKey(null);
				MainActivity.this.goInit();
			}
			
		});
	}
	
	void showNetworkError() {
		// Offers restart() as the recovery action for a network error.
		NissanApplication.getInstance().showNetworkError(MainActivity.this, new Runnable() {
			@Override
			public void run() {
				MainActivity.this.restart();
			}
		});
	}
	
	/**
	 * アプリケーション終了確認.
	 */
	void showShutdownAlert() {
		// Cancel and dismissal do nothing; only OK ends the application.
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		};
		DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		};
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				NissanApplication.getInstance().finishApplication(
						MainActivity.this);
			}
		};
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.dialog_shutdown))
				.setNegativeButton(R.string.text_cancel, cancelClickListener)
				.setPositiveButton(R.string.text_ok, okListener)
				.setOnCancelListener(cancelListener).show();
	}

	/**
	 * Chosen in onCreate from the SDK level; it decides whether changeFragment swaps the fragment
	 * in the drawer callback or after a delay.
	 */
	Boolean useDrawerlistener = false;
	/**
	 * Held from changeFragment until replaceFragmentImpl finishes.
	 */
	Boolean inChanging = false;
	/**
	 * Set for 1400 ms by disableMenuWhile, during which openMenu ignores calls.
	 */
	Boolean menuDisabledFlag = false;

	/**
	 * Blocks every openMenu path, including the swipe and the menu key, for 1400 ms.
	 */
	public void disableMenuWhile() {
		menuDisabledFlag = true;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				menuDisabledFlag = false;
			}
		}, 1400);
	}

	// スワイプ処理
	// -------------------------------------------------------------------------------
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Every touch goes to the gesture detector first, whatever the child views do with it, and
		// is then dispatched normally.
		gestureDetector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	private final class GestureListener extends
			GestureDetector.SimpleOnGestureListener {
		/**
		 * Compared against pixel distance and the fling velocity passed to onFling.
		 */
		private static final int SWIPE_THRESHOLD = 100;
		private static final int SWIPE_VELOCITY_THRESHOLD = 100;

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true makes the detector keep tracking the gesture so that onFling can
			// fire.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// The axis with the larger travel decides the direction, and both the distance and the
			// speed on that axis must exceed 100. For example, dx=150, dy=40, vx=300 is a right
			// swipe and opens the menu, while dx=-80 is too short and does nothing. Any exception
			// is printed and the fling is ignored.
			boolean result = false;
			try {
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				if (Math.abs(diffX) > Math.abs(diffY)) {
					if (Math.abs(diffX) > SWIPE_THRESHOLD
							&& Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
						if (diffX > 0) {
							onSwipeRight();
						} else {
							onSwipeLeft();
						}
					}
				} else {
					if (Math.abs(diffY) > SWIPE_THRESHOLD
							&& Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
						if (diffY > 0) {
							onSwipeBottom();
						} else {
							onSwipeTop();
						}
					}
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return result;
		}
	}

	public void onSwipeRight() {
		openMenu();
	}

	public void onSwipeLeft() {
		closeMenu(null);
	}

	/**
	 * Vertical swipes have no action.
	 */
	public void onSwipeTop() {
	}

	public void onSwipeBottom() {
	}
}
