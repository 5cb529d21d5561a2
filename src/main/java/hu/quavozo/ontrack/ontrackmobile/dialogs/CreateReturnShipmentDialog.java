/*
 * Edits the weight, package quantity and package type of a shipment's returned cargo and reports
 * them through a listener. newInstance stores two indexes, and initArgs uses them to pick the
 * shipment from Data.vehicleShipments. init then prefills the fields from that shipment and wires
 * the buttons. Save parses the numbers and passes them on with the package type and the barcode
 * text. Cancel passes fixed -1 values. initArgs has to run before init, because init reads
 * shipment.
 */
package hu.quavozo.ontrack.ontrackmobile.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.models.Cargo;
import hu.quavozo.ontrack.ontrackmobile.models.PackageWrapperEntry;
import hu.quavozo.ontrack.ontrackmobile.models.Shipment;

public class CreateReturnShipmentDialog extends DialogFragment {
    public static final String EXTRA_VEHICLE_SHIPMENT_INDEX = "vehicle_shipment_index";
    public static final String EXTRA_SHIPMENT_INDEX = "shipment_index";

    public interface ReturnShipmentChangeListener {
        void onReturnShipmentChanged(double kg, double quantity, String packageType, String barcodes);
    }

    private ReturnShipmentChangeListener returnShipmentChangeListener;

    private EditText eKg, eQuantity, ePackageType;

    /**
     * Package-private. It is set from the arguments in initArgs and read in init.
     */
    Shipment shipment;

    /**
     * The indexes are resolved only when the view is built, so they point at whatever sits at
     * those positions in Data.vehicleShipments at that time.
     */
    public static CreateReturnShipmentDialog newInstance(int vehicleShipmentIndex, int shipmentIndex) {
        var fragment = new CreateReturnShipmentDialog();

        var args = new Bundle();
        args.putInt(EXTRA_VEHICLE_SHIPMENT_INDEX, vehicleShipmentIndex);
        args.putInt(EXTRA_SHIPMENT_INDEX, shipmentIndex);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_return_shipment, null);
        initDialog();
        initArgs();
        init(view);

        return view;
    }

    private void initDialog() {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    private void initArgs() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            int vehicleShipmentIndex = arguments.getInt(EXTRA_VEHICLE_SHIPMENT_INDEX);
            int shipmentIndex = arguments.getInt(EXTRA_SHIPMENT_INDEX);
            shipment = Data.vehicleShipments.get(vehicleShipmentIndex).getShipment(shipmentIndex);
        }
    }

    private void init(View view) {
        View btnCancel = view.findViewById(R.id.btnCancel);
        View btnSave = view.findViewById(R.id.btnSave);

        eKg = view.findViewById(R.id.etKg);
        eQuantity = view.findViewById(R.id.etQuantity);
        ePackageType = view.findViewById(R.id.etPackageType);
        TextView barcodesView = view.findViewById(R.id.barcodes);

        btnCancel.setOnClickListener(v -> {
            if (returnShipmentChangeListener != null) {
                // Cancel still calls the listener, with -1 for both numbers, a null type and empty
                // barcodes, so the receiver can tell it apart from Save.
                returnShipmentChangeListener.onReturnShipmentChanged(-1, -1, null, "");
            }
            dismiss();
        });

        btnSave.setOnClickListener(v -> {
            String kg = eKg.getText().toString();
            if ("".equals(kg)) {
                // An empty field counts as zero rather than as an error; the quantity field is
                // handled the same way below.
                kg = "0.0";
            }
            String quantity = eQuantity.getText().toString();
            if ("".equals(quantity)) {
                quantity = "0.0";
            }
            String packageType = ePackageType.getText().toString();
            // Lines of the barcodes view are joined with commas, e.g. "A1\nB2" becomes "A1,B2".
            String barcodes = barcodesView.getText().toString().replace(System.getProperty("line.separator"), ",");

            // A decimal comma counts as a point. A field that is still no number gets an error and
            // the dialog stays open.
            double kgValue;
            double quantityValue;
            try {
                kgValue = Double.parseDouble(kg.replace(',', '.'));
            } catch (NumberFormatException e) {
                eKg.setError(getText(R.string.invalidNumber));
                return;
            }
            try {
                quantityValue = Double.parseDouble(quantity.replace(',', '.'));
            } catch (NumberFormatException e) {
                eQuantity.setError(getText(R.string.invalidNumber));
                return;
            }

            // The listener is optional; without one, Save just closes the dialog.
            if (returnShipmentChangeListener != null) {
                returnShipmentChangeListener.onReturnShipmentChanged(kgValue, quantityValue, packageType, barcodes);
            }
            dismiss();
        });

        // Without a returned cargo that has packages, the fields start from the shipment's own
        // cargo: its weight, and its first package's quantity and type. Quantity and type stay
        // empty when that cargo has no packages.
        if (shipment.getReturnedCargo() == null || shipment.getReturnedCargo().getPackageList() == null || shipment.getReturnedCargo().getPackageList().isEmpty()) {
            Cargo cargo = shipment.getCargo();
            eKg.setText(Double.toString(cargo.getKg()));
            if (!cargo.getPackageList().isEmpty()) {
                PackageWrapperEntry packageWrapperEntry = cargo.getPackageList().get(0);
                eQuantity.setText(Double.toString(packageWrapperEntry.getQuantity()));
                ePackageType.setText(packageWrapperEntry.getType());
            }
        } else {
            Cargo returnedCargo = shipment.getReturnedCargo();
            eKg.setText(Double.toString(returnedCargo.getKg()));
            PackageWrapperEntry packageWrapperEntry = returnedCargo.getPackageList().get(0);
            // The returned quantity is shown as a whole number, e.g. 3.0 as "3" and 2.7 as "2",
            // while the other branch shows "3.0".
            eQuantity.setText(Integer.toString((int) packageWrapperEntry.getQuantity()));
            ePackageType.setText(packageWrapperEntry.getType());
        }
    }


    /**
     * Like the other fragments' listeners, this is not stored in the arguments.
     */
    public void setReturnShipmentChangedListener(ReturnShipmentChangeListener returnShipmentChangeListener) {
        this.returnShipmentChangeListener = returnShipmentChangeListener;
    }
}
