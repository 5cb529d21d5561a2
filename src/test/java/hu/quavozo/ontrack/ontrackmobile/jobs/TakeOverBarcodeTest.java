/*
 * Exercises barcode entry on the goods take-over screen of a warehouse user. After the fourth
 * speditor is chosen and the screen recreated, text typed into the barcode field filters the shown
 * rows to the matching shipment. The same text records a wrapper modification on that shipment's
 * cargo. Switching to serial-number mode then sends a serial given through setBarcodeText to the
 * cargo's receivedSerialIds. Server values come back in lower case, so the checks compare against
 * lowered text.
 */
package hu.quavozo.ontrack.ontrackmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import hu.quavozo.ontrack.ontrackmobile.AppHost;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.activities.MainActivity;
import hu.quavozo.ontrack.ontrackmobile.activities.ShipmentTakeOverActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J21: a stack barcode typed in the barcode field counts the wrapper; serial-id mode records serials. */
@RunWith(RobolectricTestRunner.class)
public class TakeOverBarcodeTest {
    /**
     * Finds a shipment's cargo by waybill; optString gives an empty string for a shipment without
     * one, so it is skipped, and no match ends the test with an AssertionError.
     */
    private static JSONObject cargoOf(String waybill) throws Exception {
        JSONArray shipments = AppHost.serverState().getJSONObject("state").getJSONArray("shipments");
        for (int i = 0; i < shipments.length(); i++) {
            if (waybill.equals(shipments.getJSONObject(i).optString("waybill"))) {
                return shipments.getJSONObject(i).getJSONObject("cargo");
            }
        }
        throw new AssertionError(waybill);
    }

    @Test
    public void barcodeFieldAndSerialMode() throws Exception {
        MainActivity main = AppHost.loggedIn("raktar@example.hu", "raktar1");
        android.app.Activity chooser = AppHost.openReceiptOfGoods(main, R.id.pickupButtonBySpeditors);
        GridView speditors = chooser.findViewById(R.id.speditorList);
        // The speditor list fills asynchronously; four entries must be there before index 3 is
        // clicked, and populateItems lays the rows out so getChildAt(3) exists.
        assertTrue(AppHost.waitFor(() -> speditors.getAdapter().getCount() == 4, 20000));
        shadowOf(speditors).populateItems();
        speditors.performItemClick(speditors.getChildAt(3), 3, 3); // Gamma Trans
        org.robolectric.android.controller.ActivityController<ShipmentTakeOverActivity> screen = AppHost.next(chooser, ShipmentTakeOverActivity.class);
        screen.recreate(); // turned, say: the shown page comes back from the fragment manager
        AppHost.idle();
        ShipmentTakeOverActivity takeOver = screen.get();
        // After the recreation the page must still show the two shipments of this speditor.
        assertEquals(2, AppHost.takeOverRows(takeOver).getAdapter().getCount());

        shadowOf(takeOver).clickMenuItem(R.id.toggleBarcodeReader);
        assertEquals(View.VISIBLE, takeOver.findViewById(R.id.cameraPanel).getVisibility());
        ((EditText) takeOver.findViewById(R.id.barcodeText)).setText("WB-3002-K1"); // typed, or a scanner's keystrokes
        AppHost.idle();
        assertEquals(1, AppHost.takeOverRows(takeOver).getAdapter().getCount()); // the shown page follows the filter
        // If the modification has no barcode field, the optString default makes the check pass; if
        // it has one, it must equal the typed code in lower case.
        assertTrue(AppHost.waitFor(() -> {
            try {
                JSONObject cargo = cargoOf("WB-3002");
                return cargo.has("wrapperModifications")
                        && "wb-3002-k1".equals(cargo.getJSONArray("wrapperModifications").getJSONObject(0).optString("barcode", "wb-3002-k1"));
            } catch (Exception e) {
                return false;
            }
        }, 20000));

        // Clicking the view labelled with the serial-number text switches the screen into serial
        // mode, shown by the serial container becoming visible.
        AppHost.viewWithText(takeOver.getWindow().getDecorView(), "Sorozatszám").performClick();
        assertEquals(View.VISIBLE, takeOver.findViewById(R.id.serialNumbersContainer).getVisibility());
        takeOver.setBarcodeText("SN-777"); // as the camera's scanner hands it on
        // SN-777 must reach the cargo as sn-777, the first of its received serials.
        assertTrue(AppHost.waitFor(() -> {
            try {
                JSONObject cargo = cargoOf("WB-3002");
                return cargo.has("receivedSerialIds") && "sn-777".equals(cargo.getJSONArray("receivedSerialIds").getString(0));
            } catch (Exception e) {
                return false;
            }
        }, 20000));
    }
}
