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
    private static DialogFragment dialog(VehicleShipmentActivity run) {
        AppHost.idle();
        return (DialogFragment) run.getSupportFragmentManager().findFragmentByTag("");
    }

    @Test
    public void summaryAndMessagesComeFromTheServer() throws Exception {
        VehicleShipmentActivity run = AppHost.openRun(AppHost.loggedInDriver()).get();

        shadowOf(run).clickMenuItem(R.id.info);
        DialogFragment info = dialog(run);
        TextView wrappers = info.getDialog().findViewById(R.id.wrappers);
        assertTrue(AppHost.waitFor(() -> wrappers.getText().toString().contains("EUR raklap: 2"), 20000));
        assertEquals("Járat: Budapest 1", ((TextView) info.getDialog().findViewById(R.id.name)).getText().toString());
        info.dismiss();
        AppHost.idle();

        shadowOf(run).clickMenuItem(R.id.messages);
        DialogFragment messages = dialog(run);
        assertEquals("Jó utat!\n", ((TextView) messages.getDialog().findViewById(R.id.messages)).getText().toString());
        assertTrue(((TextView) messages.getDialog().findViewById(R.id.newMessages)).getText().toString()
                .endsWith(": Ma a Nádor utcában útlezárás van.\n"));
    }
}
