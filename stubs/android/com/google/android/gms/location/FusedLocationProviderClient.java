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
import java.util.HashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {

    private final LocationManager _locationManager;
    private final Map<LocationCallback, LocationListener> _listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        _locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Each fix from the request's provider reaches the callback as a result of one location; a
     * null looper means the calling thread's. A new request for the same callback replaces its
     * earlier one.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        };
        _listeners.put(callback, listener);
        // Uses only the request's provider, with a minimum distance of 0. The real client fuses
        // providers in Play services.
        _locationManager.requestLocationUpdates(request.getProvider(), request.getInterval(), 0, listener, looper);
        return new Task<>(null, null);
    }

    /** Ends the updates that the callback was requested for. */
    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = _listeners.remove(callback);
        if (listener != null)
            _locationManager.removeUpdates(listener);
        return new Task<>(null, null);
    }

    /**
     * The GPS provider's last known fix, else the network provider's, else null.
     */
    public Task<Location> getLastLocation() {
        try {
            Location location = _locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // Falls back to the network provider only, where the real client gives its own fused
            // fix.
            if (location == null)
                location = _locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            return new Task<>(location, null);
        } catch (SecurityException e) {
            return new Task<>(null, e);
        }
    }
}
