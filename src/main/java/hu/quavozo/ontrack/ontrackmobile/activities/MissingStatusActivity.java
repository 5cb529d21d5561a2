/*
 * Lists, under each vehicle shipment's name, the client city and name of each shipment that is not
 * in an end state, skipping depot runs entirely. The user then either cancels or confirms, and the
 * choice is returned to the caller only as the result code. Data.vehicleShipments is read while
 * holding its lock.
 */
package hu.quavozo.ontrack.ontrackmobile.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.models.Customer;
import hu.quavozo.ontrack.ontrackmobile.models.STStatus;
import hu.quavozo.ontrack.ontrackmobile.models.Shipment;
import hu.quavozo.ontrack.ontrackmobile.models.VehicleShipment;

public class MissingStatusActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_missing_status);

        TextView tasksText = findViewById(R.id.tasks);

        StringBuilder text = new StringBuilder();
        // Holding the shared list's monitor keeps code that synchronizes on the same list from
        // changing it during the iteration.
        synchronized (Data.vehicleShipments) {
            text.append(getString(R.string.tasksWithoutEnState));
            text.append("\n\n");

            for(VehicleShipment vehicleShipment : Data.vehicleShipments) {
                //kilistázzuk a nem depó VS-ek nem végállapotú szállítmányait
                int runStart = text.length();
                text.append(vehicleShipment.getName() + "\n");
                int shipmentsStart = text.length();
                for (Shipment shipment: vehicleShipment.getShipments()) {
                    // The depot check is per shipment but depends only on the run, so a depot run
                    // adds no lines and its name is removed below.
                    if (!vehicleShipment.isDepot() && !STStatus.isEndState(shipment.getLastStatus())) {
                        text.append("  ");
                        Customer customer = shipment.getClient();
                        text.append(customer.getCity());
                        text.append(", ");
                        text.append(customer.getName());
                        text.append("\n");
                    }
                }
                // A run with nothing listed under it loses its name line too.
                if (text.length() == shipmentsStart) {
                    text.setLength(runStart);
                }
            }
        }
        tasksText.setText(text.toString());
    }

    public void cancel(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    public void logout(View view) {
        // logout reports RESULT_OK and cancel reports RESULT_CANCELED; what follows is left to the
        // calling activity.
        setResult(RESULT_OK);
        finish();
    }
}
