// Stand-in for Play services' LocationRequest, under the obfuscated names the code calls: a() is
// create, a(int) setPriority, a(long) setInterval and b(long) setFastestInterval.
package com.google.android.gms.location;

public class LocationRequest {

    private int priority;
    private long interval;
    private long fastestInterval;

    public static LocationRequest a() {
        return new LocationRequest();
    }

    public LocationRequest a(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest a(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest b(long millis) {
        fastestInterval = millis;
        return this;
    }
}
