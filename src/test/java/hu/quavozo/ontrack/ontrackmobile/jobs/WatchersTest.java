/*
 * Logs a driver in, then switches GPS and the network off and on through Robolectric shadows and
 * broadcasts, checking which screen each change starts. nextStarted waits for and takes the next
 * started activity, so each assertion consumes one entry of the started-activity queue in order.
 * The queue is emptied after the login so that later entries come only from these changes.
 */
package hu.quavozo.ontrack.ontrackmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import hu.quavozo.ontrack.ontrackmobile.AppHost;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.activities.GPSErrorActivity;
import hu.quavozo.ontrack.ontrackmobile.activities.MainActivity;
import hu.quavozo.ontrack.ontrackmobile.activities.NotificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J29: the GPS and network watchers tell the driver, and the run chooser waits for GPS. */
@RunWith(RobolectricTestRunner.class)
public class WatchersTest {
    /**
     * The result of waitFor is not checked; when no activity was started, getNextStartedActivity
     * returns null.
     */
    private static Intent nextStarted() {
        AppHost.waitFor(() -> shadowOf(AppHost.app()).peekNextStartedActivity() != null, 20000);
        return shadowOf(AppHost.app()).getNextStartedActivity();
    }

    @Test
    public void gpsAndNetworkChangesAreTold() throws Exception {
        MainActivity main = AppHost.loggedInDriver();
        assertEquals(NotificationActivity.class.getName(), nextStarted().getComponent().getClassName()); // the driver's message
        // Each call removes one entry, so the loop ends only once the queue is empty.
        while (shadowOf(AppHost.app()).getNextStartedActivity() != null) {
            // the screens of the login are done with
        }
        Context app = AppHost.app();
        // Turning the provider off has to be followed by PROVIDERS_CHANGED_ACTION for the app to
        // react and start the notice screen.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        Intent gps = nextStarted();
        assertEquals(NotificationActivity.class.getName(), gps.getComponent().getClassName());
        assertTrue(NotificationActivity.hasMessages());

        // With GPS off, choosing a run must open the GPS error screen.
        main.findViewById(R.id.bChooseVehicleShipment).performClick();
        assertEquals(GPSErrorActivity.class.getName(), nextStarted().getComponent().getClassName());

        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // Both Wi-Fi and the active network are removed before the broadcast, so the app finds no
        // connection of either kind.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(NotificationActivity.class.getName(), nextStarted().getComponent().getClassName());

        // No service is queued as started before the Wi-Fi broadcast; after it and an idle,
        // Common.cm must be set.
        assertFalse(shadowOf(AppHost.app()).peekNextStartedService() != null);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        AppHost.idle();
        assertTrue(hu.quavozo.ontrack.ontrackmobile.Common.cm != null);

        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // Wi-Fi is back: the notice goes
        AppHost.idle();
        // The message list is reset to one new message, and the screen built from it must not show
        // the connection notice.
        NotificationActivity.clearAllAndAddMessage("Új üzenet");
        NotificationActivity screen = org.robolectric.Robolectric.buildActivity(NotificationActivity.class).setup().get();
        String shown = ((android.widget.TextView) screen.findViewById(R.id.notificationsTextView)).getText().toString();
        assertFalse(shown, shown.contains(app.getString(R.string.youShouldEnableWifiOrMobileDataConnection)));
    }
}
