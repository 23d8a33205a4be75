// Stand-in for Google Play services' OAuth Scope (not served here): the scope URI a GoogleApiClient asks for.
package com.google.android.gms.common.api;

public final class Scope {
    private final String mUri;

    public Scope(String uri) {
        mUri = uri;
    }

    @Override
    public String toString() {
        return mUri;
    }
}
