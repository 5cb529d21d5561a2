/*
 * Opens the run chooser for a logged-in driver and checks that its grid lists one run with its
 * labels. It then picks another date from the menu's date picker and confirms it. The chosen date
 * in Data must have the picked day of month. The list reloads until its single run carries that
 * same shipping date.
 */
package hu.quavozo.ontrack.ontrackmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.widget.GridView;
import android.widget.TextView;

import hu.quavozo.ontrack.ontrackmobile.AppHost;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.activities.MainActivity;
import hu.quavozo.ontrack.ontrackmobile.activities.VehicleShipmentChooserActivity;
import hu.quavozo.ontrack.ontrackmobile.data.Data;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J9: the driver's runs for a chosen date. */
@RunWith(RobolectricTestRunner.class)
public class ChooseRunTest {
    @Test
    public void runsOfAChosenDateAreListed() throws Exception {
        MainActivity main = AppHost.loggedInDriver();
        VehicleShipmentChooserActivity chooser = AppHost.openRunChooser(main).get();
        GridView list = chooser.findViewById(R.id.vehicleList);
        // Robolectric does not build adapter rows by itself; populateItems creates them so
        // getChildAt(0) returns the first row.
        shadowOf(list).populateItems();
        assertEquals(1, list.getAdapter().getCount());
        // The plate view joins the run name and two plate numbers with commas.
        assertEquals("Budapest 1, ABC-123, XYZ-789", ((TextView) list.getChildAt(0).findViewById(R.id.plateNumber)).getText().toString());

        shadowOf(chooser).clickMenuItem(R.id.dateTextview);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // This only changes the picker's fields; nothing reaches the activity until the positive
        // button is pressed.
        picker.updateDate(2026, Calendar.JANUARY, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        Calendar chosen = Calendar.getInstance();
        chosen.setTime(Data.getChosenVehicleShipmentDate());
        assertEquals(5, chosen.get(Calendar.DAY_OF_MONTH));
        // The reload is asynchronous, so this polls until the one run's shipping date equals the
        // chosen date. The null check keeps equals from failing on a run that has no date yet.
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 1 && Data.vehicleShipments.get(0).getShippingDate() != null
                && Data.vehicleShipments.get(0).getShippingDate().equals(Data.getChosenVehicleShipmentDate()), 20000));
    }
}
