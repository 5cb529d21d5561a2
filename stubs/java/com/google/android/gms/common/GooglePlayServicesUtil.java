// Stand-in for Google Play services, which needs Google's servers and app on the device (see README).
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    public static void showErrorNotification(int errorCode, Context context) {
        GoogleApiAvailability.getInstance().showErrorNotification(context, errorCode);
    }
}
