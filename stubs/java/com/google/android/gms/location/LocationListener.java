// Stand-in for Google Play services, which needs Google's servers and app on the device (see README).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
