/*
 * Checks that once the driver has opened a run, a simulated GPS fix reaches the server as the
 * first vehicle's position. The location service must already be running before the fix is
 * injected. After that the test polls the server's state for up to 20 seconds.
 */
package hu.quavozo.ontrack.ontrackmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import hu.quavozo.ontrack.ontrackmobile.AppHost;
import hu.quavozo.ontrack.ontrackmobile.Common;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J25: once a run is chosen, the device's fixes reach the server as the vehicle's position. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    @Test
    public void fixesReachTheServer() throws Exception {
        AppHost.openRun(AppHost.loggedInDriver());
        // The fix below is only useful if the service is already listening, so its running state
        // is checked before the fix is simulated.
        assertTrue(Common.isIsLocationServiceRunning());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.4979);
        fix.setLongitude(19.0402);
        fix.setTime(System.currentTimeMillis());
        // Robolectric's shadow hands the fix to the location manager's listeners, as a real
        // provider would.
        shadowOf((LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        assertTrue(AppHost.waitFor(() -> {
            try {
                JSONObject vehicle = AppHost.serverState().getJSONObject("state").getJSONArray("vehicles").getJSONObject(0);
                return vehicle.has("position") && vehicle.getJSONObject("position").getDouble("lat") == 47.4979;
            } catch (Exception e) {
                // A missing key or a failed fetch counts as not yet, so the poll keeps trying
                // until the 20-second limit.
                return false;
            }
        }, 20000));
    }
}
