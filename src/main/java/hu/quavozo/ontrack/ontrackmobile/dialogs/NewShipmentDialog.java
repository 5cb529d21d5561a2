/*
 * Collects a new delivery shipment's customer address, up to three package lines and a weight,
 * validates them and hands the built Shipment to the CompletedListener. The zip and settlement
 * fields autocomplete from two bundled JSON assets and fill each other when a match is unique.
 * Save builds a fresh Shipment on every press. At the first field that fails it returns early,
 * leaving the dialog open, so only a complete shipment reaches the listener before dismissing.
 */
package hu.quavozo.ontrack.ontrackmobile.dialogs;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.adapters.StringAdapter;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.models.Cargo;
import hu.quavozo.ontrack.ontrackmobile.models.Customer;
import hu.quavozo.ontrack.ontrackmobile.models.PackageWrapperEntry;
import hu.quavozo.ontrack.ontrackmobile.models.Shipment;
import hu.quavozo.ontrack.ontrackmobile.models.ShipmentTask;
import hu.quavozo.ontrack.ontrackmobile.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewShipmentDialog extends DialogFragment {
    private static final String EXTRA_SPEDITOR_NAME = "speditor_name";
    /**
     * Stays empty if the dialog has no arguments; if the arguments lack the key, getString yields
     * null.
     */
    private String speditorName = "";
    private CompletedListener completedChangeListener;
    private AutoCompleteTextView zip;
    private AutoCompleteTextView settlement;
    private Spinner spinner1;
    private Spinner spinner2;
    private Spinner spinner3;

    public static NewShipmentDialog newInstance(String speditorName) {
        NewShipmentDialog frag = new NewShipmentDialog();
        Bundle args = new Bundle();
        args.putString(EXTRA_SPEDITOR_NAME, speditorName);
        frag.setArguments(args);
        return frag;
    }

    public interface CompletedListener {
        void onCompleted(Shipment shipment);
    }

    public NewShipmentDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_new_shipment, null);
        initDialog();
        initArgs();
        init(view);

        return view;
    }

    public void setCompletedListener(CompletedListener completedChangeListener) {
        this.completedChangeListener = completedChangeListener;
    }

    private void initDialog() {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    private void initArgs() {
        Bundle args = getArguments();
        if(args != null) {
            speditorName = args.getString(EXTRA_SPEDITOR_NAME);
        }
    }

    private void init(View view) {
        zip = view.findViewById(R.id.zip);
        settlement = view.findViewById(R.id.settlement);
        // Must come after the zip and settlement lookups above, since it attaches adapters and
        // listeners to both fields.
        initAutoCompletion();

        View btnCancel = view.findViewById(R.id.btnCancel);
        View btnSave = view.findViewById(R.id.btnSave);
        spinner1 = view.findViewById(R.id.spinner1);
        // One adapter over Data.wrapperNames backs all three spinners, so they offer the same
        // package types.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, Data.wrapperNames);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner1.setAdapter(spinnerArrayAdapter);

        spinner2 = view.findViewById(R.id.spinner2);
        spinner2.setAdapter(spinnerArrayAdapter);

        spinner3 = view.findViewById(R.id.spinner3);
        spinner3.setAdapter(spinnerArrayAdapter);

        btnCancel.setOnClickListener(v -> dismiss());

        btnSave.setOnClickListener(view1 -> {
            // With no listener set, Save skips all validation and just closes the dialog.
            if(completedChangeListener != null) {
                // Each press builds a new Shipment, so entries added by an earlier, failed press
                // never carry over.
                Shipment shipment = new Shipment();
                Customer customer = new Customer();
                shipment.setCustomer(customer);
                Cargo cargo = new Cargo();
                shipment.setCargo(cargo);
                ShipmentTask task = new ShipmentTask();
                shipment.setExternalShipmentTask(task);
                shipment.setSpeditorName(speditorName);
                shipment.setType("Delivery");
                task.setType("TO_CUSTOMER");
                EditText name = view.findViewById(R.id.name);
                // Length rules, checked in this order: name at least 3 characters, zip at least 4,
                // settlement at least 3; for example "Bp" as a settlement fails with the too-short
                // error.
                if (name.getText().toString().length() > 2) {
                    customer.setName(name.getText().toString());
                } else {
                    // The error appears on the field itself, and the return keeps the dialog open
                    // for correction.
                    name.setError(getText(R.string.tooShort));
                    return;
                }

                // The country is fixed to HU whatever the input.
                customer.setCountry("HU");

                if (zip.getText().toString().length() > 3) {
                    customer.setZip(zip.getText().toString());
                } else {
                    zip.setError(getText(R.string.tooShort));
                    return;
                }

                if (settlement.getText().toString().length() > 2) {
                    customer.setCity(settlement.getText().toString());
                } else {
                    settlement.setError(getText(R.string.tooShort));
                    return;
                }

                EditText street = view.findViewById(R.id.street);
                // The street may be left empty, but if filled it needs at least 4 characters, so
                // lengths 1 to 3 are rejected.
                if (street.getText().length() == 0 || street.getText().toString().length() > 3) {
                    customer.setAddress(street.getText().toString());
                } else {
                    street.setError(getText(R.string.tooShort));
                    return;
                }

                // The || short-circuits: a bad quantity in the first line stops the later lines
                // from being read, and the early return drops the shipment.
                if (!addPwe(view, shipment, spinner1, R.id.quantity1)
                        || !addPwe(view, shipment, spinner2, R.id.quantity2)
                        || !addPwe(view, shipment, spinner3, R.id.quantity3)) {
                    return;
                }

                EditText etKg = view.findViewById(R.id.etKg);
                String kg = etKg.getText().toString();
                // An empty weight field counts as 0 kg, and a decimal comma as a point.
                if ("".equals(kg)) kg = "0";
                try {
                    // For example "12,5" becomes 12.5, while text such as "12kg" is rejected with
                    // the invalid-number error.
                    cargo.setKg(Double.parseDouble(kg.replace(',', '.')));
                } catch (NumberFormatException e) {
                    etKg.setError(getText(R.string.invalidNumber));
                    return;
                }
                // Reached only after every check has passed; the listener receives the shipment
                // with customer, cargo and the external TO_CUSTOMER task already attached.
                completedChangeListener.onCompleted(shipment);
            }
            dismiss();
        });
    }

    /**
     * Loads zip.json, whose keys are zip codes mapped to arrays of settlement names, and
     * city.json, mapped the other way, and turns the keys into suggestion lists. If an asset fails
     * to load or parse, its object stays empty, its suggestions are empty and every later lookup
     * falls into the JSONException handlers.
     */
    private void initAutoCompletion() {
        List<String> zipData = new ArrayList<>();
        JSONObject zipJsonObject  = new JSONObject();
        try {
            String jsonData = Utils.loadAsStringFromAsset(getActivity().getAssets(), "zip.json");
            zipJsonObject = new JSONObject(jsonData);
            Iterator<String> keys = zipJsonObject.keys();
            while(keys.hasNext()) {
                zipData.add(keys.next());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayAdapter<String> zipAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, zipData);
        zip.setAdapter(zipAdapter);

        List<String> cityData = new ArrayList<>();
        JSONObject settlementJsonObject = new JSONObject();
        try {
            String jsonData = Utils.loadAsStringFromAsset(getActivity().getAssets(), "city.json");
            settlementJsonObject = new JSONObject(jsonData);
            Iterator<String> keys = settlementJsonObject.keys();
            while(keys.hasNext()) {
                cityData.add(keys.next());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayAdapter<String> cityAdapter = new StringAdapter(getContext(), android.R.layout.simple_list_item_1, cityData);
        settlement.setAdapter(cityAdapter);

        // Copied into a final variable because the lambdas below can only capture effectively
        // final locals, and zipJsonObject is reassigned inside the try.
        JSONObject finalZipJsonObject = zipJsonObject;
        zip.setOnItemClickListener((parent, view, position, id) -> {
            String key = zipAdapter.getItem(position);
            try {
                JSONArray value = finalZipJsonObject.getJSONArray(key);
                // One settlement for the chosen zip fills the settlement field. Several are
                // instead shown in a long toast near the top, joined by commas with the JSON
                // quotes removed, and the field is left alone.
                if(value.length() == 1){
                    settlement.setText(value.get(0).toString());
                } else {
                    Toast toast = Toast.makeText(getContext(), value.join(", ").replaceAll("\"",""), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP,0, 600);
                    toast.show();

                }
            } catch (JSONException e) {
                // unknown zip code, settlement is left unchanged
            }
        });

        // Typing a zip and leaving the field does the same lookup on the exact text, but only
        // fills the settlement when there is one match, and never shows the toast.
        zip.setOnFocusChangeListener((v, hasFocus) -> {
            if(!hasFocus) {
                String typedZip = zip.getText().toString();
                try {
                    JSONArray value = finalZipJsonObject.getJSONArray(typedZip);
                    if(value.length() == 1) settlement.setText(value.get(0).toString());
                } catch (JSONException e) {
                    // unknown zip code, settlement is left unchanged
                }
            }
        });

        JSONObject finalSettlementJsonObject = settlementJsonObject;
        // Mirror of the zip handlers: a chosen settlement with one zip fills the zip field, and
        // several zips are listed in a toast.
        settlement.setOnItemClickListener((parent, view, position, id) -> {
            String key = cityAdapter.getItem(position);
            try {
                JSONArray value = finalSettlementJsonObject.getJSONArray(key);
                if(value.length() == 1){
                    zip.setText(value.get(0).toString());
                } else {
                    Toast toast = Toast.makeText(getContext(), value.join(", ").replaceAll("\"",""), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP,0, 600);
                    toast.show();

                }
            } catch (JSONException e) {
                // unknown settlement, zip code is left unchanged
            }
        });

        settlement.setOnFocusChangeListener((v, hasFocus) -> {
            if(!hasFocus) {
                String typedSettlement = settlement.getText().toString();
                try {
                    JSONArray value = finalSettlementJsonObject.getJSONArray(typedSettlement);
                    if(value.length() == 1) zip.setText(value.get(0).toString());
                } catch (JSONException e) {
                    // unknown settlement, zip code is left unchanged
                }
            }
        });
    }

    /**
     * Adds one package entry for a spinner with a selection, using the spinner's text as the type.
     * An empty quantity counts as 0. False when the quantity is no number; the field then shows an
     * error.
     */
    private static boolean addPwe(View view, Shipment shipment, Spinner spinner, int quantityId) {
        // A spinner with no selection, for example when Data.wrapperNames is empty, adds nothing
        // and still counts as success.
        if (spinner.getSelectedItem() != null) {
            EditText quantity = view.findViewById(quantityId);
            String quantityText = quantity.getText().toString();
            if ("".equals(quantityText)) quantityText = "0";
            PackageWrapperEntry pwe = new PackageWrapperEntry();
            try {
                pwe.setQuantity(Double.parseDouble(quantityText.replace(',', '.')));
            } catch (NumberFormatException e) {
                quantity.setError(view.getContext().getText(R.string.invalidNumber));
                return false;
            }
            pwe.setType(spinner.getSelectedItem().toString());
            // Entries are appended in spinner order, so the same type chosen twice gives two
            // separate entries.
            shipment.getCargo().getPackageList().add(pwe);
        }
        return true;
    }
}
