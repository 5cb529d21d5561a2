/*
 * Tracks the device location through Google Play services' fused location provider and broadcasts
 * ACTION_LOCATION_REFRESHED on each fix while a vehicle shipment is chosen. Each start command
 * replaces the shared LocationServiceManager in Common, tears down any earlier GoogleApiClient and
 * builds a new one. Once the client connects, a background task waits until Play services reports
 * success and then requests updates every minute at high accuracy. A fix with no chosen shipment,
 * or a shutdown call over the binder, stops the updates and the service, and Common's running flag
 * follows the update state.
 */
package hu.quavozo.ontrack.ontrackmobile.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import hu.quavozo.ontrack.ontrackmobile.Common;
import hu.quavozo.ontrack.ontrackmobile.ILocationServiceRemote;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.services.managers.LocationServiceManager;
import hu.quavozo.ontrack.ontrackmobile.utils.IWaitingForThread;
import hu.quavozo.ontrack.ontrackmobile.utils.Utils;

@Deprecated
public class LocationService extends Service
        implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public static final String ACTION_LOCATION_REFRESHED = "ACTION_LOCATION_REFRESHED";
    /**
     * One minute, in milliseconds: 60 × 1000 = 60 000.
     */
    public static final long LOCATION_UPDATE_INTERVAL = 60 * 1000;//ms
    private static final String TAG = "MINIMO_LOC_SRV";
    private LocationManager locationManager;
    private LocationRequest mLocationRequest;
    private GoogleApiClient googleApiClient;

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get only a shutdown operation, which runs the same teardown as a fix
        // arriving with no chosen shipment.
        return new ILocationServiceRemote.Stub() {
            @Override
            public void shutdown() {
                stopMe();
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "LocationService is running. [" + startId + "]");
        // The old manager is unbound before a new one replaces it in Common.
        if (Common.locationServiceManager != null) {
            Common.locationServiceManager.unBind(getApplicationContext());
        }
        Common.locationServiceManager = new LocationServiceManager(getApplicationContext());

        // Any code other than 0 posts Play services' own error notification; the start then
        // continues regardless.
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (result != 0) {
            GooglePlayServicesUtil.showErrorNotification(result, getApplicationContext());
        }

        locationManagerInit();
        // A client from an earlier start stops its updates before the new one replaces it.
        stopUpdates();
        initUpdates();

        // Sticky: after killing the service, the system may recreate it and call onStartCommand
        // again.
        return START_STICKY;
    }

    /**
     * Only builds the request and a new client; updates are requested later, from onConnected via
     * startUpdates.
     */
    private void initUpdates() {
        Log.d(TAG, "Set locationUpdateInterval to " + LOCATION_UPDATE_INTERVAL + "ms");
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(LOCATION_UPDATE_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        googleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        googleApiClient.connect();
    }

    /**
     * Does nothing when Play services is unavailable. On success it also raises the GPS tracking
     * notification for Common.currentActivity.
     */
    private void startUpdates() {
        if (servicesConnected()) {
            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest, this);
                // The running flag is set only after the request call returns; an exception is
                // logged and leaves the flag as it was.
                Common.setIsLocationServiceRunning(true);

                Utils.gpsTrackingNotification(Common.currentActivity);

            } catch (Exception e) {
                Log.e(TAG, "Location updates could not be requested", e);
            }
        }
    }

    private void stopUpdates() {
        // The running flag is cleared whenever a client exists, connected or not; with no client,
        // the flag is left as it was.
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            }
            googleApiClient.disconnect();
            Common.setIsLocationServiceRunning(false);
        }
    }

    /**
     * The broadcast carries no location. With no chosen shipment, the first fix ends tracking
     * instead of broadcasting.
     */
    private void sendNewLocation() {
        if (Data.getChosenVehicleShipment() != null) {
            sendBroadcast(new Intent(ACTION_LOCATION_REFRESHED));
        } else {
            stopMe();
        }
    }

    private void stopMe() {
        stopUpdates();
        stopSelf();
    }

    private void locationManagerInit() {
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "Connected to GooglePlayServices for locationUpdates.");

        // WaitingForConnection polls off the main thread; onPostExecute then calls startUpdates
        // back on the main thread.
        new WaitingForConnection().setListener(result -> startUpdates()).execute();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {

        // Receivers of the broadcast get no location in the intent, so the latest fix is stored in
        // Common first.
        Common.location = location;
        sendNewLocation();

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Success is judged only by the Play services availability code, not by whether the client is
     * connected.
     */
    private boolean servicesConnected() {

        // Check that Google Play services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        return (ConnectionResult.SUCCESS == resultCode);
    }

    @SuppressLint("StaticFieldLeak")
    private class WaitingForConnection extends AsyncTask<Void, Void, Void> {

        private IWaitingForThread listener;

        @Override
        protected Void doInBackground(Void... voids) {

            // Polls every 500 ms with no upper limit until the availability code is success.
            while (!servicesConnected()) {
                Utils.sleep(500);
            }

            return null;
        }

        public WaitingForConnection setListener(IWaitingForThread listener) {
            this.listener = listener;
            return this;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The listener is optional; with none set, completion has no effect.
            if (listener != null) {
                listener.onResult(aVoid);
            }
        }
    }
}
