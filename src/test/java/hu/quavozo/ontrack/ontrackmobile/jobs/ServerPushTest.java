/*
 * Starts a server whose first run is marked as having its EKAER sent, then logs in a driver. It
 * checks three kinds of server push: a mobile message on login, the dispatcher's changes brought
 * by opening the run, and a deleted shipment removed from the chosen run. notificationText drains
 * started activities until a message screen appears, then builds that screen and returns its text.
 */
package hu.quavozo.ontrack.ontrackmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import hu.quavozo.ontrack.ontrackmobile.AppHost;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.activities.NotificationActivity;
import hu.quavozo.ontrack.ontrackmobile.data.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J26: the server's pushes: a mobile message, the dispatcher's changes and a deleted shipment. */
@RunWith(RobolectricTestRunner.class)
public class ServerPushTest {
    /** The text of the next message screen that the app starts, once it has started it. */
    private static String notificationText() {
        // A one-element array lets the lambda keep the found intent across polls, since a captured
        // local must be effectively final.
        Intent[] found = new Intent[1];
        assertTrue(AppHost.waitFor(() -> {
            Intent intent;
            // Each poll drains the queue and drops unrelated intents. Once a match is found the
            // loop stops, so later intents stay queued for the next call.
            while (found[0] == null && (intent = shadowOf(AppHost.app()).getNextStartedActivity()) != null) {
                if (NotificationActivity.class.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        }, 20000));
        NotificationActivity screen = org.robolectric.Robolectric.buildActivity(NotificationActivity.class, found[0]).setup().get();
        return ((TextView) screen.findViewById(R.id.notificationsTextView)).getText().toString();
    }

    @Test
    public void pushesAreShownAndApplied() throws Exception {
        AppHost.startServer(AppHost.dataFile("ekaer-sent", d -> {
            try {
                // The flag is set on the first run before the server starts. A JSON error is
                // rethrown unchecked to fit the lambda.
                d.getJSONArray("vehicleShipments").getJSONObject(0).put("isEkaerSent", true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
        hu.quavozo.ontrack.ontrackmobile.activities.MainActivity main = AppHost.loggedInDriver();
        assertTrue(notificationText().contains("Új feladat érkezett a járatába."));

        AppHost.openRun(main); // its refresh brings the dispatcher's changes
        assertTrue(notificationText().contains("Diszpécser Dóra: A Zöld Bt. 10-ig vár."));

        AppHost.dispatcherEvent("{\"type\":\"shipment:delete\",\"payload\":{\"shipmentId\":\"f00000000000000000000003\",\"eventTimestamp\":4}}");
        // The deletion is checked on the app's chosen run, polling until no shipment there has the
        // deleted id.
        assertTrue(AppHost.waitFor(() -> Data.getChosenVehicleShipment().getShipments().stream()
                .noneMatch(s -> s.getId().equals("f00000000000000000000003")), 20000));
    }
}
