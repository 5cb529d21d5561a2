/*
 * Has a storekeeper open the take-over of the first speditor, add a shipment through the add
 * dialog, and then close the take-over. The dialog is driven field by field. Leaving the zip field
 * must fill the settlement, and a weight that is not a number must keep the dialog open with an
 * error. After the second save, the test polls the server until the newest shipment carries the
 * entered customer name and city. It then confirms the close and waits for the speditor to appear
 * among the finished take-overs in the app's data.
 */
package hu.quavozo.ontrack.ontrackmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import hu.quavozo.ontrack.ontrackmobile.AppHost;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.activities.ShipmentTakeOverActivity;
import hu.quavozo.ontrack.ontrackmobile.data.Data;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J22: a new shipment with the zip and city lists, then closing the take-over. */
@RunWith(RobolectricTestRunner.class)
public class NewShipmentAndCloseTest {
    @Test
    public void newShipmentIsCreatedAndTakeOverClosed() throws Exception {
        ShipmentTakeOverActivity takeOver = AppHost.openTakeOverOfFirstSpeditor(AppHost.loggedIn("raktar@example.hu", "raktar1")).get();

        // The menu item shows the dialog as a fragment. Idling lets the fragment transaction run
        // so the fragment can be found.
        shadowOf(takeOver).clickMenuItem(R.id.action_add);
        AppHost.idle();
        DialogFragment dialog = (DialogFragment) takeOver.getSupportFragmentManager().findFragmentByTag("");
        AutoCompleteTextView zip = dialog.getDialog().findViewById(R.id.zip);
        AutoCompleteTextView settlement = dialog.getDialog().findViewById(R.id.settlement);
        zip.setText("9400");
        // The listener is called by hand with hasFocus false, which is the same call a real loss
        // of focus makes.
        zip.getOnFocusChangeListener().onFocusChange(zip, false); // leaving the field fills the settlement
        assertEquals("Sopron", settlement.getText().toString());
        ((EditText) dialog.getDialog().findViewById(R.id.name)).setText("Új Ügyfél Kft.");
        ((EditText) dialog.getDialog().findViewById(R.id.street)).setText("Várkerület 1.");
        ((EditText) dialog.getDialog().findViewById(R.id.quantity1)).setText("2");
        EditText kg = dialog.getDialog().findViewById(R.id.etKg);
        // A lone dot is not a number, so the first save must be refused.
        kg.setText(".");
        dialog.getDialog().findViewById(R.id.btnSave).performClick();
        AppHost.idle();
        assertTrue(dialog.getDialog().isShowing() && kg.getError() != null); // no number yet: the field says so
        kg.setText("30");
        dialog.getDialog().findViewById(R.id.btnSave).performClick();
        AppHost.idle();
        assertTrue(AppHost.waitFor(() -> {
            try {
                JSONArray shipments = AppHost.serverState().getJSONObject("state").getJSONArray("shipments");
                // Only the last entry is checked, so the new shipment is expected at the end of
                // the server's list. An empty list gives index -1, and the resulting exception
                // counts as not yet.
                JSONObject last = shipments.getJSONObject(shipments.length() - 1);
                return "Új Ügyfél Kft.".equals(last.getJSONObject("customer").getString("name"))
                        && "Sopron".equals(last.getJSONObject("customer").getString("city"));
            } catch (Exception e) {
                return false;
            }
        }, 20000));

        shadowOf(takeOver).clickMenuItem(R.id.action_close);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Closing asks first, and the message shown must be the app's close confirmation text.
        assertEquals(takeOver.getString(R.string.closeTakeOverConfirmation), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // Completion is read from the app's local data: the speditor's name must be among the
        // finished take-overs.
        assertTrue(AppHost.waitFor(() -> Data.getSpeditorTakeOverFinished().contains("Alfa Logisztika"), 20000));
    }
}
