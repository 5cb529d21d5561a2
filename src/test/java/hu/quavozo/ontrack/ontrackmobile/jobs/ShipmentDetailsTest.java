/*
 * Opens the first speditor's take-over as a storekeeper and taps the info button of its first row.
 * It then checks that the details screen starts with the waybill, the name line and the address
 * line, and that it contains a cargo section.
 */
package hu.quavozo.ontrack.ontrackmobile.jobs;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import hu.quavozo.ontrack.ontrackmobile.AppHost;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.activities.ShipmentTakeOverActivity;
import hu.quavozo.ontrack.ontrackmobile.activities.ShowShipmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J14: shipment details from a take-over row (and, in StatusChangeTest, from a run's list). */
@RunWith(RobolectricTestRunner.class)
public class ShipmentDetailsTest {
    @Test
    public void takeOverRowOpensTheDetails() throws Exception {
        ShipmentTakeOverActivity takeOver = AppHost.openTakeOverOfFirstSpeditor(AppHost.loggedIn("raktar@example.hu", "raktar1")).get();
        ListView rows = AppHost.takeOverRows(takeOver);
        rows.getChildAt(0).findViewById(R.id.infoButton).performClick();
        ShowShipmentActivity details = AppHost.next(takeOver, ShowShipmentActivity.class).get();
        String text = ((TextView) details.findViewById(R.id.shipmentInfo)).getText().toString();
        // The first three lines are matched in order, newlines included, so any change in their
        // layout fails here.
        assertTrue(text, text.startsWith("WB-1001\nAlfa Raktár\nHU-2040 Budaörs, Gyár utca 2."));
        assertTrue(text, text.contains("Rakomány: "));
    }
}
