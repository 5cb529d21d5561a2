/*
 * Delivers the first shipment of a driver's run through the UI and checks the server's record of
 * it. Helpers read tasks and their last status from the test server state, draw a signature with
 * touch events and open the first shipment. onTheWayThenDelivered presses the status button twice
 * and fills the recipient dialog. The test then answers the barcode dialog, signs, chooses cash,
 * submits and returns the signature result. Each screen depends on the one before, so the steps
 * must run in this order.
 */
package hu.quavozo.ontrack.ontrackmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.kyanogen.signatureview.SignatureView;

import hu.quavozo.ontrack.ontrackmobile.AppHost;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.activities.GetSignatureActivity;
import hu.quavozo.ontrack.ontrackmobile.activities.ShowShipmentActivity;
import hu.quavozo.ontrack.ontrackmobile.activities.VehicleShipmentActivity;
import hu.quavozo.ontrack.ontrackmobile.dialogs.BarcodeDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J15: a delivery on the way and then delivered, with recipient, serial, signature and payment. */
@RunWith(RobolectricTestRunner.class)
public class StatusChangeTest {
    /**
     * Linear search of the server's shipmentTasks by _id; a missing id fails the test with an
     * AssertionError naming it.
     */
    static JSONObject task(String id) throws Exception {
        JSONArray tasks = AppHost.serverState().getJSONObject("state").getJSONArray("shipmentTasks");
        for (int i = 0; i < tasks.length(); i++) {
            if (tasks.getJSONObject(i).getString("_id").equals(id)) {
                return tasks.getJSONObject(i);
            }
        }
        throw new AssertionError(id);
    }

    /**
     * Gives the code of the last entry in the task's statuses, or null when reading fails, as with
     * an empty array where index -1 throws; an AssertionError from task is an Error, not an
     * Exception, so it passes through this catch.
     */
    static String lastStatus(String taskId) {
        try {
            JSONArray statuses = task(taskId).getJSONArray("statuses");
            return statuses.getJSONObject(statuses.length() - 1).getString("code");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * One short stroke sharing the down time t: down at (10,10), a move to (60,40) at t + 10 and
     * up at (90,20) at t + 20, which leaves a drawn line in the view.
     */
    static void sign(SignatureView view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 20, 0));
    }

    static ActivityController<ShowShipmentActivity> openFirstShipment() throws Exception {
        VehicleShipmentActivity run = AppHost.openRun(AppHost.loggedInDriver()).get();
        ListView list = AppHost.shipmentList(run);
        // Clicking row 0 queues the start of the shipment screen; idling lets that happen before
        // next is asked for it.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHost.idle();
        return AppHost.next(run, ShowShipmentActivity.class);
    }

    /** The first shipment goes on the way (st001), then delivered (st200) to its recipient. */
    static void onTheWayThenDelivered(ShowShipmentActivity show) {
        show.findViewById(R.id.nextStatus).performClick();
        // The first press must reach the server as st001 before the button is pressed again, and
        // the second wait makes sure the button's label has moved on to the delivered status.
        assertTrue(AppHost.waitFor(() -> "st001".equals(lastStatus("f10000000000000000000001")), 20000));
        assertTrue(AppHost.waitFor(() -> "Kézbesítve".contentEquals(((android.widget.Button) show.findViewById(R.id.nextStatus)).getText()), 20000));

        show.findViewById(R.id.nextStatus).performClick();
        AppHost.idle();
        // The recipient dialog is found by its fragment tag; the idle just before lets the
        // fragment manager add it.
        DialogFragment recipient = (DialogFragment) show.getSupportFragmentManager().findFragmentByTag("recipient");
        ((EditText) recipient.getDialog().findViewById(R.id.etRecipient)).setText("Fehér Anna");
        recipient.getDialog().findViewById(R.id.btnSave).performClick();
        AppHost.idle();
    }

    @Test
    public void deliveryIsRecordedOnTheServer() throws Exception {
        ShowShipmentActivity show = openFirstShipment().get();
        String taskId = "f10000000000000000000001";

        onTheWayThenDelivered(show);

        BarcodeDialog barcodes = (BarcodeDialog) show.getSupportFragmentManager().findFragmentByTag("barcode");
        barcodes.setBarcodeText("WB-1001-S1"); // as the camera's scanner hands it on
        barcodes.getDialog().findViewById(R.id.btnSave).performClick();
        AppHost.idle();

        ActivityController<GetSignatureActivity> signature = AppHost.next(show, GetSignatureActivity.class);
        sign(signature.get().findViewById(R.id.signature_view));
        signature.get().findViewById(R.id.cashButton).performClick();
        shadowOf(signature.get()).clickMenuItem(R.id.action_submit);
        // Hands the signature screen's result back to the shipment screen, which then sends the
        // delivery on.
        AppHost.returnResult(show, signature);

        assertTrue(AppHost.waitFor(() -> "st200".equals(lastStatus(taskId)), 20000));
        assertEquals("Fehér Anna", task(taskId).getString("recipient"));
        JSONObject shipment = AppHost.serverState().getJSONObject("state").getJSONArray("shipments").getJSONObject(0);
        assertEquals("cash", shipment.getString("paymentType"));
        // The serial is stored in lower case, so WB-1001-S1 is expected back as wb-1001-s1.
        assertEquals("wb-1001-s1", shipment.getJSONArray("scannedSerialIds").getString(0));
        // The signature image is checked on its own wait: exactly one image must be stored on the
        // server.
        assertTrue(AppHost.waitFor(() -> {
            try {
                return AppHost.serverState().getJSONArray("images").length() == 1;
            } catch (Exception e) {
                return false;
            }
        }, 20000));
    }
}
