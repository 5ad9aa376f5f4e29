/*
 * Stand-in for Google Play services' LocationRequest, which no registry here serves: the priority
 * picks the framework provider, GPS for high accuracy, the network otherwise.
 */
package com.google.android.gms.location;

import android.location.LocationManager;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int _priority;
    private long _interval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        _priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        _interval = millis;
        return this;
    }

    /**
     * Accepted for the request's form; the framework's LocationManager takes the interval alone.
     */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    long getInterval() {
        return _interval;
    }

    /**
     * An unset priority stays 0, so it selects the network provider.
     */
    String getProvider() {
        return _priority == PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }
}
