/*
 * Checks the start screen in two separate launches. The first starts the server from a data file
 * with a newer latestMobileVersion and expects the version text, both login buttons and the update
 * offer dialog. The second denies location and notifications and follows the permission requests,
 * location first and then notifications. It also checks that the run chooser is not among the
 * activities started while no one is logged in.
 */
package hu.quavozo.ontrack.ontrackmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import hu.quavozo.ontrack.ontrackmobile.AppHost;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.activities.MainActivity;
import hu.quavozo.ontrack.ontrackmobile.activities.VehicleShipmentChooserActivity;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** J1: the start screen with its login buttons and version, and the offer of a newer version. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the first start after the update offer
public class StartTest {
    /**
     * With NAME_ASCENDING ordering this test runs before
     * whenLocationIsAllowedNotificationsAreAskedNext, since "s" sorts before "w".
     */
    @Test
    public void startScreenOffersUpdateWhenServerHasNewerVersion() throws Exception {
        // The data file is edited before the server starts, setting latestMobileVersion to 0.8.0,
        // above the app's 0.7.433 checked below, so the offer must appear.
        AppHost.startServer(AppHost.dataFile("newer-version", d -> {
            try {
                d.put("latestMobileVersion", "0.8.0");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
        MainActivity main = AppHost.launch().get();

        assertEquals("0.7.433", ((TextView) main.findViewById(R.id.versionText)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bEmailLogin).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bGoogleLogin).getVisibility());
        // The offer comes only after the server answers, so the test waits for a dialog, with a
        // limit of 5000, instead of reading it at once.
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.newVersionAvailable), shadowOf(offer).getMessage().toString());
    }

    @Test
    public void whenLocationIsAllowedNotificationsAreAskedNext() throws Exception {
        AppHost.launch(); // the server, and a device as the other tests have it
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // A new MainActivity is built after the denial so that its setup finds both permissions
        // missing and asks for them.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest location = shadowOf(main).getLastRequestedPermission();
        // The first request must put coarse location first, even though the denial above named
        // fine location.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, location.requestedPermissions[0]);
        shadowOf(AppHost.app()).grantPermissions(location.requestedPermissions);
        // Each 0 is PackageManager.PERMISSION_GRANTED, so the activity gets the location request
        // as fully granted and can move on to its next request.
        main.onRequestPermissionsResult(location.requestCode, location.requestedPermissions, new int[]{0, 0, 0});
        AppHost.idle();

        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Drains every started activity one by one; none of them may be the run chooser.
        for (Intent started = shadowOf(AppHost.app()).getNextStartedActivity(); started != null; started = shadowOf(AppHost.app()).getNextStartedActivity()) {
            assertNotEquals(new android.content.ComponentName(AppHost.app(), VehicleShipmentChooserActivity.class), started.getComponent()); // no run chooser while logged out
        }
    }
}
