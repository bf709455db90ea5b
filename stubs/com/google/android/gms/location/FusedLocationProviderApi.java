// Stand-in for Play services' FusedLocationProviderApi (not served here): updates come from the
// platform LocationManager's GPS provider at the request's interval, on the main thread, until
// the listener is removed.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> platformListeners = new HashMap<>();

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        LocationManager locationManager = (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
        android.location.LocationListener platformListener = listener::onLocationChanged;
        platformListeners.put(listener, platformListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0, platformListener, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platformListener = platformListeners.remove(listener);
        if (platformListener != null) {
            ((LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(platformListener);
        }
    }
}
