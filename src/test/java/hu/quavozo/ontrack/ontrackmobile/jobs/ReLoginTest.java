/*
 * Makes the server drop sessions and triggers a request through a dispatcher event. It checks that
 * the app falls to logged-out and then logs in again by itself after its re-login delay. The delay
 * is read right after the logout, so the main looper can be advanced by just that amount plus a
 * margin. Finally the test waits for the delay to return to its first step.
 */
package hu.quavozo.ontrack.ontrackmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import hu.quavozo.ontrack.ontrackmobile.AppHost;
import hu.quavozo.ontrack.ontrackmobile.services.CommunicationService;
import hu.quavozo.ontrack.ontrackmobile.services.managers.CommunicationServiceManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J6: the app logs in again by itself after the session is lost, with its back-off. */
@RunWith(RobolectricTestRunner.class)
public class ReLoginTest {
    @Test
    public void lostSessionLogsInAgain() throws Exception {
        AppHost.loggedInDriver();
        // With sessions dropped, the app's next exchange with the server, caused by the event
        // below, loses its login.
        AppHost.faults("{\"dropSessions\":true}");
        AppHost.dispatcherEvent("{\"type\":\"shipment:setEkaer\",\"payload\":{\"shipmentId\":\"f00000000000000000000001\",\"ekaer\":\"E1\",\"eventTimestamp\":2}}");
        assertTrue(AppHost.waitFor(() -> CommunicationServiceManager.getInstance().getConnectionStatus() == CommunicationService.CONNECTION_STATUS_LOGGED_OUT, 20000));
        // Read now, while it still holds the back-off in force, before a successful refresh resets
        // it.
        int delay = CommunicationService.getReLoginDelay();

        // The extra 100 ms makes sure the delayed re-login is due when the looper is idled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay + 100)); // the back-off passes
        assertTrue(AppHost.waitFor(() -> CommunicationServiceManager.getInstance().getConnectionStatus()
                == CommunicationService.CONNECTION_STATUS_SOCKET_IO_CONNECTED, 20000));
        // The first refresh after the new login resets the back-off.
        assertTrue(AppHost.waitFor(() -> CommunicationService.getReLoginDelay() == CommunicationService.RE_LOGIN_DELAY_1, 20000));
    }
}
