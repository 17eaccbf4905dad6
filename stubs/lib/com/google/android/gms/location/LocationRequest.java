// Stand-in for Play services' LocationRequest.
package com.google.android.gms.location;

public class LocationRequest {

    private int priority;
    private long interval;
    private long fastestInterval;

    public static LocationRequest create() {
        // Fields start at zero here, while Play services' create defaults to balanced power and an
        // hourly interval.
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }
}
