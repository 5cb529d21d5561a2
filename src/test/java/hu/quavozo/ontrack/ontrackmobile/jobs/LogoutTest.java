/*
 * Walks a logged-in driver through logout. The profile picture opens a dialog, and confirming it
 * leads to a screen that lists tasks still lacking an end state. Logging out there returns to the
 * main screen in its logged-out form. The test then checks that the stored e-mail is cleared and
 * polls until the server no longer accepts the app's session cookie. hasSession makes that last
 * check with a raw HTTP request carrying the cookie.
 */
package hu.quavozo.ontrack.ontrackmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import hu.quavozo.ontrack.ontrackmobile.AppHost;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.activities.MainActivity;
import hu.quavozo.ontrack.ontrackmobile.activities.MissingStatusActivity;
import hu.quavozo.ontrack.ontrackmobile.data.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** J7: logout from the profile dialog, through the list of tasks without an end state. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    @Test
    public void logoutConfirmedOverMissingStatuses() throws Exception {
        MainActivity main = AppHost.loggedInDriver();
        View picture = main.findViewById(R.id.profilePicture);
        assertTrue(picture.isShown() && picture.getWidth() > 0); // the only way to the profile dialog
        assertFalse(main.findViewById(R.id.pbText).isShown()); // the status text goes with the progress bar
        picture.performClick();
        AlertDialog profile = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(profile).getMessage().toString().startsWith("Bejelentkezve mint Kovács János"));
        // The positive button of the profile dialog starts the logout. Idling lets the queued work
        // run before the next screen is looked up.
        profile.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        // The confirmation leads to the list of unfinished tasks rather than straight out, and a
        // task of the driver's run must appear on it.
        ActivityController<MissingStatusActivity> missing = AppHost.next(main, MissingStatusActivity.class);
        String tasks = ((android.widget.TextView) missing.get().findViewById(R.id.tasks)).getText().toString();
        assertTrue(tasks, tasks.contains("Budapest, Zöld Bt."));
        AppHost.viewWithText(missing.get().getWindow().getDecorView(), "Kijelentkezés").performClick();
        // After the result goes back, the main screen must show the e-mail login button and hide
        // the run chooser, and the stored e-mail must be gone.
        AppHost.returnResult(main, missing);

        assertEquals(View.VISIBLE, main.findViewById(R.id.bEmailLogin).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.bChooseVehicleShipment).getVisibility());
        assertEquals(null, Data.getEmail());
        assertTrue(AppHost.waitFor(() -> {
            try {
                // A non-empty server state shows the server answers. A false from hasSession then
                // means the session really ended, not that the request failed.
                return AppHost.serverState().length() > 0 && !hasSession();
            } catch (Exception e) {
                return false;
            }
        }, 20000));
    }

    /**
     * Calls the refresh endpoint with the app's current cookie, and any status other than 200
     * counts as no session. Connection errors propagate, and the caller's poll treats them as not
     * yet.
     */
    private static boolean hasSession() throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(AppHost.address + "/standalone-service/refreshMobile/x/y/").openConnection();
        c.setRequestProperty("Cookie", hu.quavozo.ontrack.ontrackmobile.services.managers.CommunicationServiceManager.getInstance().getCookie());
        return c.getResponseCode() == 200;
    }
}
