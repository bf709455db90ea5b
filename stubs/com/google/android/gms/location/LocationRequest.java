// Stand-in for Play services' LocationRequest (not served here): the priority and interval that
// the location stand-ins read.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    int priority;
    long interval;

    public LocationRequest() {
    }

    public static LocationRequest create() {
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

    /** The platform's GPS provider delivers at the request's interval; it has no fastest one. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }
}
