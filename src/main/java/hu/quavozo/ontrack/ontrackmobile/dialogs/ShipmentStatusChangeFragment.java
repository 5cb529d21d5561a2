/*
 * Shows a list of shipment statuses to pick from and passes clicks to a listener supplied by the
 * caller. The errors argument chooses the list: either a copy of Data.errors, or a copy of
 * Data.successBut with the statuses coded st000 and st001 appended after it.
 */
package hu.quavozo.ontrack.ontrackmobile.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.adapters.StatusListAdapter;
import hu.quavozo.ontrack.ontrackmobile.data.Data;

import java.util.ArrayList;
import java.util.List;

public class ShipmentStatusChangeFragment extends DialogFragment {
    public static final String EXTRA_SHIPMENT_INDEX = "shipment_index";
    public static final String EXTRA_SHIPMENT_ERRORS = "shipment_errors";

    private ListView lv;
    private boolean errors;
    private AdapterView.OnItemClickListener onItemClickListener;

    public static ShipmentStatusChangeFragment newInstance(int shipmentIndex, boolean errors) {
        ShipmentStatusChangeFragment frag = new ShipmentStatusChangeFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_SHIPMENT_INDEX, shipmentIndex);
        args.putBoolean(EXTRA_SHIPMENT_ERRORS, errors);
        frag.setArguments(args);
        return frag;
    }

    public ShipmentStatusChangeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.fragment_shipment_error_change, null);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        Bundle args = getArguments();
        if(args != null) {
            errors = args.getBoolean(EXTRA_SHIPMENT_ERRORS, false);
        }

        init(view);

        return view;
    }

    private void init(View view) {
        lv = view.findViewById(R.id.errorList);
        List statuses;
        if(errors) {
            // Copies are made so that adding the two extra statuses does not change the shared
            // lists in Data.
            statuses = new ArrayList<>(Data.errors);
        } else {
            statuses = new ArrayList<>(Data.successBut);
            statuses.add(Data.getStatusByCode("st000"));
            statuses.add(Data.getStatusByCode("st001"));
        }

        StatusListAdapter adapter = new StatusListAdapter(getActivity(), statuses);
        lv.setAdapter(adapter);

        // Reapplies a listener stored before the view existed, since the list is only created
        // here.
        setOnItemClickListener(onItemClickListener);
    }

    /**
     * Can be called before or after the view is built, and returns this for chaining. A null
     * argument keeps the stored listener, but when the list exists it clears the list's listener
     * until the view is next built.
     */
    public ShipmentStatusChangeFragment setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        if(onItemClickListener != null) {
            this.onItemClickListener = onItemClickListener;
        }
        if(lv != null) {
            lv.setOnItemClickListener(onItemClickListener);
        }
        return this;
    }
}
