/*
 * Works from a shipment of a driver's run and opens three dialogs on the details screen: another
 * run's info, the EKAER number and a return shipment. It then checks what the server and both
 * screens show. shipmentWithWaybill finds a server shipment by waybill or returns null, and dialog
 * clicks a button, idles and looks up the fragment by its tag. The return dialog is saved twice:
 * first with a weight that is not a number, which must keep it open, then with a decimal comma. A
 * final status event must change the status line.
 */
package hu.quavozo.ontrack.ontrackmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import hu.quavozo.ontrack.ontrackmobile.AppHost;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.activities.ShowShipmentActivity;
import hu.quavozo.ontrack.ontrackmobile.activities.VehicleShipmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J17: a return shipment, an EKAER number change and another run's details from a shipment; the status line. */
@RunWith(RobolectricTestRunner.class)
public class ShipmentDialogsTest {
    /**
     * optString keeps shipments without a waybill from throwing; they simply do not match.
     */
    private static JSONObject shipmentWithWaybill(String waybill) throws Exception {
        JSONArray shipments = AppHost.serverState().getJSONObject("state").getJSONArray("shipments");
        for (int i = 0; i < shipments.length(); i++) {
            if (waybill.equals(shipments.getJSONObject(i).optString("waybill"))) {
                return shipments.getJSONObject(i);
            }
        }
        return null;
    }

    private static DialogFragment dialog(ShowShipmentActivity show, int button, String tag) {
        show.findViewById(button).performClick();
        AppHost.idle();
        return (DialogFragment) show.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void returnEkaerAndAnotherRun() throws Exception {
        VehicleShipmentActivity run = AppHost.openRun(AppHost.loggedInDriver()).get(); // he sees his own runs only
        // The predicate is never true, so this is a plain 500 ms wait, and its result is ignored.
        AppHost.waitFor(() -> false, 500);
        ListView list = AppHost.shipmentList(run);
        // The first row is the shipment that is later looked up on the server by its waybill.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShowShipmentActivity show = AppHost.next(run, ShowShipmentActivity.class).get();

        DialogFragment anotherRun = dialog(show, R.id.anotherRun, "anotherRun");
        assertEquals("Másik járat: Nagy Éva, DEF-456",
                ((TextView) anotherRun.getDialog().findViewById(R.id.anotherRunInfo)).getText().toString());
        anotherRun.dismiss();

        DialogFragment ekaer = dialog(show, R.id.ekaer, "ekaer");
        ((EditText) ekaer.getDialog().findViewById(R.id.eEkaer)).setText("E1234567890123");
        ekaer.getDialog().findViewById(R.id.btnSave).performClick();
        AppHost.idle();

        DialogFragment returned = dialog(show, R.id.returnShipment, "return");
        EditText returnedKg = returned.getDialog().findViewById(R.id.etKg);
        // A lone dot is not a number, so the first save must be refused.
        returnedKg.setText(".");
        ((EditText) returned.getDialog().findViewById(R.id.etQuantity)).setText("1");
        ((EditText) returned.getDialog().findViewById(R.id.etPackageType)).setText("Doboz");
        returned.getDialog().findViewById(R.id.btnSave).performClick();
        AppHost.idle();
        assertTrue(returned.getDialog().isShowing() && returnedKg.getError() != null); // no number yet: the field says so
        // The row checked below shows 5.0 kg, so the comma must be read as the decimal separator.
        returnedKg.setText("5,0"); // a decimal comma
        returned.getDialog().findViewById(R.id.btnSave).performClick();
        AppHost.idle();

        assertTrue(AppHost.waitFor(() -> {
            try {
                // The return is found by its own waybill: the original's waybill with a -R suffix.
                return "E1234567890123".equals(shipmentWithWaybill("WB-1001").optString("ekaer"))
                        && shipmentWithWaybill("WB-1001-R") != null;
            } catch (Exception e) {
                return false;
            }
        }, 20000));
        // The return's row on the run's list shows the returned cargo.
        assertTrue(AppHost.waitFor(() -> {
            ListView rows = AppHost.shipmentList(run);
            // Each visible row is checked for both the weight text and the package text, so a row
            // must carry both to match.
            for (int i = 0; i < rows.getChildCount(); i++) {
                if ("5.0 kg".equals(((TextView) rows.getChildAt(i).findViewById(R.id.weight)).getText().toString())
                        && "1 Doboz".equals(((TextView) rows.getChildAt(i).findViewById(R.id.packages)).getText().toString())) {
                    return true;
                }
            }
            return false;
        }, 20000));
        // The open details screen must update in place with the new EKAER number.
        assertTrue(AppHost.waitFor(() -> ((TextView) show.findViewById(R.id.shipmentInfo)).getText().toString().contains("EKAER: E1234567890123"), 20000));

        // The status line names the task's own last status, an error too.
        AppHost.dispatcherEvent("{\"type\":\"status:changeStatus\",\"payload\":{\"shipmentTaskId\":\"f10000000000000000000001\","
                + "\"shipmentId\":\"f00000000000000000000001\",\"statusCode\":\"re102\",\"eventTimestamp\":6}}");
        // Only the end of the details is compared, and it must name the status just sent.
        assertTrue(AppHost.waitFor(() -> ((TextView) show.findViewById(R.id.shipmentInfo)).getText().toString()
                .endsWith("\nÁtvételt megtagadta"), 20000));
    }
}
