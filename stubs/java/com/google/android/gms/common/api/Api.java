// Stand-in for Google Play services' Api token (not served here): names an API a GoogleApiClient asks for.
package com.google.android.gms.common.api;

public final class Api {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
