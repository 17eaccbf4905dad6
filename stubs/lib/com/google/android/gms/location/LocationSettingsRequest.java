// Stand-in for Play services' LocationSettingsRequest and its Builder, under the obfuscated names
// the code calls: a(request) is addLocationRequest, a(boolean) setAlwaysShow and a() build.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class LocationSettingsRequest {

    private final List<LocationRequest> requests;
    private final boolean alwaysShow;

    private LocationSettingsRequest(List<LocationRequest> requests, boolean alwaysShow) {
        this.requests = requests;
        this.alwaysShow = alwaysShow;
    }

    public static class Builder {

        private final List<LocationRequest> requests = new ArrayList<>();
        private boolean alwaysShow;

        public Builder a(LocationRequest request) {
            requests.add(request);
            return this;
        }

        public Builder a(boolean alwaysShow) {
            this.alwaysShow = alwaysShow;
            return this;
        }

        public LocationSettingsRequest a() {
            return new LocationSettingsRequest(requests, alwaysShow);
        }
    }
}
