/*
 * Checks the outgoing event queue against the server. With one acknowledgement held back, a status
 * change is delivered and stays queued. It is then delivered a second time and leaves the queue,
 * while the server applies it only once. A second test queues an event without a type before login
 * and expects the queue to empty once it is acknowledged.
 */
package hu.quavozo.ontrack.ontrackmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import hu.quavozo.ontrack.ontrackmobile.AppHost;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.activities.MainActivity;
import hu.quavozo.ontrack.ontrackmobile.activities.ShowShipmentActivity;
import hu.quavozo.ontrack.ontrackmobile.utils.SPUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J23: a client event waits in the queue until the server acknowledges it, and is sent again after 60 s. */
@RunWith(RobolectricTestRunner.class)
public class EventQueueTest {
    /**
     * Counts the entries in the server's deliveries array that start with the type followed by an
     * at sign. The at sign keeps a longer type name that shares the prefix from being counted.
     */
    private static int deliveries(String type) throws Exception {
        JSONArray all = AppHost.serverState().getJSONArray("deliveries");
        int n = 0;
        for (int i = 0; i < all.length(); i++) {
            if (all.getString(i).startsWith(type + "@")) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void unacknowledgedEventIsResent() throws Exception {
        ShowShipmentActivity show = StatusChangeTest.openFirstShipment().get();
        AppHost.faults("{\"holdAcks\":1}");
        show.findViewById(R.id.nextStatus).performClick();
        // The lambda cannot throw checked exceptions, so a failed state read counts as not yet.
        assertTrue(AppHost.waitFor(() -> {
            try {
                return deliveries("status:changeStatus") == 1;
            } catch (Exception e) {
                return false;
            }
        }, 20000));
        assertTrue(SPUtils.hasMessages()); // no ack yet: it stays queued

        // The 90 s limit covers the resend interval plus the round trip.
        assertTrue(AppHost.waitFor(() -> {
            try {
                return deliveries("status:changeStatus") == 2 && !SPUtils.hasMessages();
            } catch (Exception e) {
                return false;
            }
        }, 90000));
        // One applied change: the task has two statuses after two deliveries, so the resend added
        // nothing.
        assertEquals(2, StatusChangeTest.task("f10000000000000000000001").getJSONArray("statuses").length()); // applied once
    }

    @Test
    public void eventWithoutTypeLeavesTheQueueOnItsAck() throws Exception {
        MainActivity main = AppHost.launch().get();
        // The message's payload has only a timestamp and no type. It is queued before login so
        // that it is sent once the connection is up.
        SPUtils.saveMessage(new JSONObject("{\"payload\":{\"eventTimestamp\":1}}"));
        AppHost.loginWithEmail(main, "kovacs.janos@example.hu", "titok123");
        assertTrue(AppHost.waitFor(() -> !SPUtils.hasMessages(), 20000));
    }
}
