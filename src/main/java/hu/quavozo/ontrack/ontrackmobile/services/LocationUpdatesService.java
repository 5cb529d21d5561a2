/*
 * Tracking runs in three steps. requestLocationUpdates builds a GoogleApiClient and connects.
 * onConnected subscribes for high-accuracy fixes and only then marks tracking as running.
 * removeLocationUpdates unsubscribes, disconnects, clears the flag and stops the service. The
 * running flag in Common therefore means a subscription succeeded, not merely that updates were
 * asked for.
 */
package hu.quavozo.ontrack.ontrackmobile.services;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import hu.quavozo.ontrack.ontrackmobile.Common;

/**
 * Bound by the screens; once asked for updates it keeps itself started, so tracking goes on after
 * they unbind. Each fix goes to Common.location and out as ACTION_LOCATION_REFRESHED, which
 * CommunicationService sends to the server.
 */
public class LocationUpdatesService extends Service implements LocationListener, GoogleApiClient.ConnectionCallbacks {
    private static final String TAG = "MINIMO_LOC_UPD";

    /**
     * Hands bound clients this same instance, which works only for callers in the same process.
     */
    private final IBinder binder = new LocalBinder();
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;

    public class LocalBinder extends Binder {
        public LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void requestLocationUpdates() {
        Log.d(TAG, "Requesting location updates");
        startService(new Intent(getApplicationContext(), LocationUpdatesService.class));
        locationRequest = LocationRequest.create();
        // The interval is LocationService's constant, so changing it there changes this service's
        // rate too.
        locationRequest.setInterval(LocationService.LOCATION_UPDATE_INTERVAL);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        googleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .build();
        // connect returns at once. The subscription happens later in onConnected, so the caller
        // here never learns whether it succeeded.
        googleApiClient.connect();
    }

    public void removeLocationUpdates() {
        Log.d(TAG, "Removing location updates");
        // Skips the client steps when no request was made or a previous removal already cleared
        // the client.
        if (googleApiClient != null) {
            // Only a connected client can be unsubscribed. If the connection never completed,
            // disconnect alone ends the attempt.
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            }
            googleApiClient.disconnect();
            googleApiClient = null;
        }
        // Cleared on every removal, even one without a prior request.
        Common.setIsLocationServiceRunning(false);
        stopSelf();
    }

    @Override
    public void onConnected(Bundle bundle) {
        try {
            // Fixes come back to this service's onLocationChanged. The call throws
            // SecurityException when location permission is missing.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            Common.setIsLocationServiceRunning(true);
        } catch (SecurityException e) {
            // Without permission the client stays connected, no fixes arrive, and the running flag
            // keeps its previous value.
            Log.e(TAG, "Location permission is missing", e);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // A single shared static field, so readers see only the latest fix, overwritten on each
        // update.
        Common.location = location;
        // setPackage keeps the broadcast inside this app. The Intent carries no location, so
        // receivers have to read Common.location.
        sendBroadcast(new Intent(LocationService.ACTION_LOCATION_REFRESHED).setPackage(getPackageName()));
    }
}
