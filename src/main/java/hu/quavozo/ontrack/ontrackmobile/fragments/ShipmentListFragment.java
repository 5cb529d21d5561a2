/*
 * Lists the shipments of one vehicle shipment, chosen by its index into the shared
 * Data.vehicleShipments list and passed in through the fragment arguments. onCreateView reads that
 * index and sets up the list and its click handler. onResume rebuilds the adapter from Data and
 * subscribes to CommunicationService refresh and sync actions, and onPause unsubscribes. onAction
 * then rebuilds the list on the UI thread. Tapping a row opens ShowShipmentActivity with both
 * indices, sometimes after an ETA warning dialog.
 */
package hu.quavozo.ontrack.ontrackmobile.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.activities.ShowShipmentActivity;
import hu.quavozo.ontrack.ontrackmobile.adapters.ShipmentAdapter;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.models.Shipment;
import hu.quavozo.ontrack.ontrackmobile.models.ShipmentTask;
import hu.quavozo.ontrack.ontrackmobile.services.CommunicationService;

import java.util.List;

public class ShipmentListFragment extends Fragment implements CommunicationService.ActionListener {

    private static final String VEHICLE_SHIPMENT_INDEX = "vehicle_shipment_index";

    private ShipmentAdapter adapter;
    /**
     * Stays -1 when no argument is supplied; init hides the list in that case.
     */
    private int vehicleShipmentIndex = -1;

    /**
     * Storing the index in the arguments Bundle rather than a field lets it survive the framework
     * re-creating the fragment.
     */
    public static ShipmentListFragment newInstance(int vehicleShipmentIndex) {
        ShipmentListFragment shipmentListFragment = new ShipmentListFragment();
        Bundle args = new Bundle();
        args.putInt(VEHICLE_SHIPMENT_INDEX, vehicleShipmentIndex);
        shipmentListFragment.setArguments(args);
        return shipmentListFragment;
    }

    /**
     * initArgs must run before init, because init uses vehicleShipmentIndex to choose the list
     * contents.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get the view
        View view = View.inflate(getActivity(), R.layout.fragment_shipment_list, null);

        // Initialize the arguments
        initArgs();

        // Initialize views
        init(view);

        return view;
    }

    /**
     * Rebuilding the adapter on every resume makes the list match Data as it is now. Listeners are
     * registered only while resumed and paired with removeListeners in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Fill the shipment list
        ListView shipmentList = getView().findViewById(R.id.shipmentList);

        // An index past the end, for example after the vehicle shipment list shrank, hides the
        // list.
        if (vehicleShipmentIndex < Data.vehicleShipments.size()) {
            List<Shipment> shipments = Data.vehicleShipments.get(vehicleShipmentIndex).getShipments();

            if (shipments.isEmpty()) {
                shipmentList.setVisibility(View.GONE);
            } else {
                adapter = new ShipmentAdapter(getActivity(), shipments);
                shipmentList.setAdapter(adapter);
                shipmentList.setVisibility(View.VISIBLE);
            }
        } else {
            shipmentList.setVisibility(View.GONE);
        }

        initListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The action names must match those in initListeners exactly, or the fragment stays
        // subscribed after it is paused.
        removeListeners();
    }

    private void removeListeners() {
        CommunicationService.removeListener("ACTION_VEHICLE_SHIPMENT_REFRESHED", this);
        CommunicationService.removeListener("ACTION_SYNC_COMPLETE", this);
    }

    private void initListeners() {
        CommunicationService.addListener("ACTION_VEHICLE_SHIPMENT_REFRESHED", this);
        CommunicationService.addListener("ACTION_SYNC_COMPLETE", this);
    }

    private void init(View view) {
        // Initialize the shipment list
        ListView shipmentList = view.findViewById(R.id.shipmentList);

        // Initialize the shipment list click listener
        shipmentList.setOnItemClickListener((parent, clickedView, position, id) -> {
            if (vehicleShipmentIndex < Data.vehicleShipments.size()) {
                ShipmentTask task = Data.vehicleShipments.get(vehicleShipmentIndex).getShipment(position).getExternalShipmentTask();
                // Rows with no external task, or whose task type is ON_ROAD (case-insensitive), do
                // nothing when tapped.
                if (task == null || "ON_ROAD".equalsIgnoreCase(task.getType())) return;
                // The warning appears only when the task has a positive ETA appropriateness, no
                // reported expected arrive time, and a type other than FROM_CUSTOMER
                // (case-sensitive here). For example, 600 seconds, a null ETA and type TO_CUSTOMER
                // shows the dialog, and OK then opens the shipment anyway.
                if (task.getEtaAppropriatenessSeconds() > 0 && task.getReportedExpectedArriveTime() == null && !"FROM_CUSTOMER".equals(task.getType())) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(getString(R.string.reportedETAWarning))
                            .setNeutralButton(
                                    getString(R.string.ok),
                                    (d, w) -> showShipment(position)
                            )
                            .show();
                } else {
                    showShipment(position);
                }
            } else {
                // A tap after the vehicle shipment index has fallen out of range hides the list.
                shipmentList.setVisibility(View.GONE);
            }
        });

        // Set view contents
        if (vehicleShipmentIndex >= 0 && vehicleShipmentIndex < Data.vehicleShipments.size()) {
            List<Shipment> shipments = Data.vehicleShipments.get(vehicleShipmentIndex).getShipments();

            if (shipments.isEmpty()) {
                shipmentList.setVisibility(View.GONE);
            } else {
                adapter = new ShipmentAdapter(getActivity(), shipments);
                shipmentList.setAdapter(adapter);
            }
        } else {
            shipmentList.setVisibility(View.GONE);
        }
    }

    /**
     * Only the two indices are sent, and the receiving activity looks the shipment up in Data
     * again.
     */
    private void showShipment(int shipmentIndex) {
        startActivity(new Intent(getActivity(), ShowShipmentActivity.class)
                .putExtra("EXTRA_VEHICLE_SHIPMENT_INDEX", vehicleShipmentIndex)
                .putExtra("EXTRA_SHIPMENT_INDEX", shipmentIndex));
    }

    private void initArgs() {
        Bundle args = getArguments();
        if (args != null) {
            // A Bundle without the key yields -1.
            vehicleShipmentIndex = args.getInt(VEHICLE_SHIPMENT_INDEX, -1);
        }
    }

    @Override
    public void onAction(String action, Bundle extras) {
        extras.getBoolean("error", false);
        // Both actions are handled the same way, by reloading the list from Data.
        if (action.equals("ACTION_VEHICLE_SHIPMENT_REFRESHED") ||
                action.equals("ACTION_SYNC_COMPLETE")) {
            // Fill the shipment list
            if (adapter != null) {
                // The UI update is posted to the UI thread, and it happens only once an adapter
                // has already been set by a non-empty list.
                getActivity().runOnUiThread(() -> {
                    if (vehicleShipmentIndex < Data.vehicleShipments.size()) {
                        List<Shipment> shipments = Data.vehicleShipments.get(vehicleShipmentIndex).getShipments();
                        ListView shipmentList = getView().findViewById(R.id.shipmentList);
                        if (shipments.isEmpty()) {
                            shipmentList.setVisibility(View.GONE);
                        } else {
                            adapter = new ShipmentAdapter(getActivity(), shipments);
                            shipmentList.setAdapter(adapter);
                            shipmentList.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    }

}
