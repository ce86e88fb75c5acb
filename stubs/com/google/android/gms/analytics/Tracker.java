// Stand-in for Google Play services' analytics Tracker, which no registry here serves: each hit is
// logged with the screen name through android.util.Log instead of being sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i("analytics", "screen view: " + screenName + " " + hit);
    }
}
