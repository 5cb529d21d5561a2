/*
 * Opens a driver's run and reverses its order on the reorder screen. It saves the order and checks
 * the result both on the server and in the app's chosen run. ordinal looks up a task's ordinal in
 * the server state by its id. The two polls are separate because the server may hold the new order
 * before the app's local run catches up.
 */
package hu.quavozo.ontrack.ontrackmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import hu.quavozo.ontrack.ontrackmobile.AppHost;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.activities.ReorderActivity;
import hu.quavozo.ontrack.ontrackmobile.activities.VehicleShipmentActivity;
import hu.quavozo.ontrack.ontrackmobile.data.Data;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J13: reversing a run's order and saving it. */
@RunWith(RobolectricTestRunner.class)
public class ReorderTest {
    private static int ordinal(String taskId) throws Exception {
        JSONArray tasks = AppHost.serverState().getJSONObject("state").getJSONArray("shipmentTasks");
        for (int i = 0; i < tasks.length(); i++) {
            if (tasks.getJSONObject(i).getString("_id").equals(taskId)) {
                return tasks.getJSONObject(i).getInt("ordinal");
            }
        }
        // AssertionError is not an Exception, so inside the polls it is not caught. An unknown id
        // therefore ends the test at once, naming the id.
        throw new AssertionError(taskId);
    }

    @Test
    public void reversedOrderIsSavedAndShown() throws Exception {
        VehicleShipmentActivity run = AppHost.openRun(AppHost.loggedInDriver()).get();
        shadowOf(run).clickMenuItem(R.id.reorder);
        ActivityController<ReorderActivity> reorder = AppHost.next(run, ReorderActivity.class);
        // The button is found by its label and the order is saved through the menu. returnResult
        // then passes the screen's result back to the run.
        AppHost.viewWithText(reorder.get().getWindow().getDecorView(), "Megfordít").performClick();
        shadowOf(reorder.get()).clickMenuItem(R.id.save);
        AppHost.returnResult(run, reorder);

        assertTrue(AppHost.waitFor(() -> {
            try {
                // After reversal, the task that was first must have ordinal 2 and the one that was
                // last ordinal 0, which fits a run of three tasks.
                return ordinal("f10000000000000000000003") == 0 && ordinal("f10000000000000000000001") == 2;
            } catch (Exception e) {
                return false;
            }
        }, 20000));
        // The run's first shipment must now be the one whose task moved to ordinal 0.
        assertTrue(AppHost.waitFor(() -> "f10000000000000000000003".equals(
                Data.getChosenVehicleShipment().getShipment(0).getExternalShipmentTask().getId()), 20000));
    }
}
