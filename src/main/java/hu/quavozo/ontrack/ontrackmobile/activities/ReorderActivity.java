/*
 * Lets the user reorder the shipments of the chosen vehicle shipment by dragging, then save that
 * order. Each resume rebuilds itemArray from Data, pairing each shipment with its index in the
 * source list, sorts it and binds it to a DragListView through ItemAdapter. Save passes the task
 * ids, in the current itemArray order, to reorderRunWithTimeWindows and returns RESULT_OK. Cancel
 * or Back leaves the RESULT_CANCELED set in onCreate. If no vehicle shipment is chosen, the screen
 * closes on resume.
 */
package hu.quavozo.ontrack.ontrackmobile.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;

import hu.quavozo.ontrack.ontrackmobile.Common;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.adapters.ItemAdapter;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.models.STStatus;
import hu.quavozo.ontrack.ontrackmobile.models.Shipment;
import hu.quavozo.ontrack.ontrackmobile.models.ShipmentTask;
import hu.quavozo.ontrack.ontrackmobile.models.VehicleShipment;
import hu.quavozo.ontrack.ontrackmobile.services.managers.CommunicationServiceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ReorderActivity extends Activity {

    private DragListView dragListView;

    /**
     * Rows shown in the list. The Long is the shipment's index in the source list. reverse and
     * save both read this same list.
     */
    private List<Pair<Long, Shipment>> itemArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reorder);

        // Default result, so any exit other than a successful save reports cancellation.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Data.getChosenVehicleShipment() == null) {
            finish();
        } else {
            dragListView = findViewById(R.id.drag_list_view);

            // Rebuilt on every resume, so unsaved changes are dropped when the screen comes back
            // from the background.
            itemArray = new ArrayList<>();
            List<Shipment> shipments = Data.getChosenVehicleShipment().getShipments();
            for (int i = 0; i < shipments.size(); i++) {
                Shipment shipment = shipments.get(i);
                itemArray.add(Pair.create(Long.valueOf(i), shipment));
            }
            // finished tasks first by their end date, then the rest by ordinal
            Collections.sort(itemArray, new Comparator<Pair<Long, Shipment>>() {

                // Orders dates with nulls last, so a dated (finished) task sorts before any
                // undated one. For example, (date, null) gives -1.
                private int compare(Date d1, Date d2) {
                    if (d1 == null && d2 == null) {
                        return 0;
                    } else if (d1 == null) {
                        return 1;
                    } else if (d2 == null) {
                        return -1;
                    } else {
                        return d1.compareTo(d2);
                    }
                }

                @Override
                public int compare(Pair<Long, Shipment> o1, Pair<Long, Shipment> o2) {
                    ShipmentTask st1 = o1.second.getExternalShipmentTask();
                    ShipmentTask st2 = o2.second.getExternalShipmentTask();
                    // The last status in the list is taken as the task's current status.
                    STStatus curStatus1 = st1.getStatuses().get(st1.getStatuses().size() - 1);
                    STStatus curStatus2 = st2.getStatuses().get(st2.getStatuses().size() - 1);

                    // Only end-state statuses contribute a date, so all unfinished tasks compare
                    // as equal at this step.
                    Date d1 = STStatus.isEndState(curStatus1) ? curStatus1.getDate() : null;
                    Date d2 = STStatus.isEndState(curStatus2) ? curStatus2.getDate() : null;
                    int c = compare(d1, d2);
                    // Ties, including two unfinished tasks, fall back to ordinal. For example,
                    // ordinals 3 and 1 put the second task first.
                    if (c == 0) {
                        return Integer.compare(st1.getOrdinal(), st2.getOrdinal());
                    }
                    return c;
                }
            });

            ItemAdapter listAdapter = new ItemAdapter(itemArray, R.layout.list_item_reorder, R.id.text, true);
            dragListView.setAdapter(listAdapter, false);
            dragListView.setLayoutManager(new LinearLayoutManager(this));
            // Limits dragging to vertical movement within the list.
            dragListView.setCanDragHorizontally(false);
            dragListView.setCustomDragItem(new MyDragItem(this, R.layout.list_item_reorder));

            Common.showTextWithToast(getApplicationContext(), this.getString(R.string.setOrder), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this.getApplicationContext());
        inflater.inflate(R.menu.menu_reorder, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.cancel) {
            finish();
            return true;
        }
        // Any other menu item is consumed without doing anything.
        if (itemId != R.id.save) {
            return true;
        }

        // The ids follow the on-screen order after any drag or reverse, and that is the order
        // passed on.
        List<String> stIds = new ArrayList<>();
        for (Pair<Long, Shipment> pair : itemArray) {
            stIds.add(pair.second.getExternalShipmentTask().getId());
        }

        if (stIds.isEmpty()) {
            finish();

        } else {
            // If the chosen shipment has gone since resume, nothing is sent and the screen stays
            // open.
            VehicleShipment vehicleShipment = Data.getChosenVehicleShipment();
            if (vehicleShipment != null) {
                String vsId = vehicleShipment.getId();
                Date shippingDate = vehicleShipment.getShippingDate();
                String vsName = vehicleShipment.getName();
                CommunicationServiceManager.getInstance().reorderRunWithTimeWindows(shippingDate, vsId, vsName, stIds);

                Common.showTextWithToast(getApplicationContext(), this.getString(R.string.saveInProgress), Toast.LENGTH_SHORT);

                // RESULT_OK is set only after the request is handed off. The toast says the save
                // is in progress, not that it is done.
                setResult(RESULT_OK);
                finish();
            }
        }
        return true;
    }

    public void reverse(View view) {
        // Reverses itemArray in place and redraws. The adapter was given this same list at 361, so
        // the view follows the change.
        Collections.reverse(itemArray);
        dragListView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Floating view shown while dragging. It copies the text of the touched row and uses the
     * normal status background colour.
     */
    private static class MyDragItem extends DragItem {

        public MyDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            super.onBindDragView(clickedView, dragView);
            CharSequence text = ((TextView) clickedView.findViewById(R.id.text)).getText();
            ((TextView) dragView.findViewById(R.id.text)).setText(text);
            dragView.setBackgroundColor(dragView.getResources().getColor(R.color.currentStatusBackgroundNormal));
        }
    }
}
