/*
 * Collects a depot note, a sender or recipient name and up to seven wrapper type and quantity rows
 * for one shipment task, then writes the chosen wrappers into that shipment and reports the result
 * to a listener. newInstance packs the task's fields into the argument bundle, and onCreateView
 * unpacks them before it wires the views. initWrapperList then pre-fills the rows from whichever
 * shipment list getWrapperList selects. On save, validation runs first, then saveWrappers rewrites
 * that same list in place, then OnFinished is called and the dialog closes. The shipment is looked
 * up again by task id from the shared Data store in each of init, initWrapperList and
 * saveWrappers, instead of being held in a field.
 */
package hu.quavozo.ontrack.ontrackmobile.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import hu.quavozo.ontrack.ontrackmobile.Common;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.models.Cargo;
import hu.quavozo.ontrack.ontrackmobile.models.PackageWrapperEntry;
import hu.quavozo.ontrack.ontrackmobile.models.Shipment;
import hu.quavozo.ontrack.ontrackmobile.models.ShipmentTask;
import hu.quavozo.ontrack.ontrackmobile.models.TaskData;
import hu.quavozo.ontrack.ontrackmobile.models.Wrapper;
import hu.quavozo.ontrack.ontrackmobile.models.WrapperData;
import hu.quavozo.ontrack.ontrackmobile.utils.InputFilterMinMax;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Shown as a non-cancelable dialog, so only the Cancel and Save buttons close it. The listener is
 * kept in a plain field, not in the arguments, and is called only if it has been set.
 */
public class RecipientAndWrappersDialog extends DialogFragment {

    /**
     * Keys for the argument bundle. They are written in newInstance and read back in initArgs.
     */
    private static final String EXTRA_IS_RETURNED = "IS_RETURNED";
    private static final String EXTRA_SHIPMENT_TASK_ID = "shipment_task_id";
    private static final String EXTRA_TASK_TYPE = "taskType";
    private static final String EXTRA_DEPOT_NOTE = "depot_note";
    private static final String EXTRA_SENDER = "sender";
    private static final String EXTRA_RECIPIENT = "recipient";
    private static final String EXTRA_CODE = "code";
    private static final String EXTRA_FROM_MENU = "from_menu";
    private static final String EXTRA_POTENTIAL_RECIPIENTS = "potential_recipients";
    private static final String EXTRA_USE_RETURN_WRAPPER_LIST = "user_return_wrapper_list";
    private static final String EXTRA_IS_TO_BE_ACCOUNTED = "isToBeAccounted";

    /**
     * Copies of the arguments, filled by initArgs before init reads them.
     */
    private boolean isReturned;
    private String shipmentTaskId;
    private String taskType;
    private String depotNote;
    private String sender;
    private String recipient;
    private String code;
    private boolean fromMenu;
    private String[] potentialRecipients;
    private boolean useReturnWrapperList;
    private boolean isToBeAccounted;

    /**
     * View references looked up in init. setItemVisibility and the save handler read them later.
     */
    private EditText eDepotNote;
    private AutoCompleteTextView eSenderPersonForAB;
    private AutoCompleteTextView eRecipient;
    private AutoCompleteTextView etRecipientMenu;
    private EditText palletSpace;
    private ViewGroup returnKgPanel;
    private EditText etReturnKg;
    private TextView titleOfWrappers;

    /**
     * Called once, after a successful save, with the returned flag, the task's note, sender and
     * recipient, and the wrapper data, which saveWrappers may leave null.
     */
    public interface OnFinished {
        void onFinished(boolean isReturned, TaskData taskData, WrapperData wrapperData);
    }

    private OnFinished onFinished;

    /**
     * The shipmentTask is read right away, so it must be non-null. potentialRecipients may be
     * null, which init treats as an empty list.
     */
    public static RecipientAndWrappersDialog newInstance(boolean isReturned, ShipmentTask shipmentTask, String code,
                                                         String[] potentialRecipients, boolean fromMenu,
                                                         boolean useReturnWrapperList, boolean isToBeAccounted) {
        RecipientAndWrappersDialog fragment = new RecipientAndWrappersDialog();

        Bundle args = new Bundle();
        args.putBoolean(EXTRA_IS_RETURNED, isReturned);
        args.putString(EXTRA_SHIPMENT_TASK_ID, shipmentTask.getId());
        args.putString(EXTRA_TASK_TYPE, shipmentTask.getType());
        args.putString(EXTRA_DEPOT_NOTE, shipmentTask.getNotes());
        args.putString(EXTRA_SENDER, shipmentTask.getSenderPersonForAB());
        args.putString(EXTRA_RECIPIENT, shipmentTask.getRecipient());
        args.putString(EXTRA_CODE, code);
        args.putBoolean(EXTRA_FROM_MENU, fromMenu);
        args.putStringArray(EXTRA_POTENTIAL_RECIPIENTS, potentialRecipients);
        args.putBoolean(EXTRA_USE_RETURN_WRAPPER_LIST, useReturnWrapperList);
        args.putBoolean(EXTRA_IS_TO_BE_ACCOUNTED, isToBeAccounted);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initArgs has to run before init, because init branches on fromMenu, taskType, code and
        // the other argument fields.
        View view = View.inflate(getActivity(), R.layout.dialog_recipient_and_wrappers, null);

        initDialog();
        initArgs();
        init(view);

        return view;
    }

    /**
     * getDialog is non-null only when the fragment is shown as a dialog. setCancelable(false)
     * stops the back key and outside touches from dismissing it.
     */
    private void initDialog() {
        Dialog dialog = this.getDialog();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
    }

    /**
     * With no arguments, every field keeps its default of false or null.
     */
    private void initArgs() {
        Bundle args = getArguments();
        if (args != null) {
            isReturned = args.getBoolean(EXTRA_IS_RETURNED);
            shipmentTaskId = args.getString(EXTRA_SHIPMENT_TASK_ID);
            taskType = args.getString(EXTRA_TASK_TYPE, null);
            depotNote = args.getString(EXTRA_DEPOT_NOTE, null);
            sender = args.getString(EXTRA_SENDER);
            recipient = args.getString(EXTRA_RECIPIENT, null);
            code = args.getString(EXTRA_CODE, null);
            potentialRecipients = args.getStringArray(EXTRA_POTENTIAL_RECIPIENTS);
            useReturnWrapperList = args.getBoolean(EXTRA_USE_RETURN_WRAPPER_LIST);
            isToBeAccounted = args.getBoolean(EXTRA_IS_TO_BE_ACCOUNTED);
            fromMenu = args.getBoolean(EXTRA_FROM_MENU);
        }
    }

    private void init(View view) {
        setStyle(DialogFragment.STYLE_NORMAL, 0);

        View btnCancel = view.findViewById(R.id.btnCancel);
        //recipient is mandatory, so the dialog can't be cancelled unless opened from the menu
        if (!fromMenu && Data.getAccountSettings() != null && Data.getAccountSettings().isMandatoryRecipient()) {
            btnCancel.setVisibility(View.GONE);
        }
        View btnSave = view.findViewById(R.id.btnSave);

        eDepotNote = view.findViewById(R.id.etDepotNote);
        eSenderPersonForAB = view.findViewById(R.id.etSenderPersonForAB);
        eRecipient = view.findViewById(R.id.etRecipient);
        etRecipientMenu = view.findViewById(R.id.etRecipientMenu);

        palletSpace = view.findViewById(R.id.palletSpace);
        returnKgPanel = view.findViewById(R.id.returnKgPanel);
        etReturnKg = view.findViewById(R.id.etReturnKg);
        titleOfWrappers = view.findViewById(R.id.titleOfWrappers);

        View returnedWrapperScrollView = view.findViewById(R.id.returnedWrapperScrollView);
        // With no account settings, the wrapper area is hidden. Otherwise it shows when the task
        // is to be accounted, or when wrappers are mandatory for the task's direction. For
        // example, taskType "FROM_SENDER" with mandatory pickup wrappers makes it visible.
        if (Data.getAccountSettings() == null) {
            returnedWrapperScrollView.setVisibility(View.GONE);
        } else {
            boolean isMandatoryPickupWrappers = taskType.startsWith("FROM")
                    && Data.getAccountSettings().getPublicSettings().isMandatoryWrapperForMobilePickup();
            boolean isMandatoryDeliveryWrappers = taskType.startsWith("TO")
                    && Data.getAccountSettings().getPublicSettings().isMandatoryWrapperForMobileDelivery();
            boolean isMandatoryWrappers = isMandatoryPickupWrappers || isMandatoryDeliveryWrappers;
            returnedWrapperScrollView.setVisibility(isToBeAccounted || isMandatoryWrappers
                    ? View.VISIBLE : View.GONE);
        }

        // A blank first entry lets the user pick "nobody", but only outside the menu and only when
        // there are candidates. For example, {"A","B"} becomes ["", "A", "B"] when not opened from
        // the menu, and ["A", "B"] when it is.
        List<String> potentialRecipientsList = new ArrayList<>();
        if (!fromMenu && potentialRecipients != null && potentialRecipients.length > 0) {
            potentialRecipientsList.add("");
        }
        if (potentialRecipients != null) {
            potentialRecipientsList.addAll(Arrays.asList(potentialRecipients));
        }

        // If the shipment is gone, the dialog closes before any listener is attached or any field
        // is filled.
        final Shipment shipment = Data.getShipmentByTaskId(shipmentTaskId);
        if (shipment == null) {
            dismiss();
            return;
        }

        // The sender field is offered only in the pickup phase for this status code.
        // setItemVisibility may hide it again later.
        eSenderPersonForAB.setVisibility(shipment.isPickupPhase(code) ? View.VISIBLE : View.GONE);

        ArrayAdapter<String> adapterTransferring = new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, potentialRecipientsList);
        eSenderPersonForAB.setAdapter(adapterTransferring);
        eSenderPersonForAB.setHint(getString(R.string.transferring));

        // Both recipient fields share one adapter. Exactly one of them stays visible outside the
        // pickup phase: etRecipientMenu when opened from the menu, eRecipient otherwise.
        ArrayAdapter<String> adapterRecipient = new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, potentialRecipientsList);
        eRecipient.setAdapter(adapterRecipient);
        etRecipientMenu.setAdapter(adapterRecipient);

        if (shipment.isPickupPhase(code)) {
            eRecipient.setVisibility(View.GONE);
            etRecipientMenu.setVisibility(View.GONE);
        }

        if (fromMenu) {
            eRecipient.setVisibility(View.GONE);
        } else {
            etRecipientMenu.setVisibility(View.GONE);
        }

        btnCancel.setOnClickListener(v -> dismiss());

        // Checks run in order: sender, recipient, then wrappers. Any failed check returns early
        // and keeps the dialog open. Only after all of them pass are the wrappers saved, the
        // listener notified and the dialog dismissed.
        btnSave.setOnClickListener(v -> {
            String depotNote = eDepotNote.getText().toString();
            String sender = eSenderPersonForAB.getText().toString();
            if (eSenderPersonForAB.getVisibility() == View.VISIBLE) {
                // An empty visible sender is an error when the account requires a recipient, or
                // when the shipment is ePod and the code is "st200".
                boolean noSender = "".equals(eSenderPersonForAB.getText().toString());
                boolean errorSenderMandatory = Data.getAccountSettings() != null && Data.getAccountSettings().isMandatoryRecipient() && noSender;
                boolean errorSimplePod = shipment.isePod() && "st200".equals(code) && noSender;
                if (errorSenderMandatory || errorSimplePod) {
                    eSenderPersonForAB.setError(getString(R.string.mandatory));
                    return;
                }
            }
            // The field matching fromMenu supplies the recipient text for TaskData, even when that
            // field was hidden and skipped validation.
            AutoCompleteTextView etRecipientFinal = fromMenu ? etRecipientMenu : eRecipient;
            if (etRecipientFinal.getVisibility() == View.VISIBLE) {
                boolean noRecipient = "".equals(etRecipientFinal.getText().toString());
                // The account-wide mandatory rule applies only to non-direct shipments. An empty
                // recipient with code "st200" is still rejected for ePod and for direct shipments.
                boolean errorRecipientMandatory = !shipment.isDirectType() &&
                        Data.getAccountSettings() != null && Data.getAccountSettings().isMandatoryRecipient() && noRecipient;
                boolean errorSimplePod = shipment.isePod() && "st200".equals(code) && noRecipient;
                boolean errorDirectSimplePod = shipment.isDirectType() && "st200".equals(code) && noRecipient;
                if (errorRecipientMandatory || errorSimplePod || errorDirectSimplePod) {
                    etRecipientFinal.setError(getString(R.string.mandatory));
                    return;
                }
            }

            //gather up quantity edittexts
            List<EditText> editTexts = new ArrayList<>(7);
            editTexts.add(view.findViewById(R.id.quantity1));
            editTexts.add(view.findViewById(R.id.quantity2));
            editTexts.add(view.findViewById(R.id.quantity3));
            editTexts.add(view.findViewById(R.id.quantity4));
            editTexts.add(view.findViewById(R.id.quantity5));
            editTexts.add(view.findViewById(R.id.quantity6));
            editTexts.add(view.findViewById(R.id.quantity7));
            // Stops at the first non-empty field that parses to zero or more, or that fails to
            // parse at all. For example, ["", "3", ...] is true at the second field, and all-empty
            // fields leave it false.
            boolean anyQuantityGiven = false;
            for (EditText editText : editTexts) {
                String editTextValue = editText.getText().toString();
                if (!"".equals(editTextValue)) {
                    try {
                        int val = Integer.parseInt(editTextValue);
                        if (val >= 0) {
                            anyQuantityGiven = true;
                            break;
                        }
                    } catch (Exception e) {
                        anyQuantityGiven = true;
                        break;
                    }
                }
            }
            // True when initWrapperList hid every row, which switches off the mandatory-wrapper
            // check below.
            boolean allEditTextInvisible = true;
            for (EditText editText : editTexts) {
                if (editText.getVisibility() == View.VISIBLE) {
                    allEditTextInvisible = false;
                    break;
                }
            }
            // Compares references, not contents. It is true when getWrapperList resolves to the
            // shipment's return wrapper list, and false when it picks the actual or returned cargo
            // list instead.
            boolean notChanged = shipment.getReturnWrapperList() == getWrapperList(shipment, true, false, useReturnWrapperList);

            boolean isSpecialPickupType = shipment.isSpecialPickupType();

            // Wrappers are required in three cases: an accounted, non-special delivery that edits
            // the return list, with mandatory delivery wrappers; any other list, with mandatory
            // pickup wrappers; or a special pickup type with mandatory pickup wrappers. Even then,
            // the check fails only when some row is visible, no quantity was entered and the code
            // is neither "st300" nor "st301".
            if ((!isSpecialPickupType && notChanged && isToBeAccounted &&
                    Data.getAccountSettings() != null && Data.getAccountSettings().getPublicSettings().isMandatoryWrapperForMobileDelivery()) || (!notChanged &&
                    Data.getAccountSettings() != null && Data.getAccountSettings().getPublicSettings().isMandatoryWrapperForMobilePickup()) ||
                    (isSpecialPickupType && Data.getAccountSettings() != null && Data.getAccountSettings().getPublicSettings().isMandatoryWrapperForMobilePickup()) ) {
                if (!anyQuantityGiven && !allEditTextInvisible && !"st300".equals(code) && !"st301".equals(code)) {
                    Common.showTextWithToast(getActivity(), getString(R.string.wrappersAreMandatory), Toast.LENGTH_LONG);
                    return;
                }
            }

            // Runs before the callback, so the shipment's list is already rewritten when the
            // listener sees the result.
            WrapperData wrapperData = saveWrappers(view);

            if (onFinished != null) {
                TaskData taskData = new TaskData(shipmentTaskId, depotNote, sender, etRecipientFinal.getText().toString());
                onFinished.onFinished(isReturned, taskData, wrapperData);
            }
            dismiss();
        });

        // Pre-fills the text fields after the listeners are set. A null value or the literal
        // string "null" is shown as empty.
        eDepotNote.setText(depotNote != null && !depotNote.equals("null") ? depotNote : "");
        eSenderPersonForAB.setText(sender != null && !sender.equals("null") ? sender : "");
        eRecipient.setText(recipient != null && !recipient.equals("null") ? recipient : "");
        etRecipientMenu.setText(recipient != null && !recipient.equals("null") ? recipient : "");
        initWrapperList(view);
    }

    /**
     * Fills the seven spinner and quantity rows in two passes. Entries already recorded for the
     * shipment come first, with their quantities, and then any offered types not yet picked. Rows
     * left unused are hidden.
     */
    private void initWrapperList(View view) {
        Shipment shipment = Data.getShipmentByTaskId(shipmentTaskId);
        if (shipment == null) {
            return;
        }

        List<Wrapper> offeredWrappers;
        // A pickup shipment that is not editing the return list is offered every known wrapper.
        // Every other case is offered only wrappers marked to be accounted.
        if (shipment.isPickupType() && !useReturnWrapperList) {
            offeredWrappers = Data.wrappers;
        } else {
            offeredWrappers = new ArrayList<>();
            for (Wrapper wrapper : Data.wrappers) {
                if (wrapper.isToBeAccounted()) {
                    offeredWrappers.add(wrapper);
                }
            }
        }

        // i is the next free row. Both fill loops and the final hiding loop share it, so the rows
        // fill up in order.
        int i = 0;
        List<String> dataList = new ArrayList<>();
        for (Wrapper wrapper : offeredWrappers) {
            dataList.add(wrapper.getName());
        }

        List<Spinner> spinners = getSpinners(view, dataList);

        List<EditText> editTexts = new ArrayList<>(spinners.size());
        editTexts.add(view.findViewById(R.id.quantity1));
        editTexts.add(view.findViewById(R.id.quantity2));
        editTexts.add(view.findViewById(R.id.quantity3));
        editTexts.add(view.findViewById(R.id.quantity4));
        editTexts.add(view.findViewById(R.id.quantity5));
        editTexts.add(view.findViewById(R.id.quantity6));
        editTexts.add(view.findViewById(R.id.quantity7));

        for (EditText editText : editTexts) {
            // Every quantity field gets an InputFilterMinMax bounded by 0 and 9999.
            editText.setFilters(new InputFilter[]{new InputFilterMinMax(0, 9999)});
        }

        // Sets the section title and field visibility before the rows are filled.
        setItemVisibility(shipment);

        //use the cargo's wrapper list when no return wrappers are recorded yet
        boolean goToPickup = false;
        // goToPickup can be true only for non-pickup shipments. It makes getWrapperList read the
        // cargo's wrapper list when the return list is null or empty and the cargo list has
        // entries.
        if(!shipment.isPickupType()) {
            List<PackageWrapperEntry> returnList = shipment.getReturnWrapperList();
            if(returnList != null && !returnList.isEmpty()) {
                goToPickup = false;
            } else {
                List<PackageWrapperEntry> cargoList = shipment.getCargo().getWrapperList();
                goToPickup = cargoList != null && !cargoList.isEmpty();
            }
        }

        // isField is true only for a pickup shipment that is not being returned and whose actual
        // cargo already lists wrappers. In the pickup phase, that reads the actual cargo's wrapper
        // list instead of its actual packages.
        boolean hasTakenAlreadyWrappers = shipment.isPickupType() && !shipment.getActualCargo().getWrapperList().isEmpty();
        boolean hasWrapperInfoFromCargo = !isReturned && hasTakenAlreadyWrappers;
        List<PackageWrapperEntry> wrapperList = getWrapperList(shipment, hasWrapperInfoFromCargo, goToPickup, useReturnWrapperList);
        // The sort works in place, so it reorders the shipment's own list whenever getWrapperList
        // returned one of its lists.
        Collections.sort(wrapperList);
        List<String> pickedWrappers = new ArrayList<>();
        // When the account leaves FROM_SENDER and FROM_SPEDITOR wrapper lists empty, nothing is
        // preloaded and rows get only default types.
        if (!isLeaveWrapperListEmpty()) {
            // The loop looks at no more than seven entries. An entry whose type is not in the
            // spinner's choices is skipped and uses no row. Quantities are rounded, so 2.6 is
            // shown as "3".
            for (int j = 0; j < Math.min(wrapperList.size(), editTexts.size()); j++) {
                PackageWrapperEntry packageWrapperEntry = wrapperList.get(j);
                Spinner spinner = spinners.get(i);
                ArrayAdapter<String> adapter = (ArrayAdapter) spinner.getAdapter();
                int position = adapter.getPosition(packageWrapperEntry.getType());
                if(position >= 0) {
                    spinner.setSelection(position);
                    EditText editText = editTexts.get(i);
                    editText.setText(String.valueOf(Math.round(packageWrapperEntry.getQuantity())));
                    i++;
                    pickedWrappers.add(packageWrapperEntry.getType());
                }
            }
        }

        // subList is a view, so this sort reorders the first entries of offeredWrappers itself,
        // which is Data.wrappers when no filtering happened.
        List<Wrapper> wrappersSubList = offeredWrappers.subList(0, Math.min(editTexts.size(), offeredWrappers.size()));
        Collections.sort(wrappersSubList);
        int min = Math.min(wrappersSubList.size(), editTexts.size());
        for (int j = 0; j < min; j++) {
            // Only the first seven offered types, after sorting, are considered. Each one not
            // already picked fills the next free row, without a quantity. For example, with two
            // rows preloaded, up to five unpicked types fill rows three to seven.
            if(i < spinners.size()) {
                Wrapper wrapper = wrappersSubList.get(j);
                String name = wrapper.getName();
                if (!pickedWrappers.contains(name)) {
                    Spinner spinner = spinners.get(i);
                    ArrayAdapter<String> adapter = (ArrayAdapter) spinner.getAdapter();
                    int position = adapter.getPosition(name);
                    if(position >= 0) {
                        spinner.setSelection(position);
                        i++;
                    }
                }
            }
        }

        // With no row filled, the title is hidden along with all the rows below.
        if (i == 0) {
            titleOfWrappers.setVisibility(View.GONE);
        }

        // Hidden rows are skipped by addWrapper and are counted by the save handler's
        // allEditTextInvisible check.
        for (; i < editTexts.size(); i++) {
            editTexts.get(i).setVisibility(View.GONE);
            spinners.get(i).setVisibility(View.GONE);
        }
    }

    /**
     * True only for the two FROM task types when the public setting is on. It reads the account
     * settings without a null check, so they must be loaded.
     */
    private boolean isLeaveWrapperListEmpty() {
        return ("FROM_SENDER".equals(taskType) || "FROM_SPEDITOR".equals(taskType)) &&
                Data.getAccountSettings().getPublicSettings().isLeaveWrapperListEmpty();
    }

    /**
     * The branches are checked in priority order: return list, returned cargo, pickup phase, then
     * the default. The first two also hide the sender, recipient and note fields. Returned cargo
     * alone shows the returned-kg panel, and the pickup phase alone shows pallet space.
     */
    private void setItemVisibility(Shipment shipment) {
        if (useReturnWrapperList) {
            // The title depends on the external task's direction. An external task type starting
            // with "FROM" is titled as given wrappers, and any other is titled as taken back.
            boolean fromDelivery = shipment.getExternalShipmentTask().getType().startsWith("FROM");
            titleOfWrappers.setText(fromDelivery ? R.string.givenWrappers : R.string.takenBackWrappers);
            palletSpace.setVisibility(View.GONE);
            returnKgPanel.setVisibility(View.GONE);

            eSenderPersonForAB.setVisibility(View.GONE);
            eRecipient.setVisibility(View.GONE);
            eDepotNote.setVisibility(View.GONE);

        } else if (isReturned) {
            titleOfWrappers.setText(R.string.returnedCargo);
            palletSpace.setVisibility(View.GONE);
            returnKgPanel.setVisibility(View.VISIBLE);

            eSenderPersonForAB.setVisibility(View.GONE);
            eRecipient.setVisibility(View.GONE);
            eDepotNote.setVisibility(View.GONE);
        } else if (shipment.isPickupPhase(code)) {
            titleOfWrappers.setText(R.string.actuallyPickedUp);
            palletSpace.setVisibility(View.VISIBLE);
            returnKgPanel.setVisibility(View.GONE);
        } else {
            titleOfWrappers.setText(R.string.takenBackWrappers);
            palletSpace.setVisibility(View.GONE);
            returnKgPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Returns spinners one to seven in the same order as quantity1 to quantity7, so index i pairs
     * a spinner with its quantity field. Each spinner gets its own adapter over the same name
     * list.
     */
    private List<Spinner> getSpinners(View view, List<String> dataList) {
        List<Spinner> spinners = new ArrayList<>();

        Spinner spinner = view.findViewById(R.id.spinner1);
        spinners.add(spinner);
        setDataAdapter(spinner, dataList);

        spinner = view.findViewById(R.id.spinner2);
        spinners.add(spinner);
        setDataAdapter(spinner, dataList);

        spinner = view.findViewById(R.id.spinner3);
        spinners.add(spinner);
        setDataAdapter(spinner, dataList);

        spinner = view.findViewById(R.id.spinner4);
        spinners.add(spinner);
        setDataAdapter(spinner, dataList);

        spinner = view.findViewById(R.id.spinner5);
        spinners.add(spinner);
        setDataAdapter(spinner, dataList);

        spinner = view.findViewById(R.id.spinner6);
        spinners.add(spinner);
        setDataAdapter(spinner, dataList);

        spinner = view.findViewById(R.id.spinner7);
        spinners.add(spinner);
        setDataAdapter(spinner, dataList);

        return spinners;
    }

    /**
     * Reads the visible rows, keeps the meaningful ones, rewrites the selected shipment list in
     * place to match, and packs everything into WrapperData. It returns null when there is nothing
     * to report.
     */
    private WrapperData saveWrappers(View view) {
        List<Pair<Double, String>> wrappers = new ArrayList<>();

        addWrapper(wrappers, view, R.id.spinner1, R.id.quantity1);
        addWrapper(wrappers, view, R.id.spinner2, R.id.quantity2);
        addWrapper(wrappers, view, R.id.spinner3, R.id.quantity3);
        addWrapper(wrappers, view, R.id.spinner4, R.id.quantity4);
        addWrapper(wrappers, view, R.id.spinner5, R.id.quantity5);
        addWrapper(wrappers, view, R.id.spinner6, R.id.quantity6);
        addWrapper(wrappers, view, R.id.spinner7, R.id.quantity7);

        Shipment shipment = Data.getShipmentByTaskId(shipmentTaskId);
        // With no chosen vehicle shipment or no shipment, the rows read above are dropped and the
        // shipment list stays untouched.
        if (Data.getChosenVehicleShipment() == null || shipment == null) {
            return null;
        }

        List<String> actualWrapperList = new ArrayList<>();
        for (PackageWrapperEntry entry : shipment.getActualCargo().getWrapperList()) {
            actualWrapperList.add(entry.getType());
        }

        boolean isLeaveWrapperListEmpty = isLeaveWrapperListEmpty();
        List<Pair<Double, String>> keptWrappers = new ArrayList<>();
        for (Pair<Double, String> wrapper : wrappers) {
            // A row is kept if its quantity reaches the threshold (one when lists are left empty,
            // zero otherwise) or if its type already appears in the actual cargo. For example,
            // "Pallet" at 0 with leave-empty on is dropped, unless the actual cargo already lists
            // "Pallet".
            if (wrapper.first >= (isLeaveWrapperListEmpty ? 1 : 0) || actualWrapperList.contains(wrapper.second)) {
                keptWrappers.add(wrapper);
            }
        }

        // Passing isField as true rules out the fresh-list branch, so the list cleared and
        // refilled here is one stored on the shipment itself. If the shipment has no returned
        // cargo, getWrapperList creates one first.
        List<PackageWrapperEntry> wrapperList = getWrapperList(shipment, true, false, useReturnWrapperList);
        wrapperList.clear();
        for (Pair<Double, String> wrapper : keptWrappers) {
            PackageWrapperEntry pwe = new PackageWrapperEntry();
            pwe.setQuantity(wrapper.first);
            pwe.setType(wrapper.second);
            wrapperList.add(pwe);
        }

        // True only for a non-returned save whose written list is the shipment's return wrapper
        // list.
        boolean modified = !isReturned && wrapperList == shipment.getReturnWrapperList();

        String client = shipment.getClient().getName();
        String collectTask = shipment.getExternalShipmentTask().getType();
        // An empty pallet-space or returned-kg field counts as zero.
        double palletSpace = !"".equals(this.palletSpace.getText().toString()) ? Double.parseDouble(this.palletSpace.getText().toString()) : 0d;
        double returnKg = !"".equals(etReturnKg.getText().toString()) ? Double.parseDouble(etReturnKg.getText().toString()) : 0d;

        // By this point the shipment list has already been rewritten, even when null is returned
        // here.
        if (keptWrappers.isEmpty() && palletSpace <= 0 && returnKg <= 0) {
            return null;
        }
        // Accounting applies to non-returned saves whose external task type is "TO_SENDER" or
        // whose shipment is normal cargo.
        boolean isAccount = !isReturned && ("TO_SENDER".equals(collectTask) || shipment.isNormalCargo());

        return new WrapperData(shipmentTaskId, isAccount, modified, keptWrappers, palletSpace, returnKg, client, collectTask);
    }

    /**
     * Picks the list in priority order: the return list when that flag is set, then the cargo list
     * for goToPickup, then a fresh empty list for a returned non-field read. In the pickup phase,
     * isField chooses between wrappers and packages. Otherwise it returns the returned cargo list
     * or the return list. Every branch except the fresh one returns a list the shipment holds, so
     * callers that change it also change the shipment.
     */
    private List<PackageWrapperEntry> getWrapperList(Shipment shipment, boolean isField, boolean goToPickup, boolean useReturnWrapperList) {
        List<PackageWrapperEntry> wrapperList;
        if (useReturnWrapperList) {
            wrapperList = shipment.getReturnWrapperList();
        } else if (goToPickup) {
            wrapperList = shipment.getCargo().getWrapperList();
        } else if (isReturned && !isField) {
            wrapperList = new ArrayList<>();
        } else if (shipment.isPickupPhase(code)) {
            if (isField) {
                wrapperList = shipment.getActualCargo().getWrapperList();
            } else {
                wrapperList = shipment.getActualCargo().getActualPackages();
            }
        } else if (isReturned && isField) {
            if (shipment.getReturnedCargo() == null) {
                shipment.setReturnedCargo(new Cargo());
            }
            wrapperList = shipment.getReturnedCargo().getWrapperList();
        } else {
            wrapperList = shipment.getReturnWrapperList();
        }
        return wrapperList;
    }

    /**
     * A row counts only when its spinner is visible, its selected name is a known wrapper and its
     * quantity field is not empty. The quantity is parsed as a double.
     */
    private void addWrapper(List<Pair<Double, String>> wrappers, View view, int spinnerId, int editTextId) {
        Spinner spinner = view.findViewById(spinnerId);
        if (spinner.getVisibility() == View.VISIBLE) {
            Object selectedItemObject = spinner.getSelectedItem();
            if (selectedItemObject != null) {
                String name = selectedItemObject.toString();
                Wrapper wrapper = Data.getWrapperByName(name);
                if (wrapper != null) {
                    EditText editText = view.findViewById(editTextId);
                    String quantity = editText.getText().toString();

                    if (!"".equals(quantity)) {
                        Pair<Double, String> wrapperToSave = Pair.create(Double.parseDouble(quantity), name);
                        wrappers.add(wrapperToSave);
                    }
                }
            }
        }
    }

    /**
     * Without a context, no adapter is set and the spinner stays empty.
     */
    private void setDataAdapter(Spinner spinner, List<String> dataList) {
        Context ctx = getContext();
        if (ctx != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_item, dataList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        }
    }

    public OnFinished getOnFinished() {
        return onFinished;
    }

    /**
     * Needs to be set before Save is pressed for the result to be delivered. Without it, Save
     * still rewrites the shipment list and closes the dialog.
     */
    public void setOnFinished(OnFinished onFinished) {
        this.onFinished = onFinished;
    }
}
