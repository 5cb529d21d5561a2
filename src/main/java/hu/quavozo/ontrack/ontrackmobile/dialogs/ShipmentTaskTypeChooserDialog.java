/*
 * Offers four choices, pickup or delivery, each grouped by speditors or by runs, and reports the
 * chosen task types and grouping to the registered listener. Each button passes a first task type,
 * a second type and one of the two group constants, then dismisses. Built on the platform
 * android.app.DialogFragment rather than the androidx one the other dialogs use.
 */
package hu.quavozo.ontrack.ontrackmobile.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.data.Data;

/**
 * A simple {@link DialogFragment} subclass.
 */
public class ShipmentTaskTypeChooserDialog extends DialogFragment {
    /**
     * Passed as the third argument, groupType, to tell the listener how the chosen tasks are
     * grouped.
     */
    public static final String BY_SPEDITORS = "BY_SPEDITORS";
    public static final String BY_RUNS = "BY_RUNS";

    private OnShipmentTypeSelectedListener mListener;

    public static ShipmentTaskTypeChooserDialog newInstance() {
        return new ShipmentTaskTypeChooserDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with the container but not attached to it, since the fragment attaches the view
        // itself.
        View view = inflater.inflate(R.layout.dialog_shipmenttasktype_chooser, container, false);
        initDialog();
        init(view);
        return view;
    }

    private void init(View view) {
        View pickupButtonBySpeditors = view.findViewById(R.id.pickupButtonBySpeditors);
        View pickupButtonByRuns = view.findViewById(R.id.pickupButtonByRuns);
        View deliveryButtonBySpeditors = view.findViewById(R.id.deliveryButtonBySpeditors);
        View deliveryButtonByRuns = view.findViewById(R.id.deliveryButtonByRuns);

        // With no listener set, none of the buttons does anything and the dialog stays open.
        pickupButtonBySpeditors.setOnClickListener(v -> {
            if (mListener != null) {
                // Pickup always pairs FROM_SENDER with FROM_SPEDITOR.
                mListener.onShipmentTypeSelected("FROM_SENDER", "FROM_SPEDITOR", ShipmentTaskTypeChooserDialog.BY_SPEDITORS);
                dismiss();
            }
        });

        pickupButtonByRuns.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onShipmentTypeSelected("FROM_SENDER", "FROM_SPEDITOR", ShipmentTaskTypeChooserDialog.BY_RUNS);
                dismiss();
            }
        });

        deliveryButtonBySpeditors.setOnClickListener(v -> {
            if (mListener != null) {
                // With no account settings loaded the dialog still closes, but the listener is not
                // called.
                if(Data.getAccountSettings() != null) {
                    // Delivery's second type is TO_SPEDITOR only when the account setting asks for
                    // speditor tasks between deliveries; otherwise it is an empty string.
                    String secondType = Data.getAccountSettings().isIncludeToSpeditorTasksBetweenDeliveriesInTakeover() ? "TO_SPEDITOR" : "";
                    mListener.onShipmentTypeSelected("TO_CUSTOMER", secondType, ShipmentTaskTypeChooserDialog.BY_SPEDITORS);
                }
                dismiss();
            }
        });

        deliveryButtonByRuns.setOnClickListener(v -> {
            if (mListener != null) {
                if(Data.getAccountSettings() != null) {
                    String secondType = Data.getAccountSettings().isIncludeToSpeditorTasksBetweenDeliveriesInTakeover() ? "TO_SPEDITOR" : "";
                    mListener.onShipmentTypeSelected("TO_CUSTOMER", secondType, ShipmentTaskTypeChooserDialog.BY_RUNS);
                }
                dismiss();
            }
        });
    }

    private void initDialog() {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    }


    /**
     * Must be set before a button is pressed for the choice to be reported.
     */
    public void setOnShipmentTypeSelected(OnShipmentTypeSelectedListener listener) {
        this.mListener = listener;
    }

    public interface OnShipmentTypeSelectedListener {
        void onShipmentTypeSelected(String firstType, String secondType, String groupType);
    }
}
