// Stand-in for the Facebook SDK's AccessToken: a token and its expiry date.
package com.facebook;

import java.util.Date;

public final class AccessToken {
    private final String mToken;
    private final Date mExpires;

    public AccessToken(String token, Date expires) {
        mToken = token;
        mExpires = expires;
    }

    public String getToken() {
        return mToken;
    }

    public Date getExpires() {
        return mExpires;
    }
}
