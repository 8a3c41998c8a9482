/*
 * First setup screen, where the user picks an area, can link Facebook and Twitter accounts, and
 * then either registers or goes straight to the main screen. A working APIUser in the user field
 * collects these choices. onResume redraws the area and account labels from it, and every login or
 * logout path ends by calling reload, which runs onResume again. Linking an account runs a check
 * request that may return an existing user key and other linked accounts. The header's right
 * button either reuses that key and goes home, or registers, loads the area's feed lists and opens
 * feed selection.
 */
package com.talnotix.nissan.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;
import com.talnotix.nissan.FragmentActivityBase;
import com.talnotix.nissan.MainActivity;
import com.talnotix.nissan.NissanApplication;
import com.talnotix.nissan.R;
import com.talnotix.nissan.api.APIHelper;
import com.talnotix.nissan.api.APIRequest;
import com.talnotix.nissan.api.APIUser;
import com.talnotix.nissan.model.FeedInfo;
import com.talnotix.nissan.util.AreaHelper;
import com.talnotix.nissan.util.FacebookHelper;
import com.talnotix.nissan.util.FeedManager;
import com.talnotix.nissan.util.TwitterHelper;
import com.talnotix.nissan.util.ViewHelper;

import java.util.HashMap;

@EActivity(R.layout.view_init)
public class InitActivity extends FragmentActivityBase {

    @ViewById
    TextView textChooseArea;
    @ViewById
    TextView userNameFb;
    @ViewById
    TextView userNameTw;
    @ViewById
    View btnLogout;

    /**
     * Working copy of the account being set up. It reaches the application-wide user only through
     * sync after registration, and is saved to preferences in goHome. setStopClicked replaces it
     * with a fresh instance.
     */
    APIUser user = new APIUser();

    @AfterViews
    void initViews() {
        ViewHelper.setTitle(this, R.string.title_settings_first);
        // The back button is hidden because this is the entry screen. The logout button stays
        // hidden until onResume finds a linked account.
        findViewById(R.id.headerBackButton).setVisibility(View.INVISIBLE);
        btnLogout.setVisibility(View.GONE);

        NissanApplication.trackView(this, "/Init");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        android.util.Log.d("Nissan", "[InitActivity]onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();

        Bundle extra = getIntent().getExtras();
        // A launch with the boolean extra gohome set to true skips setup and forwards to the main
        // screen.
        if (extra != null && extra.getBoolean("gohome")) {
            goHome();
        } else {
            APIUser tmpUser = NissanApplication.getInstance().getAPIUser();

            // InitCountrySelectActivity writes the chosen area to the application's user, not to
            // this field, so the code is copied across each time the screen comes back into view.
            // A null there leaves the current value in place.
            if (tmpUser.areaCode != null) {
                user.areaCode = tmpUser.areaCode;
            }
            String areaCode = user != null ? user.areaCode : "JP";
            user.areaCode = areaCode;
            AreaHelper.AreaInfo info = AreaHelper.areaByCode(areaCode);
            textChooseArea.setText(info.name);

            // Logout appears once either account is linked.
            if (user.facebookId == null && user.twitterId == null) {
                btnLogout.setVisibility(View.GONE);
            } else {
                btnLogout.setVisibility(View.VISIBLE);
            }

            // A name is shown only when both id and name are set. It is black when a token is also
            // held and gray otherwise, as happens when the id and name were filled from the check
            // response in checkSession rather than by a login on this device.
            if (user.facebookId == null || user.facebookName == null) {
                userNameFb.setVisibility(View.INVISIBLE);
            } else {
                userNameFb.setText(user.facebookName);
                userNameFb.setVisibility(View.VISIBLE);
                userNameFb.setTextColor(user.facebookToken != null ? Color.BLACK : getResources().getColor(R.color.text_gray));
            }

            if (user.twitterId == null || user.twitterName == null) {
                userNameTw.setVisibility(View.INVISIBLE);
            } else {
                userNameTw.setText(user.twitterName);
                userNameTw.setVisibility(View.VISIBLE);
                userNameTw.setTextColor(user.twitterToken != null ? Color.BLACK : getResources().getColor(R.color.text_gray));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Facebook login runs in another activity, so its result is forwarded to the active
        // session. Without this, the callback given in setFbClicked is not told that the session
        // opened.
        Session session = Session.getActiveSession();
        if (session != null) {
            android.util.Log.d("Nissan", "session.onActivityResult:" + requestCode);
            session.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Click
    void setAreaClicked() {
        nextActivity(InitAreaSelectActivity_.class).start();
    }

    @Click
    void headerRightButtonClicked() {
        // A user key from checkSession plus at least one linked account means the server already
        // knows this user, so registration is skipped.
        if (user.userKey != null && (user.twitterId != null || user.facebookId != null)) {
            APIHelper.getInstance().setUserKey(user.userKey);
            goHome();
        } else {
            // The area falls back to JP, and the hot topic area starts out equal to the chosen
            // area.
            if (user.areaCode == null) {
                user.areaCode = "JP";
            }
            user.hotTopicAreaCode = user.areaCode;

            // Only the area is always sent. Each account field is added only when set, so a user
            // with no linked account registers with the area alone.
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("area", user.areaCode);
            if (user.facebookId != null) {
                params.put("facebook_id", user.facebookId);
            }
            if (user.facebookName != null) {
                params.put("facebook_name", user.facebookName);
            }
            if (user.twitterId != null) {
                params.put("twitter_id", user.twitterId);
            }
            if (user.twitterName != null) {
                params.put("twitter_name", user.twitterName);
            }

            APIRequest req = APIHelper.getInstance().getRequest("/api/register", "POST", "new-user", params);
            req.setListener(new APIRequest.APIRequestListener() {
                @Override
                public void onNetworkError(APIRequest req) {
                    super.onNetworkError(req);
                    NissanApplication.getInstance().showNetworkError(InitActivity.this, null);
                }

                @Override
                public void onCompleteRequest(APIRequest req) {
                    super.onCompleteRequest(req);
                    // The returned userkey becomes the key for later API calls and is synced into
                    // the application user before the feed lists are loaded.
                    try {
                        user.userKey = req.result.getString("userkey");
                        APIHelper.getInstance().setUserKey(user.userKey);
                        NissanApplication.getInstance().getAPIUser().sync(user);
                        onRegisterSuccess();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailedRequest(APIRequest req) {
                    super.onFailedRequest(req);
                    // The loading overlay is hidden here only on a failed request. On success it
                    // stays up through onRegisterSuccess until goNext hides it.
                    ViewHelper.hideLoading();
                }
            });
            ViewHelper.showLoading(this);
            req.execute();
        }
    }

    /**
     * Second step after registration. It fetches the area's feed list and recommended feeds and
     * hands both to FeedManager, and only then opens feed selection. A response without the list
     * or recommend arrays throws inside the try, so goNext is not reached.
     */
    void onRegisterSuccess() {
        ViewHelper.showLoading(this);

        if (user.areaCode == null) {
            user.areaCode = "JP";
        }
        user.hotTopicAreaCode = user.areaCode;
        APIRequest req = APIHelper.getInstance().getRequest("/api/feed_list?area=" + user.areaCode);
        req.setListener(new APIRequest.APIRequestListener() {
            @Override
            public void onNetworkError(APIRequest req) {
                super.onNetworkError(req);
                NissanApplication.getInstance().showNetworkError(InitActivity.this, null);
            }

            @Override
            public void onCompleteRequest(APIRequest req) {
                super.onCompleteRequest(req);

                try {
                    FeedManager.getInstance().setFeedList(FeedInfo.listByJSONObject(req.result.getJSONArray("list")));
                    FeedManager.getInstance().setRecommendFeedList(FeedInfo.listByJSONObject(req.result.getJSONArray("recommend")));

                    goNext();
                } catch (Exception e) {
                }
            }

            @Override
            public void onFinishRequest(APIRequest req) {
                super.onFinishRequest(req);
            }
        });
        req.execute();
    }

    /**
     * Re-runs onResume so the area and account labels are redrawn from user after a login or
     * logout.
     */
    void reload() {
        onResume();
    }

    /**
     * Saves the working user to preferences before clearing the application's current user. It
     * then replaces this screen with MainActivity, passing init set to true.
     */
    void goHome() {
        user.storeToPreference();

        // 現在ログイン中のユーザをクリア
        NissanApplication.getInstance().cleanUser();
        APIUser tmpUser = NissanApplication.getInstance().getAPIUser();
        android.util.Log.d("Nissan", tmpUser.userKey + ":" + tmpUser.facebookId + ":" + tmpUser.facebookName);
        android.util.Log.d("Nissan", user.userKey + ":" + user.facebookId + ":" + user.facebookName);

        nextActivity(MainActivity.class)
                .putExtra("init", true)
                .startAndFinish();
    }

    void goNext() {
        ViewHelper.hideLoading();
        nextActivity(InitFeedSelectActivity_.class).start();
    }

    @Click
    void setFbClicked() {
        // The true argument lets the Facebook SDK show its login UI. The callback can fire on
        // several state changes, and only an opened session moves on to fetching the profile.
        Session.openActiveSession(this, true, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState sessionState, Exception e) {
                if (session.isOpened()) {
                    Session.setActiveSession(session);
                    onFacebookSessionSuccess();
                }
            }
        });
    }

    @Click
    void setTwClicked() {
        ViewHelper.showLoading(this);

        // The previous Twitter session is cleared before a new one is opened. The callback copies
        // id, name and token into user, then has the server verify them.
        final TwitterHelper helper = new TwitterHelper(this);
        helper.clearSession();
        helper.openSession(new Runnable() {
            @Override
            public void run() {
                user.twitterId = (String) helper.get("id");
                user.twitterName = (String) helper.get("name");
                user.twitterToken = (String) helper.get("token");
                // checkSession is asynchronous, so reload redraws with the new Twitter name right
                // away, and checkSession redraws again when its response arrives.
                checkSession("twitter");
                reload();
            }
        });
    }

    /**
     * Logout discards everything except the area code, which is carried into the new user so the
     * area label stays the same.
     */
    @Click
    void setStopClicked() {
        String oldArea = user.areaCode;
        NissanApplication.getInstance().resetUser();
        new FacebookHelper().cleanSession();
        user = new APIUser();
        user.areaCode = oldArea;
        reload();
    }

    void onFacebookSessionSuccess() {
        ViewHelper.showLoading(this);
        FacebookHelper.reqeustMe(new FacebookHelper.Callback() {
            @Override
            public void onResult(FacebookHelper helper, Boolean success) {
                if (!success) {
                    ViewHelper.hideLoading();
                } else {
                    user.facebookId = (String) helper.get("id");
                    user.facebookName = (String) helper.get("name");
                    user.facebookToken = (String) helper.get("token");
                    checkSession("facebook");
                    reload();
                }
            }
        });
    }

    /**
     * Asks the server, through the check variant of the register endpoint, whether the linked
     * accounts are accepted. The type says which account was just added, so a failure undoes only
     * that one; any value other than facebook is treated as Twitter.
     */
    void checkSession(final String type) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        if (user.facebookId != null) {
            params.put("facebook_id", user.facebookId);
            params.put("facebook_name", user.facebookName);
        }
        if (user.twitterId != null) {
            params.put("twitter_id", user.twitterId);
            params.put("twitter_name", user.twitterName);
        }
        APIRequest request = APIHelper.getInstance().getRequest("/api/register?check=1", "POST", "new-user", params);
        request.setListener(new APIRequest.APIRequestListener() {
            @Override
            public void onNetworkError(APIRequest req) {
                super.onNetworkError(req);
                NissanApplication.getInstance().showNetworkError(InitActivity.this, null);
            }

            @Override
            public void onFailedRequest(APIRequest req) {
                super.onFailedRequest(req);

                ViewHelper.hideLoading();
                NissanApplication.getInstance().showErrorMessage(InitActivity.this, InitActivity.this.getString(R.string.error_account));
                // Only the id and token are cleared, not the name. onResume still hides the label
                // because the id is now null.
                if (type.equals("facebook")) {
                    user.facebookId = null;
                    user.facebookToken = null;
                    new FacebookHelper().cleanSession();
                } else {
                    user.twitterId = null;
                    user.twitterToken = null;
                    new TwitterHelper(InitActivity.this).clearSession();
                }
                // onResume touches views, so it is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onResume();
                    }
                });
            }

            @Override
            public void onCompleteRequest(APIRequest req) {
                super.onCompleteRequest(req);
                // A returned user key is adopted, which lets headerRightButtonClicked skip
                // registration. Account fields are filled only where still null, so a Twitter
                // login can bring in a Facebook id and name already linked on the server; these
                // show gray because no token is held.
                String userkey = req.getString("userkey");
                if (userkey != null) {
                    user.userKey = userkey;
                }
                if (user.facebookId == null) {
                    user.facebookId = req.getString("facebook_id");
                }
                if (user.facebookName == null) {
                    user.facebookName = req.getString("facebook_name");
                }
                if (user.twitterId == null) {
                    user.twitterId = req.getString("twitter_id");
                }
                if (user.twitterName == null) {
                    user.twitterName = req.getString("twitter_name");
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewHelper.hideLoading();
                        onResume();
                    }
                });
            }
        });
        request.execute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Back does not leave setup. It asks whether to quit the app, and the key is not passed to
        // super.onKeyDown; all other keys are.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showShutdownAlert();
            result = false;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Only OK ends the app, through finishApplication. Cancel and dismissing the dialog both do
     * nothing.
     */
    void showShutdownAlert() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.dialog_shutdown))
                .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        NissanApplication.getInstance().finishApplication(InitActivity.this);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                    }
                }).show();
    }
}
