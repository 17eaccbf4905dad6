// Stand-in for Play services' GoogleApiClient and its Builder. Play services count as available
// here, so a connection never fails.
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private GoogleApiClient() {
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        // Never called back: connecting cannot fail here.
    }

    /**
     * Does nothing here; Play services' connect starts an asynchronous connection.
     */
    public void connect() {
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
