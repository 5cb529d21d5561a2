// Stand-in for Google Play services, which needs Google's servers and app on the device (see README).
package com.google.android.gms.common;

import android.content.Context;

/** Reports the services as available, so the project's code runs on. */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public void showErrorNotification(Context context, int errorCode) {
    }
}
