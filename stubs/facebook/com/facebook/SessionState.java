// Stand-in for the Facebook Android SDK, a sign-in service that can't be had here: only the
// members the app calls. See Session for how sign-in answers.
package com.facebook;

public enum SessionState {
    /**
     * This enum lacks the SDK's OPENING, CREATED_TOKEN_LOADED and OPENED_TOKEN_UPDATED states.
     */
    CREATED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
