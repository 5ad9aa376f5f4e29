/*
 * Stand-in for Google Play services' LocationResult, which no registry here serves.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public class LocationResult {

    private final List<Location> _locations;

    LocationResult(List<Location> locations) {
        _locations = locations;
    }

    public List<Location> getLocations() {
        return _locations;
    }
}
