// Stand-in for Play services' SettingsApi: checkLocationSettings answers "satisfied" (status 0)
// unless a test chose another code with LocationServices.
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {

    int statusCode;

    SettingsApi() {
    }

    /**
     * Ignores client and request, unlike Play services.
     */
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        return new PendingResult<>(new LocationSettingsResult(new Status(statusCode)));
    }
}
