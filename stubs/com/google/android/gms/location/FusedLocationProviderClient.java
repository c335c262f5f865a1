// Stand-in for Play services' FusedLocationProviderClient (the Play services app is on no host
// here): fixes come from android.location.LocationManager's providers. The last location is the
// newest last-known fix of any provider (null if none); updates deliver every fix of any provider
// until removed.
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
    // By callback, so that any client removes what another one registered, as with Play services.
    private static final Map<LocationCallback, LocationListener> listeners =
            Collections.synchronizedMap(new HashMap<>());

    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        try {
            Location newest = null;
            for (String provider : manager.getAllProviders()) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return Task.forResult(newest);
        } catch (SecurityException e) {
            return Task.forException(e);
        }
    }

    /**
     * The request's interval and priority are ignored, so every fix of every non-passive provider
     * is delivered; Play services also returns a Task here.
     */
    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = location ->
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        listeners.put(callback, listener);
        for (String provider : manager.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                manager.requestLocationUpdates(provider, 0L, 0f, listener,
                        looper != null ? looper : Looper.getMainLooper());
            }
        }
    }

    /**
     * Returns nothing here; Play services returns a Task.
     */
    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            manager.removeUpdates(listener);
        }
    }
}
