/*
 * Stand-in for Google's com.google.android.gms.analytics.GoogleAnalytics (play-services-analytics),
 * which the package registry here does not serve. It hands out one Tracker per configuration and
 * writes the activity starts and stops to the app's log.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class GoogleAnalytics {

    private static final String TAG = "GoogleAnalytics";
    private static GoogleAnalytics instance;

    private boolean dryRun;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }

    public void reportActivityStart(Activity activity) {
        Log.i(TAG, "start " + (activity == null ? null : activity.getClass().getSimpleName()) + (dryRun ? " (dry run)" : ""));
    }

    public void reportActivityStop(Activity activity) {
        Log.i(TAG, "stop " + (activity == null ? null : activity.getClass().getSimpleName()) + (dryRun ? " (dry run)" : ""));
    }
}
