// Stand-in for the Flurry analytics SDK (com.flurry.android:analytics); the served SDK lacks these calls.
// Nothing is recorded or sent: when logging is enabled, sessions are only written to the Android log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static boolean sLogEnabled;

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    public static void init(Context context, String apiKey) {
        if (sLogEnabled) Log.d(TAG, "init (stand-in, nothing is sent)");
    }

    public static void onStartSession(Context context, String apiKey) {
        if (sLogEnabled) Log.d(TAG, "session started: " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        if (sLogEnabled) Log.d(TAG, "session ended: " + context.getClass().getSimpleName());
    }
}
