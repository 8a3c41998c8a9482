// Stand-in for the Facebook Android SDK, a sign-in service that can't be had here: only the
// members the app calls.
package com.facebook.model;

public interface GraphUser extends GraphObject {

    String getId();

    String getName();
}
