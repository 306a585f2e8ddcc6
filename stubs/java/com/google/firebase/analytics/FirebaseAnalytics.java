/*
 * Stand-in for Google's com.google.firebase.analytics.FirebaseAnalytics (the Firebase Analytics
 * SDK), which the package registry here does not serve. It keeps the two calls the app makes and
 * writes each event to the app's log instead of sending it to an analytics service.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", "event " + name + " " + params);
    }
}
