/*
 * Shows a dialog summarising one vehicle run: task counts, shipping date, weights, distance, run
 * name, plates, cash-on-delivery total, pending image count, optimisation state and a wrapper
 * summary. The run is found by the list index passed in the arguments, and onCreateView only fills
 * the views when that run and its shipment list exist. Counts, weights and the cash-on-delivery
 * sum come from the run that Data reports as chosen, while the other fields come from the indexed
 * run. The wrapper line is filled later: onResume registers for wrapper actions and requests a
 * summary, onAction writes the reply on the UI thread, and onPause unregisters.
 */
package hu.quavozo.ontrack.ontrackmobile.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import hu.quavozo.ontrack.ontrackmobile.Common;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.database.ImageCache;
import hu.quavozo.ontrack.ontrackmobile.models.Shipment;
import hu.quavozo.ontrack.ontrackmobile.models.VehicleShipment;
import hu.quavozo.ontrack.ontrackmobile.services.CommunicationService;
import hu.quavozo.ontrack.ontrackmobile.services.managers.CommunicationServiceManager;

import java.text.SimpleDateFormat;
import java.util.Collections;

public class VehicleShipmentDataFragment extends DialogFragment implements CommunicationService.ActionListener {

    /**
     * Argument key under which newInstance stores the position in Data.vehicleShipments and
     * initArgs reads it back.
     */
    private static final String VEHICLE_SHIPMENT_INDEX = "vehicle_shipment_index";

    private TextView tasks;
    private TextView shippingDate;
    private TextView sumWeight;
    private TextView sumDistance;
    private TextView runName;
    private TextView plateNumber;
    private TextView cod;
    private TextView imagesToUpload;
    private TextView optimized;
    private TextView wrappers;

    /**
     * Run found by index in initArgs; it stays null when the arguments are missing or the index is
     * out of range.
     */
    private VehicleShipment vehicleShipment;

    /**
     * Set once in onCreateView; when false, onResume dismisses the dialog instead of registering
     * for wrapper updates.
     */
    private boolean initOk;

    public static VehicleShipmentDataFragment newInstance(int vehicleShipmentIndex) {
        VehicleShipmentDataFragment fragment = new VehicleShipmentDataFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(VEHICLE_SHIPMENT_INDEX, vehicleShipmentIndex);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.fragment_vehicle_shipment, null);

        // requestWindowFeature has to be called before the window content is set, so the title bar
        // is removed here rather than after the dialog is shown.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        initArgs();

        // Both the run and its shipment list must exist; otherwise a toast reports missing data
        // and the view is returned with its fields unfilled.
        initOk = vehicleShipment != null && vehicleShipment.getShipments() != null;

        if (initOk) {
            init(view);
            showData();
        } else
            Common.showTextWithToast(getActivity(), getString(R.string.dataNotFound), Toast.LENGTH_LONG);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A dialog whose data was not found is closed at its first resume, after the toast from
        // onCreateView has been posted.
        if (!initOk)
            dismiss();
        else {
            // Registering before the request below means the reply finds this listener; onPause
            // removes it again.
            CommunicationService.addListener("ACTION_WRAPPERS", this);

            VehicleShipment vehicleShipment = Data.getChosenVehicleShipment();

            if (vehicleShipment == null)
                dismiss();
            else {
                String runId = vehicleShipment.getId();
                // The chosen run's id is sent with the summary request, and the answer arrives
                // later through onAction.
                CommunicationServiceManager.getInstance().getWrappersSummary(runId);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering on pause stops the static listener list from calling a dialog that is no
        // longer in front.
        CommunicationService.removeListener("ACTION_WRAPPERS", this);
    }

    private void initArgs() {
        Bundle args = getArguments();
        if (args != null) {
            int vehicleShipmentIndex = args.getInt(VEHICLE_SHIPMENT_INDEX, -1);

            // Any index outside 0 to size minus 1, including the -1 default for a missing key,
            // leaves vehicleShipment null.
            if (vehicleShipmentIndex >= 0 && vehicleShipmentIndex < Data.vehicleShipments.size())
                vehicleShipment = Data.vehicleShipments.get(vehicleShipmentIndex);
        }
    }

    private void init(View view) {
        tasks = view.findViewById(R.id.tasks);
        shippingDate = view.findViewById(R.id.shippingDate);
        sumWeight = view.findViewById(R.id.sumWeight);
        sumDistance = view.findViewById(R.id.sumDistance);
        runName = view.findViewById(R.id.name);
        plateNumber = view.findViewById(R.id.plateNumber);
        cod = view.findViewById(R.id.cod);
        imagesToUpload = view.findViewById(R.id.imagesToUpload);
        optimized = view.findViewById(R.id.optimized);
        wrappers = view.findViewById(R.id.wrappers);
    }

    private void showData() {
        // Counts, weights and the cash-on-delivery sum below use this chosen run, while the date,
        // distance, name, plates and polyline use the indexed vehicleShipment.
        VehicleShipment chosenVehicleShipment = Data.getChosenVehicleShipment();
        if (chosenVehicleShipment == null) {
            dismiss();
            return;
        }

        tasks.setVisibility(View.VISIBLE);
        String taskText = getString(R.string.tasks) + ": ";
        String taskText2 = "";
        // With 3 deliveries and 2 pickups the text is the label followed by each part on its own
        // indented line; with only one kind the count stays on the label's line, and with none
        // only the label shows.
        if (chosenVehicleShipment.getDownCount() > 0) {
            if (chosenVehicleShipment.getUpCount() > 0)
                taskText2 += "\n  ";

            taskText2 += chosenVehicleShipment.getDownCount() + " x " + getString(R.string.delivery);
        }
        if (chosenVehicleShipment.getUpCount() > 0) {
            if (!taskText2.equals(""))
                taskText2 += "\n  ";

            taskText2 += chosenVehicleShipment.getUpCount() + " x " + getString(R.string.pickup);
        }

        taskText += taskText2;
        tasks.setText(taskText);

        // Formats the date as year, month and day, each followed by a dot, in the device's default
        // locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd.");
        shippingDate.setText(getString(R.string.shippingDate) + ": " + sdf.format(vehicleShipment.getShippingDate()));

        sumWeight.setVisibility(View.VISIBLE);
        String upAndDownWeightText = getString(R.string.weight) + ": ";

        // Both weight lines are always shown, even when a weight is zero, each on its own line
        // under the label.
        String downWeightText = "\n " + chosenVehicleShipment.getDownWeight() + " kg " + getString(R.string.delivery);
        String upWeightText = "\n " + chosenVehicleShipment.getUpWeight() + " kg " + getString(R.string.pickup);
        upAndDownWeightText += downWeightText + upWeightText;
        sumWeight.setText(upAndDownWeightText);

        if (vehicleShipment.getMeters() > 0) {
            // Meters are rounded to the nearest whole kilometre: 12500 m gives 13 km and 12499 m
            // gives 12 km; zero or a negative value hides the line.
            int km = (int) Math.round(vehicleShipment.getMeters() / 1000.0);
            sumDistance.setText(getString(R.string.sumDistance) + ": " + km + " km");
            sumDistance.setVisibility(View.VISIBLE);
        } else
            sumDistance.setVisibility(View.GONE);

        String name = vehicleShipment.getName();
        if (name != null) {
            runName.setText(getString(R.string.runName) + " " + name);
            runName.setVisibility(View.VISIBLE);
        } else
            runName.setVisibility(View.GONE);

        String plateNumberText = "";

        // Without a vehicle plate the whole line is hidden, even when a trailer plate exists.
        if (vehicleShipment.getVehicle() == null || vehicleShipment.getVehicle().getPlateNumber() == null)
            plateNumber.setVisibility(View.GONE);
        else {
            plateNumberText = vehicleShipment.getVehicle().getPlateNumber();

            // The trailer plate is appended after a comma unless it is missing or empty.
            if (vehicleShipment.getTrailer() != null && vehicleShipment.getTrailer().getPlateNumber() != null
                    && !"".equals(vehicleShipment.getTrailer().getPlateNumber()))
                plateNumberText += ", " + vehicleShipment.getTrailer().getPlateNumber();

            plateNumber.setText(getString(R.string.plateNumber) + ": " + plateNumberText);
            plateNumber.setVisibility(View.VISIBLE);

        }

        float cashOnDeliveryAsFloat = 0;
        // Only shipments with an external shipment task count toward the sum. The line is hidden
        // unless the total is positive. A chosen run without a shipment list sums to nothing.
        for (Shipment shipment : chosenVehicleShipment.getShipments() == null
                ? Collections.<Shipment>emptyList() : chosenVehicleShipment.getShipments()) {
            if (shipment.getExternalShipmentTask() != null)
                cashOnDeliveryAsFloat += shipment.getCODAndPrice();
        }
        if (cashOnDeliveryAsFloat > 0) {
            // The total goes through float string conversion, so a sum of 1500 appears as 1500.0
            // before the currency suffix.
            cod.setText(getString(R.string.cashOnDelivery) + ": " + cashOnDeliveryAsFloat + " Ft");
            cod.setVisibility(View.VISIBLE);
        } else {
            cod.setVisibility(View.GONE);
        }

        // The cached image count is appended straight after the label text, with no separator
        // added.
        imagesToUpload.setText(getText(R.string.imagesToUpload) + String.valueOf(ImageCache.imageCountInCache()));

        // Having a polyline is what marks the run as optimized in this dialog.
        if (vehicleShipment.hasPolyline()) {
            optimized.setText(getString(R.string.optimized));
            optimized.setVisibility(View.VISIBLE);
        } else {
            optimized.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAction(String action, Bundle extras) {
        // Only wrapper actions are handled; extras must be non-null, and a missing EXTRA_WRAPPER
        // shows as an empty value.
        if (action.equals("ACTION_WRAPPERS")) {
            final String wrapper = extras.getString("EXTRA_WRAPPER", "");
            // TextViews may only be changed on the UI thread, so the update is posted through
            // runOnUiThread.
            getActivity().runOnUiThread(() -> wrappers.setText(getString(R.string.wrapperDiff) + ": " + wrapper));
        }
    }

}
