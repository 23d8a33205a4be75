// Stand-in for Google Play services auth's GoogleAuthUtil (not served here): this machine has no
// Google account service, so no token can be had and getToken always fails with GoogleAuthException.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        throw new GoogleAuthException("no Google account service here");
    }
}
