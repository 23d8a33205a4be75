// Stand-in for the Facebook Android SDK (com.facebook.android:facebook-android-sdk), a sign-in service
// that is not available on this machine. Initialising has nothing to set up here.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
        // No Facebook app or service here: nothing to initialise.
    }
}
