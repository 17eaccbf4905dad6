// Stand-in for Play services' ResultCallback: receives a pending call's result.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {

    void onResult(R result);
}
