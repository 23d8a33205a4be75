// Stand-in for the Facebook SDK's GraphResponse: the answer to a Graph API request, or its error.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject mJSONObject;
    private final String mError;

    GraphResponse(JSONObject object, String error) {
        mJSONObject = object;
        mError = error;
    }

    public JSONObject getJSONObject() {
        return mJSONObject;
    }

    @Override
    public String toString() {
        return "{GraphResponse: " + mJSONObject + ", error: " + mError + "}";
    }
}
