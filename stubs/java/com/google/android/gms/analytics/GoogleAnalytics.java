// Stand-in for Google Play services analytics (com.google.android.gms:play-services-analytics), not served here.
// One instance per app that hands out trackers; no hit is ever dispatched from this machine.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) sInstance = new GoogleAnalytics();
        return sInstance;
    }

    /** Seconds between dispatches of queued hits; nothing is queued or dispatched here. */
    public void setLocalDispatchPeriod(int seconds) {
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public void reportActivityStart(Activity activity) {
        // No hit is sent from this stand-in.
    }

    public void reportActivityStop(Activity activity) {
        // No hit is sent from this stand-in.
    }
}
