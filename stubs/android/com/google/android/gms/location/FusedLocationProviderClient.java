/*
 * Stand-in for Google Play services' FusedLocationProviderClient, which no registry here serves:
 * hands on to the framework's LocationManager for the last known fix and for updated fixes.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {

    private final LocationManager _locationManager;

    FusedLocationProviderClient(Context context) {
        _locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Each fix from the request's provider reaches the callback as a result of one location; a
     * null looper means the calling thread's.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        _locationManager.requestLocationUpdates(request.getProvider(), request.getInterval(), 0, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        }, looper);
        return new Task<>(null, null);
    }

    /**
     * The GPS provider's last known fix, else the network provider's, else null.
     */
    public Task<Location> getLastLocation() {
        try {
            Location location = _locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null)
                location = _locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            return new Task<>(location, null);
        } catch (SecurityException e) {
            return new Task<>(null, e);
        }
    }
}
