/*
 * Counts received wrappers on the first row of a take-over screen and follows each change into the
 * server's cargo record. A +1 creates the first wrapper modification, undo adds a second of -1,
 * and copy adds the planned quantity as a third. A pallet space typed with a decimal comma is
 * stored as a number. The checks count entries in wrapperModifications, so the steps must stay in
 * this order; a recycled row and a pause and resume of the screen are also checked for
 * carried-over state.
 */
package hu.quavozo.ontrack.ontrackmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import hu.quavozo.ontrack.ontrackmobile.AppHost;
import hu.quavozo.ontrack.ontrackmobile.Common;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.activities.ShipmentTakeOverActivity;
import hu.quavozo.ontrack.ontrackmobile.adapters.ShipmentTakeOverAdapter;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.models.Shipment;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J20: counting received wrappers on a take-over row: +1, copy, pallet space, colour counter and undo. */
@RunWith(RobolectricTestRunner.class)
public class TakeOverCountTest {
    /**
     * Looks a shipment up by waybill in the server state; getString throws a JSONException for a
     * shipment without one, and no match throws an AssertionError naming the waybill.
     */
    private static JSONObject shipment(String waybill) throws Exception {
        org.json.JSONArray shipments = AppHost.serverState().getJSONObject("state").getJSONArray("shipments");
        for (int i = 0; i < shipments.length(); i++) {
            if (shipments.getJSONObject(i).getString("waybill").equals(waybill)) {
                return shipments.getJSONObject(i);
            }
        }
        throw new AssertionError(waybill);
    }

    @Test
    public void receivedWrappersReachTheServer() throws Exception {
        org.robolectric.android.controller.ActivityController<ShipmentTakeOverActivity> screen =
                AppHost.openTakeOverOfFirstSpeditor(AppHost.loggedIn("raktar@example.hu", "raktar1"));
        ShipmentTakeOverActivity takeOver = screen.get();
        ListView rows = AppHost.takeOverRows(takeOver);
        // The waybill read from the first row ties every later server check to that one shipment.
        String waybill = ((TextView) rows.getChildAt(0).findViewById(R.id.waybill)).getText().toString();

        rows.getChildAt(0).findViewById(R.id.button1).performClick(); // +1 of the first wrapper type
        rows.getChildAt(0).findViewById(R.id.setColorButton).performClick();
        assertTrue(AppHost.waitFor(() -> {
            try {
                JSONObject cargo = shipment(waybill).getJSONObject("cargo");
                return cargo.has("wrapperModifications") && cargo.getJSONArray("wrapperModifications").getJSONObject(0).getInt("quantity") == 1;
            } catch (Exception e) {
                return false;
            }
        }, 20000));

        // Undo does not remove the +1 but appends an opposite entry, so the list grows to two,
        // with quantity -1 at index 1 and a net count of 1 + (-1) = 0.
        shadowOf(takeOver).clickMenuItem(R.id.action_undo);
        AppHost.idle();
        assertTrue(AppHost.waitFor(() -> {
            try {
                return shipment(waybill).getJSONObject("cargo").getJSONArray("wrapperModifications").length() == 2;
            } catch (Exception e) {
                return false;
            }
        }, 20000));
        assertEquals(-1, shipment(waybill).getJSONObject("cargo").getJSONArray("wrapperModifications").getJSONObject(1).getInt("quantity"));

        // Rows are fetched again after the undo so the click lands on the current first row.
        rows = AppHost.takeOverRows(takeOver);
        rows.getChildAt(0).findViewById(R.id.copyButton).performClick(); // the planned 2 pallets as received
        Shipment first = (Shipment) rows.getAdapter().getItem(0);
        // Any shipment in shipmentsForGoods with a different id; get throws when first is the only
        // one.
        Shipment other = Data.shipmentsForGoods.stream().filter(s -> !s.getId().equals(first.getId())).findFirst().get();
        ShipmentTakeOverAdapter two = new ShipmentTakeOverAdapter(takeOver, takeOver.getIntent().getStringExtra("TYPE1"),
                takeOver.getIntent().getStringExtra("TYPE2"), takeOver.getIntent().getStringExtra("SPEDITOR"), "", Arrays.asList(other, first));
        // With the list (other, first), the row drawn for position 0 is rebound to position 1,
        // that is to first, so the pallet-space click must act on first's waybill and not on the
        // shipment the row showed before.
        android.view.View reused = two.getView(1, two.getView(0, null, rows), rows); // a row used again for the next shipment
        reused.findViewById(R.id.palletSpace).performClick();
        AppHost.idle();
        // The pallet-space prompt is taken as the first DialogFragment held by the activity's
        // fragment manager.
        androidx.fragment.app.DialogFragment ask = (androidx.fragment.app.DialogFragment) takeOver.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof androidx.fragment.app.DialogFragment).findFirst().get();
        ((android.widget.EditText) ask.getDialog().findViewById(R.id.palletSpace)).setText("2,5"); // a decimal comma
        ask.getDialog().findViewById(R.id.btnSave).performClick();
        AppHost.idle();
        // "2,5" must arrive as 2.5, and the copy's modification, at index 2 after the +1 and the
        // undo, must carry the planned quantity 2.
        assertTrue(AppHost.waitFor(() -> {
            try {
                JSONObject cargo = shipment(waybill).getJSONObject("cargo");
                return cargo.optDouble("actualPalletSpace") == 2.5 && cargo.getJSONArray("wrapperModifications").length() == 3
                        && cargo.getJSONArray("wrapperModifications").getJSONObject(2).getInt("quantity") == 2;
            } catch (Exception e) {
                return false;
            }
        }, 20000));

        // the size chooser of a wrapper stays open, with what it holds, when the screen pauses and resumes
        AppHost.takeOverRows(takeOver).getChildAt(0).findViewById(R.id.button1).performLongClick();
        // The long click opens the size chooser; idling lets it show before the pause.
        AppHost.idle();
        screen.pause().resume();
        AppHost.idle();
        // The static field is read directly: it must be set, and its dialog still showing after
        // the resume.
        assertTrue(Common.wrapperSizeChooserDialog != null && Common.wrapperSizeChooserDialog.getDialog().isShowing());
    }
}
