// Stand-in for Play services' GoogleApiClient, under the obfuscated member names the code calls:
// Builder.a(Api) is addApi, Builder.b() build, a(listener) registerConnectionFailedListener and
// e() connect. Play services count as available here, so a connection never fails.
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private GoogleApiClient() {
    }

    public void a(OnConnectionFailedListener listener) {
        // Never called back: connecting cannot fail here.
    }

    public void e() {
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder a(Api api) {
            return this;
        }

        public GoogleApiClient b() {
            return new GoogleApiClient();
        }
    }
}
