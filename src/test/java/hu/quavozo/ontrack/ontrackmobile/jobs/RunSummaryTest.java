/*
 * Checks the run's figures and texts as they come from the server. These are the title counts, the
 * info dialog with wrappers, name and weights, and the messages dialog. A status event must then
 * raise one count in the title. With the server's messages slowed down, the messages dialog must
 * open at once with the stored messages and fill in the new ones later. dialog idles and returns
 * the fragment that was shown.
 */
package hu.quavozo.ontrack.ontrackmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import hu.quavozo.ontrack.ontrackmobile.AppHost;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.activities.VehicleShipmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J12: the run's summary with its wrappers, and the messages. */
@RunWith(RobolectricTestRunner.class)
public class RunSummaryTest {
    /**
     * Idling first lets the menu's fragment transaction run. The cast expects the shown fragment
     * to be a DialogFragment.
     */
    private static DialogFragment dialog(VehicleShipmentActivity run) {
        AppHost.idle();
        return (DialogFragment) run.getSupportFragmentManager().findFragmentByTag("");
    }

    @Test
    public void summaryAndMessagesComeFromTheServer() throws Exception {
        VehicleShipmentActivity run = AppHost.openRun(AppHost.loggedInDriver()).get();
        assertEquals("Ki: 2 / 0 | Be: 1 / 0", run.getActionBar().getTitle().toString()); // counted by the server

        shadowOf(run).clickMenuItem(R.id.info);
        DialogFragment info = dialog(run);
        TextView wrappers = info.getDialog().findViewById(R.id.wrappers);
        // The wrappers line fills in later and is polled, while the name and weight are read at
        // once.
        assertTrue(AppHost.waitFor(() -> wrappers.getText().toString().contains("EUR raklap: 2"), 20000));
        assertEquals("Járat: Budapest 1", ((TextView) info.getDialog().findViewById(R.id.name)).getText().toString());
        // The weight text is a header line followed by one indented line per kind of task.
        assertEquals("Súly: \n 500 kg lerakás\n 45 kg felrakás", ((TextView) info.getDialog().findViewById(R.id.sumWeight)).getText().toString());
        info.dismiss();
        AppHost.idle();

        AppHost.dispatcherEvent("{\"type\":\"status:changeStatus\",\"payload\":{\"shipmentTaskId\":\"f10000000000000000000001\","
                + "\"shipmentId\":\"f00000000000000000000001\",\"statusCode\":\"st200\",\"eventTimestamp\":5}}");
        // After the status change, only the second number of the first pair moves, from 0 to 1.
        // contentEquals compares against the title's CharSequence as is.
        assertTrue(AppHost.waitFor(() -> "Ki: 2 / 1 | Be: 1 / 0".contentEquals(run.getActionBar().getTitle()), 20000));

        // Slows the server's messages answer by 3000 ms, so the dialog is seen before the new
        // messages arrive.
        AppHost.faults("{\"messagesDelayMs\":3000}");
        shadowOf(run).clickMenuItem(R.id.messages);
        DialogFragment messages = dialog(run);
        // Already stored messages are shown at once, each ending in a newline.
        assertEquals("Jó utat!\n", ((TextView) messages.getDialog().findViewById(R.id.messages)).getText().toString());
        TextView newMessages = messages.getDialog().findViewById(R.id.newMessages);
        assertEquals("", newMessages.getText().toString()); // a slow server does not hold up the screen
        // The new message line has a prefix ending in a colon, so only its end is compared.
        assertTrue(AppHost.waitFor(() -> newMessages.getText().toString().endsWith(": Ma a Nádor utcában útlezárás van.\n"), 20000));
    }
}
