// Stand-in for Google Play services' Google+ API (not served here): the API and scope tokens a client
// asks for, and the account lookup, which needs a connected client; the stand-in client never connects.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Plus {
    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");

    private Plus() {
    }

    public static final class AccountApi {
        private AccountApi() {
        }

        public static String getAccountName(GoogleApiClient client) {
            // The real call needs a connected client; the stand-in client never connects.
            throw new IllegalStateException("GoogleApiClient is not connected (no Google account service here)");
        }
    }
}
