package com.pririvel.healthtree.utils;

import android.app.Activity;
import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pririvel.healthtree.config.Config;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server calls shared by several screens.
 */
public class APIMethods {

    /**
     * Fetches the signed-in user's wallet balance and stores it in the preferences that MyWallet
     * and the cart's points section read ("current_wallet", "minimum_wallet"). Nothing is shown;
     * the calling screen may already be finishing, so only the application context is kept.
     */
    public static void showMyWalletBalance(Activity activity) {
        final Context context = activity.getApplicationContext();
        String URL_MYWALLET_BALANCE = Config.getServerURL() + Config.URL_MYWALLET_BALANCE;

        Map<String, String> params = new HashMap<String, String>();
        // A missing access token reads as "" and the request is still sent.
        params.put("token", Utils.readStrPreference(context, "accesstoken"));

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getString turns a numeric field into its text form. If "current_balance"
                    // parses but "minimum_redeem_amount" is missing, the balance is written and
                    // the old minimum stays.
                    Utils.writePreference(context, "current_wallet", jsonObject.getString("current_balance"));
                    Utils.writePreference(context, "minimum_wallet", jsonObject.getString("minimum_redeem_amount"));
                } catch (JSONException e) {
                    // A reply that is not the expected JSON leaves the stored values as they were.
                    Log.e("Wallet balance", "unexpected answer: " + e.getMessage());
                }
            }
        };
        Response.ErrorListener responseError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the stored balance stays as it was and the user is not told.
                Log.e("Wallet balance", "request failed: " + error);
            }
        };
        Utils.executePOSTString(context, URL_MYWALLET_BALANCE, params, responseListener, responseError);
    }
}
