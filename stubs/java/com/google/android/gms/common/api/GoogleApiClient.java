// Stand-in for Google Play services' GoogleApiClient (not served here). This machine has no Google
// account service, so the client never connects: connect() reports, on the main looper as the real
// client does, a connection failure without resolution to the registered failure listeners.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /** Only the failure listeners are kept: the client never connects, so the rest is never used. */
    public static final class Builder {
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mFailedListeners);
        }
    }

    private final List<OnConnectionFailedListener> mFailedListeners;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnecting;

    private final Runnable mReportFailure = new Runnable() {
        @Override
        public void run() {
            mConnecting = false;
            ConnectionResult result = new ConnectionResult(ConnectionResult.SERVICE_MISSING);
            for (OnConnectionFailedListener listener : new ArrayList<>(mFailedListeners)) {
                listener.onConnectionFailed(result);
            }
        }
    };

    private GoogleApiClient(List<OnConnectionFailedListener> failedListeners) {
        mFailedListeners = new ArrayList<>(failedListeners);
    }

    public void connect() {
        if (mConnecting) return;
        mConnecting = true;
        mHandler.post(mReportFailure);
    }

    public void disconnect() {
        mHandler.removeCallbacks(mReportFailure);
        mConnecting = false;
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    /** Always false: there is no Google account service here to connect to. */
    public boolean isConnected() {
        return false;
    }

    public boolean isConnecting() {
        return mConnecting;
    }
}
