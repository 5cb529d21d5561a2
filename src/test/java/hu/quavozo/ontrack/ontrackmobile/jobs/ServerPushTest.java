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
    private static String notificationText() {
        Intent intent = shadowOf(AppHost.app()).getNextStartedActivity();
        while (intent != null && !NotificationActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(AppHost.app()).getNextStartedActivity();
        }
        assertTrue(intent != null);
        NotificationActivity screen = org.robolectric.Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
        return ((TextView) screen.findViewById(R.id.notificationsTextView)).getText().toString();
    }

    @Test
    public void pushesAreShownAndApplied() throws Exception {
        AppHost.startServer(AppHost.dataFile("ekaer-sent", d -> {
            try {
                d.getJSONArray("vehicleShipments").getJSONObject(0).put("isEkaerSent", true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
        hu.quavozo.ontrack.ontrackmobile.activities.MainActivity main = AppHost.loggedInDriver();
        assertTrue(notificationText().contains("Új feladat érkezett a járatába."));

        AppHost.openRun(main); // its refresh brings the dispatcher's changes
        assertTrue(AppHost.waitFor(() -> shadowOf(AppHost.app()).peekNextStartedActivity() != null, 20000));
        assertTrue(notificationText().contains("Diszpécser Dóra: A Zöld Bt. 10-ig vár."));

        AppHost.dispatcherEvent("{\"type\":\"shipment:delete\",\"payload\":{\"shipmentId\":\"f00000000000000000000003\",\"eventTimestamp\":4}}");
        assertTrue(AppHost.waitFor(() -> Data.getChosenVehicleShipment().getShipments().stream()
                .noneMatch(s -> s.getId().equals("f00000000000000000000003")), 20000));
    }
}
