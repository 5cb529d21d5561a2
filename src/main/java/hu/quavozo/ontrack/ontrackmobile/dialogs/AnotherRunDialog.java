/*
 * Shows a title-less dialog that requests details of another run for a shipment task and prints
 * the driver name, plate number and trailer plate number on one text line. newInstance stores the
 * two ids as fragment arguments, onCreate reads them back, and onCreateView binds the text view.
 * Each resume registers the dialog as listener for ACTION_ANOTHER_RUN and starts the request, and
 * each pause removes the listener. The static display method turns the reply bundle into text and
 * takes the activity and text view as parameters.
 */
package hu.quavozo.ontrack.ontrackmobile.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;

import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.services.CommunicationService;
import hu.quavozo.ontrack.ontrackmobile.services.managers.CommunicationServiceManager;

import java.util.ArrayList;
import java.util.Map;

public class AnotherRunDialog extends DialogFragment implements CommunicationService.ActionListener {

    private static final String ARG_SHIPMENT_ID = "shipmentId";
    private static final String ARG_SHIPMENT_TASK_ID = "shipmentTaskId";

    private String shipmentId;
    private String shipmentTaskId;
    private TextView anotherRunInfo;

    public AnotherRunDialog() {
        // Required empty public constructor
    }

    /**
     * The ids travel in the argument Bundle because the system recreates fragments through the
     * empty constructor, and the arguments are restored with it.
     */
    public static AnotherRunDialog newInstance(String shipmentId, String shipmentTaskId) {
        AnotherRunDialog fragment = new AnotherRunDialog();
        Bundle args = new Bundle();
        args.putString(ARG_SHIPMENT_ID, shipmentId);
        args.putString(ARG_SHIPMENT_TASK_ID, shipmentTaskId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both ids stay null and are passed as null to getAnotherRun on resume.
        if (getArguments() != null) {
            shipmentId = getArguments().getString(ARG_SHIPMENT_ID);
            shipmentTaskId = getArguments().getString(ARG_SHIPMENT_TASK_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // getDialog() is only non-null when the fragment is shown as a dialog, so this fragment
        // must be opened that way.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_another_run_dialog, container, false);
        anotherRunInfo = view.findViewById(R.id.anotherRunInfo);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered before the request starts, so a reply that comes back at once
        // already has a receiver.
        CommunicationService.addListener("ACTION_ANOTHER_RUN", this);
        // Adatlekérés indítása.
        CommunicationServiceManager.getInstance()
                .getAnotherRun(shipmentId, shipmentTaskId);
    }

    @Override
    public void onPause() {
        super.onPause();
        CommunicationService.removeListener("ACTION_ANOTHER_RUN", this);
    }

    @Override
    public void onAction(String action, Bundle extras) {
        // Hands the reply to display along with this dialog's host activity and bound text view.
        AnotherRunDialog.display(action, extras, getActivity(), anotherRunInfo);
    }

    public static void display(String action, Bundle extras, Activity activity, TextView anotherRunInfo) {
        // Any other action name is ignored and leaves the text unchanged.
        if (action.equals("ACTION_ANOTHER_RUN")) {
            // Hibaüzenetének kinyerése
            if (extras.getBoolean("error", false)) {
                // The reply may come on a background thread, so the text is set on the UI thread.
                activity.runOnUiThread(() -> anotherRunInfo.setText(activity.getString(R.string.anotherRun) + " " +
                        activity.getString(R.string.dataNotFound)));
            } else {
                // Paraméterek kinyerése
                String anotherRunJson = extras.getString("EXTRA_ANOTHER_RUN", "");

                activity.runOnUiThread(() -> {
                    // Gson returns null for the empty default string, so a reply without
                    // EXTRA_ANOTHER_RUN shows the dataNotFound text.
                    Map anotherRun = new Gson().fromJson(anotherRunJson, Map.class);

                    if (anotherRun == null || anotherRun.isEmpty()) {
                        anotherRunInfo.setText(activity.getString(R.string.anotherRun) + " " +
                                activity.getString(R.string.dataNotFound));
                    } else {
                        // Only fields that are present are joined, so driverName "A", plateNumber
                        // "B" and no trailer plate give the anotherRun label, a space, then "A,
                        // B".
                        ArrayList textList = new ArrayList<>();

                        String driverName = (String) anotherRun.get("driverName");
                        if (driverName != null) {
                            textList.add(driverName);
                        }

                        String plateNumber = (String) anotherRun.get("plateNumber");
                        if (plateNumber != null) {
                            textList.add(plateNumber);
                        }

                        String trailerPlateNumber = (String) anotherRun.get("trailerPlateNumber");
                        if (trailerPlateNumber != null) {
                            textList.add(trailerPlateNumber);
                        }

                        // When none of the three fields is present, the label is followed by a
                        // space and nothing else.
                        anotherRunInfo.setText(activity.getString(R.string.anotherRun) + " " +
                                TextUtils.join(", ", textList));
                    }
                });
            }
        }
    }
}
