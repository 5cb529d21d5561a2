/*
 * Logs in as a storekeeper and opens the receipt of goods by runs. It checks that the group
 * chooser lists three groups, with the all entry first. Clicking the second group must open the
 * take-over screen with at least one row. The grid's children exist only after populateItems, so
 * that call must come before any getChildAt.
 */
package hu.quavozo.ontrack.ontrackmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import hu.quavozo.ontrack.ontrackmobile.AppHost;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.activities.MainActivity;
import hu.quavozo.ontrack.ontrackmobile.activities.ShipmentTakeOverActivity;
import hu.quavozo.ontrack.ontrackmobile.activities.TakeOverGroupChooserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J19: the storekeeper chooses task types and date, then a group of the goods to receive. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptChoiceTest {
    @Test
    public void storekeeperChoosesAGroup() throws Exception {
        MainActivity main = AppHost.loggedIn("raktar@example.hu", "raktar1");
        // The receipt button must be visible for this user before it is used.
        assertEquals(View.VISIBLE, main.findViewById(R.id.bReceiptOfGoods).getVisibility());
        TakeOverGroupChooserActivity chooser = (TakeOverGroupChooserActivity) AppHost.openReceiptOfGoods(main, R.id.pickupButtonByRuns);
        GridView groups = chooser.findViewById(R.id.groupList);
        // The count of three includes the all entry, which is checked at position 0 below.
        assertTrue(AppHost.waitFor(() -> groups.getVisibility() == View.VISIBLE && groups.getAdapter().getCount() == 3, 20000));
        shadowOf(groups).populateItems();
        assertEquals(chooser.getString(R.string.all), ((TextView) groups.getChildAt(0).findViewById(R.id.name)).getText().toString());
        // Position 1 is the first group after the all entry, and both position and id are passed
        // as 1.
        groups.performItemClick(groups.getChildAt(1), 1, 1);
        ShipmentTakeOverActivity takeOver = AppHost.next(chooser, ShipmentTakeOverActivity.class).get();
        assertTrue(AppHost.waitFor(() -> AppHost.takeOverRows(takeOver).getAdapter().getCount() > 0, 5000));
    }
}
