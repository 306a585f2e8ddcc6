/*
 * Stand-in for Google's com.google.android.gms.analytics.Tracker (play-services-analytics), which
 * the package registry here does not serve. It keeps the screen name and writes each hit, with
 * that screen, to the app's log instead of sending it to an analytics service.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    private static final String TAG = "GoogleAnalytics";

    private final int configResId;
    private String screenName;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<>(params);
        if (screenName != null)
            hit.put("&cd", screenName);
        Log.i(TAG, "tracker " + configResId + " hit " + hit);
    }
}
