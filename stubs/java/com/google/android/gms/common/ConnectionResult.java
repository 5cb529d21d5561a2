// Stand-in for Google Play services, which needs Google's servers and app on the device (see README).
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
