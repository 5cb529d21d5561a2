/*
 * Walks the run chooser through ADR confirmation and the start of a run, checking each step
 * against the test server's recorded state. A wrong password is sent first and must reach the
 * server without confirming the run, then the right one must set isAdrConfirmed. Only after that
 * is the start button pressed; it must turn disabled with the in-progress label while the server
 * records startRequested. Finally a recycled row bound to a second run must show an enabled start
 * button again.
 */
package hu.quavozo.ontrack.ontrackmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import hu.quavozo.ontrack.ontrackmobile.AppHost;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.activities.MainActivity;
import hu.quavozo.ontrack.ontrackmobile.activities.VehicleShipmentChooserActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J10: ADR confirmation and starting a run from the run list. */
@RunWith(RobolectricTestRunner.class)
public class StartRunTest {
    /**
     * Called on every poll below, so each check reads the server state again instead of holding
     * one object.
     */
    private static JSONObject run() throws Exception {
        return AppHost.serverState().getJSONObject("state").getJSONArray("vehicleShipments").getJSONObject(0);
    }

    /**
     * Fills and submits the ADR dialog on the first row; the grid must be populated first, since
     * getChildAt gives null for rows not yet laid out.
     */
    private static void confirmAdr(GridView list, String password) {
        list.getChildAt(0).findViewById(R.id.adrConfirmationButton).performClick();
        // Robolectric's latest alert dialog is the one opened by the click just made.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.editTextDialogUserInput)).setText(password);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the queued main-thread work so the submit's request is sent before the
        // caller starts waiting.
        AppHost.idle();
    }

    @Test
    public void driverConfirmsAdrAndStartsTheRun() throws Exception {
        MainActivity main = AppHost.loggedInDriver();
        VehicleShipmentChooserActivity chooser = AppHost.openRunChooser(main).get();
        GridView list = chooser.findViewById(R.id.vehicleList);
        shadowOf(list).populateItems();

        confirmAdr(list, "rossz");
        // Waiting for the setIsAdrConfirmed delivery shows the wrong password was actually sent,
        // so the false check below is about the server's answer and not about a request still in
        // flight.
        assertTrue(AppHost.waitFor(() -> {
            try {
                return AppHost.serverState().getJSONArray("deliveries").toString().contains("vehicleShipment:setIsAdrConfirmed");
            } catch (Exception e) {
                return false;
            }
        }, 20000));
        assertFalse(run().optBoolean("isAdrConfirmed")); // a wrong password confirms nothing

        // Rows are laid out again so that getChildAt(0) returns the row drawn after the last
        // server change.
        shadowOf(list).populateItems();
        confirmAdr(list, "titok123");
        assertTrue(AppHost.waitFor(() -> {
            try {
                return run().optBoolean("isAdrConfirmed");
            } catch (Exception e) {
                return false;
            }
        }, 20000));

        shadowOf(list).populateItems();
        Button start = list.getChildAt(0).findViewById(R.id.startRun);
        start.performClick();
        // These checks run right after the click, before any server answer, so they cover the
        // state the click itself sets.
        assertFalse(start.isEnabled());
        assertEquals(main.getString(R.string.inProgress), start.getText().toString());
        assertTrue(AppHost.waitFor(() -> {
            try {
                return run().optBoolean("startRequested");
            } catch (Exception e) {
                return false;
            }
        }, 20000));

        hu.quavozo.ontrack.ontrackmobile.data.Data.vehicleShipments.add(new com.google.gson.Gson().fromJson(
                "{\"_id\":\"v9\",\"name\":\"Szeged 1\",\"shipments\":[]}", hu.quavozo.ontrack.ontrackmobile.models.VehicleShipment.class));
        // Position 1 is the added run; passing the started row's view as convertView makes the
        // adapter rebind it, so this checks that the disabled, in-progress state is reset for a
        // run not yet started.
        Button next = list.getAdapter().getView(1, (android.view.View) start.getParent(), list).findViewById(R.id.startRun);
        assertTrue(next.isEnabled()); // the row used again for the next run offers its start
        assertEquals(main.getString(R.string.startRun), next.getText().toString());
    }
}
