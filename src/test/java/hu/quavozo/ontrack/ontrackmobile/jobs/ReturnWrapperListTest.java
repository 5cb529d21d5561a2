/*
 * Opens a group's take-over as a storekeeper, edits the run's return wrapper list through its
 * dialog, and checks that the server stored the quantity. The way to the take-over repeats the
 * receipt choice: wait for three groups, populate the grid, then click the second group. The save
 * button is awaited before any typing. The server poll looks at the first run that has a return
 * wrapper list.
 */
package hu.quavozo.ontrack.ontrackmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;

import hu.quavozo.ontrack.ontrackmobile.AppHost;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.activities.ShipmentTakeOverActivity;
import hu.quavozo.ontrack.ontrackmobile.activities.TakeOverGroupChooserActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J18: the return wrapper list of a run, from the take-over of its group. */
@RunWith(RobolectricTestRunner.class)
public class ReturnWrapperListTest {
    @Test
    public void returnWrappersAreSavedOnTheRun() throws Exception {
        TakeOverGroupChooserActivity chooser = (TakeOverGroupChooserActivity) AppHost.openReceiptOfGoods(
                AppHost.loggedIn("raktar@example.hu", "raktar1"), R.id.pickupButtonByRuns);
        GridView groups = chooser.findViewById(R.id.groupList);
        assertTrue(AppHost.waitFor(() -> groups.getVisibility() == View.VISIBLE && groups.getAdapter().getCount() == 3, 20000));
        shadowOf(groups).populateItems();
        groups.performItemClick(groups.getChildAt(1), 1, 1);
        ShipmentTakeOverActivity takeOver = AppHost.next(chooser, ShipmentTakeOverActivity.class).get();

        shadowOf(takeOver).clickMenuItem(R.id.vsReturnWrapperList);
        AppHost.idle();
        DialogFragment list = (DialogFragment) takeOver.getSupportFragmentManager().findFragmentByTag("");
        View save = list.getDialog().findViewById(R.id.btnSave);
        // The dialog is treated as ready only once its save button is visible.
        assertTrue(AppHost.waitFor(() -> save.getVisibility() == View.VISIBLE, 20000));
        EditText quantity = list.getDialog().findViewById(R.id.quantity1);
        quantity.setText("9999");
        // Setting 9999 first and then replacing the whole text checks that the field ends with
        // only the new value and nothing appended.
        quantity.getText().replace(0, quantity.length(), "3"); // typed over the whole field
        assertEquals("3", quantity.getText().toString());
        save.performClick();
        AppHost.idle();

        assertTrue(AppHost.waitFor(() -> {
            try {
                JSONArray runs = AppHost.serverState().getJSONObject("state").getJSONArray("vehicleShipments");
                for (int i = 0; i < runs.length(); i++) {
                    if (runs.getJSONObject(i).has("returnWrapperList")) {
                        // Only the first run that has a list is checked, and only the first entry
                        // in it. An empty list throws, which counts as not yet.
                        return runs.getJSONObject(i).getJSONArray("returnWrapperList").getJSONObject(0).getInt("quantity") == 3;
                    }
                }
                // No run has the list yet.
                return false;
            } catch (Exception e) {
                return false;
            }
        }, 20000));
    }
}
