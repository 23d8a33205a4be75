// Stand-in for the Facebook SDK's LoginManager. There is no Facebook app or service on this machine,
// so a login attempt reports onError to the callback registered for it; no session is ever opened.
package com.facebook.login;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    private static LoginManager sInstance;
    private FacebookCallback<LoginResult> mCallback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) sInstance = new LoginManager();
        return sInstance;
    }

    /**
     * The callback manager is ignored here, while the SDK routes activity results through it.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        if (mCallback != null) {
            mCallback.onError(new FacebookException("Facebook login is not available here"));
        }
    }

    public void logOut() {
        // No Facebook session is ever opened here, so there is none to close.
    }
}
