// Stand-in for the Facebook SDK's CallbackManager: routes activity results to Facebook callbacks.
// No Facebook activity is ever started here, so no result is ever one of its own.
package com.facebook;

import android.content.Intent;

public final class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private CallbackManager() {
    }

    /** Returns whether the result belonged to Facebook: never, since no Facebook activity runs here. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
