// Stand-in for Play services' Status; f() is getStatusCode and a(Activity, int) is
// startResolutionForResult, which starts nothing here.
package com.google.android.gms.common.api;

import android.app.Activity;

public class Status {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int f() {
        return statusCode;
    }

    public void a(Activity activity, int requestCode) {
    }
}
