// Stand-in for Google Play services, which needs Google's servers and app on the device (see README).
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/** The fused provider here hands on the platform LocationManager's GPS fixes. */
public class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            android.location.LocationListener platform = listener::onLocationChanged;
            removeLocationUpdates(client, listener);
            listeners.put(listener, platform);
            // Unlike the fused provider, this stub asks only the platform GPS provider, with no
            // minimum distance, and the request's priority is ignored.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0, platform, Looper.getMainLooper());
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener platform = listeners.remove(listener);
            if (platform != null) {
                ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(platform);
            }
        }
    }
}
