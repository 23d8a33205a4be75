// Stand-in for Google Play services analytics' Tracker (not served here). No hit is ever sent from this
// machine, so its reporting settings have nothing to act on.
package com.google.android.gms.analytics;

public class Tracker {
    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }
}
