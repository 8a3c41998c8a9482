// Stand-in for the Facebook Android SDK, a sign-in service that can't be had here: only the
// members the app calls. Sign-in answers as the account named by the system properties
// facebook.user.id and facebook.user.name, and refuses (CLOSED_LOGIN_FAILED) when they are unset.
// The granted permissions are those asked for. Callbacks arrive on the main looper. No network.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        List<String> permissions = new ArrayList<String>();
        StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = new ArrayList<String>(permissions);
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    private static Session activeSession;

    private SessionState state = SessionState.CREATED;
    private List<String> permissions = new ArrayList<String>();
    private String accessToken;
    String userId;
    String userName;

    /**
     * The context is ignored.
     */
    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * allowLoginUI is ignored, and no login screen or cached token is used. The session opens at
     * once from the system properties, where the SDK may show its login activity.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        setActiveSession(session);
        session.open(new ArrayList<String>(), callback);
        return session;
    }

    public void openForPublish(OpenRequest request) {
        open(request.permissions, request.callback);
    }

    private void open(List<String> asked, final StatusCallback callback) {
        userId = System.getProperty("facebook.user.id");
        userName = System.getProperty("facebook.user.name");
        final Exception error;
        if (userId == null || userName == null) {
            state = SessionState.CLOSED_LOGIN_FAILED;
            permissions = new ArrayList<String>();
            accessToken = null;
            error = new Exception("Facebook login refused");
        } else {
            state = SessionState.OPENED;
            permissions = new ArrayList<String>(asked);
            accessToken = UUID.randomUUID().toString();
            error = null;
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.call(Session.this, state, error);
                }
            });
        }
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
        permissions = new ArrayList<String>();
        accessToken = null;
    }

    /** The stand-in signs in without a login screen, so no result is ever its own. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
