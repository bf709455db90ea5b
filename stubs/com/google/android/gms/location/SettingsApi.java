// Stand-in for Play services' SettingsApi (not served here): the settings are met (status 0) when
// the platform's GPS provider is on, or, for requests below high accuracy, its network provider;
// otherwise the answer is 6, resolution required.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        LocationManager locationManager = (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
        boolean met = true;
        for (LocationRequest locationRequest : request.locationRequests) {
            met &= locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || (locationRequest.priority != LocationRequest.PRIORITY_HIGH_ACCURACY && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        }
        return new PendingResult<>(new LocationSettingsResult(new Status(met ? 0 : 6)));
    }
}
