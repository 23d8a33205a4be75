package com.pririvel.healthtree.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered for connectivity changes; tells the user when no connected network is left.
 */
public class BroadcastConnectivity extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every connectivity change arrives here, but only losing the connection is shown;
        // regaining it is silent.
        if (!Utils.isNetworkAvailable(context)) {
            Utils.showToast(context, "Internet is not Connected.");
        }
    }
}
