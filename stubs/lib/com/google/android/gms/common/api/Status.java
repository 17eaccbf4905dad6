// Stand-in for Play services' Status; startResolutionForResult starts nothing here.
package com.google.android.gms.common.api;

import android.app.Activity;

public class Status {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void startResolutionForResult(Activity activity, int requestCode) {
    }
}
