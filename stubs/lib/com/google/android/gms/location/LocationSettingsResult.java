// Stand-in for Play services' LocationSettingsResult; e() is getStatus.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

public class LocationSettingsResult {

    private final Status status;

    public LocationSettingsResult(Status status) {
        this.status = status;
    }

    public Status e() {
        return status;
    }
}
