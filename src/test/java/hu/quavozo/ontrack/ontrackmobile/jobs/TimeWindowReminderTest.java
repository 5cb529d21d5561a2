/*
 * Checks that choosing a run leads to a reminder of a delivery whose time window is about to
 * close. The server's data file gives the second shipment task a window from 0:00 to 0:00 before
 * the run is opened. Started activities are then read until the notification screen comes up, and
 * its text must name that customer followed by the window time.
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
import hu.quavozo.ontrack.ontrackmobile.activities.SimpleNotificationActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J28: deliveries whose time window ends within the hour are recalled once a run is chosen. */
@RunWith(RobolectricTestRunner.class)
public class TimeWindowReminderTest {
    @Test
    public void closingTimeWindowIsRecalled() throws Exception {
        AppHost.startServer(AppHost.dataFile("closing-window", d -> {
            try {
                JSONArray tasks = d.getJSONArray("shipmentTasks");
                // The task at index 1 is the one whose customer the reminder text must name below.
                JSONObject midnight = new JSONObject("{\"begin\":{\"hour\":0,\"minute\":0},\"end\":{\"hour\":0,\"minute\":0}}");
                tasks.getJSONObject(1).put("customerTimeWindow", midnight); // Zöld Bt.
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
        AppHost.openRun(AppHost.loggedInDriver());
        // Other screens may start first: each one that is not the notification screen is taken off
        // the queue so the next poll sees the one after it, while the notification screen itself
        // is only peeked and left for the build below.
        assertTrue(AppHost.waitFor(() -> {
            Intent next = shadowOf(AppHost.app()).peekNextStartedActivity();
            if (next != null && !SimpleNotificationActivity.class.getName().equals(next.getComponent().getClassName())) {
                shadowOf(AppHost.app()).getNextStartedActivity();
            }
            return next != null && SimpleNotificationActivity.class.getName().equals(next.getComponent().getClassName());
        }, 20000));
        SimpleNotificationActivity screen = Robolectric.buildActivity(SimpleNotificationActivity.class,
                shadowOf(AppHost.app()).getNextStartedActivity()).setup().get();
        String text = ((TextView) screen.findViewById(R.id.notificationsTextView)).getText().toString();
        // Name and address are followed directly by 0:00 with no separator; on failure the
        // assertion message is the whole shown text.
        assertTrue(text, text.contains("Zöld Bt. (1117 Budapest, Irinyi József utca 4.)0:00"));
    }
}
