/*
 * Drives a driver's open run screen end to end. It checks the three listed shipments and pushes a
 * status event as the dispatcher would, then waits until the local Data store shows it. Rows drawn
 * through ShipmentAdapter then show that the cargo highlight is set and later cleared. Last, a row
 * tap brings up the ETA warning dialog, whose neutral button leads on to ShowShipmentActivity.
 * Every step works on the run opened at the start, so their order matters.
 */
package hu.quavozo.ontrack.ontrackmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import hu.quavozo.ontrack.ontrackmobile.AppHost;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.activities.ShowShipmentActivity;
import hu.quavozo.ontrack.ontrackmobile.activities.VehicleShipmentActivity;
import hu.quavozo.ontrack.ontrackmobile.adapters.ShipmentAdapter;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.models.Shipment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J11: a run's shipment list, refreshed on the server's events, with the ETA warning. */
@RunWith(RobolectricTestRunner.class)
public class ShipmentListTest {
    @Test
    public void listShowsTheRunAndFollowsTheServer() throws Exception {
        VehicleShipmentActivity run = AppHost.openRun(AppHost.loggedInDriver()).get();
        ListView list = AppHost.shipmentList(run);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Fehér Kft.", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());

        AppHost.dispatcherEvent("{\"type\":\"status:changeStatus\",\"payload\":{\"shipmentId\":\"f00000000000000000000002\","
                + "\"shipmentTaskId\":\"f10000000000000000000002\",\"statusCode\":\"st001\",\"eventTimestamp\":1}}");
        // The event is applied asynchronously, so the test polls the local store instead of
        // asserting at once; the task id is the one named in the event's payload.
        assertTrue(AppHost.waitFor(() -> "st001".equals(Data.getShipmentByTaskId("f10000000000000000000002").getLastStatus().getCode()), 20000));

        // a shipment without a task of its own, drawn in a row that showed a run's shipment
        Shipment loose = new Gson().fromJson("{\"_id\":\"x\",\"type\":\"TO_CUSTOMER\",\"customer\":{\"name\":\"Kék Bt.\"}}", Shipment.class);
        // Passing null as the convert view makes the adapter inflate a fresh row for position 0,
        // and that row is used as the recycled view below.
        View shown = list.getAdapter().getView(0, null, list);
        assertEquals(android.graphics.Typeface.BOLD, ((TextView) shown.findViewById(R.id.packages)).getTypeface().getStyle()); // highlighted
        // Binding the loose shipment into the row that already has the bold style checks that the
        // adapter resets the style instead of keeping it from the earlier shipment.
        View row = new ShipmentAdapter(run, Arrays.asList(loose)).getView(0, shown, list);
        assertEquals("Kék Bt.", ((TextView) row.findViewById(R.id.name)).getText().toString());
        android.graphics.Typeface plain = ((TextView) row.findViewById(R.id.packages)).getTypeface();
        // Passes when the typeface is null or any non-bold style, since a TextView can report a
        // null typeface when none was set.
        assertFalse(plain != null && plain.getStyle() == android.graphics.Typeface.BOLD); // no cargo, no highlight

        list = AppHost.shipmentList(run);
        list.performItemClick(list.getChildAt(1), 1, 1);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        // The message is compared with the app's own string resource, so the check follows any
        // translation of the warning.
        assertEquals(run.getString(R.string.reportedETAWarning), shadowOf(warning).getMessage().toString());
        // Clicking a button dismisses the AlertDialog; idling lets the click's follow-up run
        // before the next screen is expected.
        warning.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppHost.idle();
        AppHost.next(run, ShowShipmentActivity.class);
    }
}
