/*
 * Feeds a push message straight into the messaging service as a start intent. It checks that the
 * message posts exactly one notification and opens the message screen with its text. Started
 * activities are drained until the message screen's intent appears, and that intent is then built
 * and set up so its text view can be read.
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
import hu.quavozo.ontrack.ontrackmobile.activities.NotificationActivity2;
import hu.quavozo.ontrack.ontrackmobile.services.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J27: a push message shows a notification and the message screen. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    @Test
    public void pushMessageIsShown() throws Exception {
        AppHost.loggedInDriver();
        Intent push = new Intent(AppHost.app(), MyFirebaseMessagingService.class).putExtra("message", "Holnap 6-kor indulás.");
        // Building the service and starting it with the intent skips the messaging backend; the
        // text travels as the extra named message.
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);

        Intent started = shadowOf(AppHost.app()).getNextStartedActivity();
        // Earlier activity starts, such as those from the login, are skipped. If no matching
        // intent is queued, getNextStartedActivity returns null and the loop throws, failing the
        // test.
        while (!NotificationActivity2.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(AppHost.app()).getNextStartedActivity();
        }
        NotificationActivity2 screen = Robolectric.buildActivity(NotificationActivity2.class, started).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.notificationsTextView)).getText().toString().contains("Holnap 6-kor indulás."));
        // Exactly one notification is expected, so a second post for the same message would fail
        // here.
        assertEquals(1, shadowOf((android.app.NotificationManager) AppHost.app().getSystemService(android.content.Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size());
    }
}
