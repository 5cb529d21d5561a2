/*
 * Shows a non-cancellable dialog with one row per known wrapper type for a single shipment, where
 * each row's main button adds a wrapper piece and a minus button removes one. The shipment is
 * found by id among Data.shipmentsForGoods; if none matches, only the save button appears. Changes
 * go through TakeOverHelper.addWrapperModification with the group id from the arguments, either
 * directly or after a size chooser dialog is confirmed. Closing through the save button fires the
 * optional DismissListener so the caller can react once editing ends.
 */
package hu.quavozo.ontrack.ontrackmobile.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.TakeOverHelper;
import hu.quavozo.ontrack.ontrackmobile.adapters.ShipmentTakeOverAdapter;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.models.PackageWrapperEntry;
import hu.quavozo.ontrack.ontrackmobile.models.Shipment;
import hu.quavozo.ontrack.ontrackmobile.models.Wrapper;
import hu.quavozo.ontrack.ontrackmobile.utils.Utils;
import hu.quavozo.ontrack.ontrackmobile.widgets.button.MyLightB;

public class WrapperChooserDialog extends DialogFragment {

    /**
     * Argument keys written by newInstance and read back in initArgs.
     */
    private static final String EXTRA_SHIPMENT_ID = "shipment_id";
    private static final String EXTRA_GROUP_ID = "group_id";

    private ViewGroup wrapperButtonsContainer;

    private String shipmentId;
    private String groupId;

    /**
     * Optional callback; onDismiss skips it when none was set.
     */
    private DismissListener dismissListener;

    public interface DismissListener {
        void onDismiss();
    }

    public static WrapperChooserDialog newInstance(String shipmentId, String groupId) {
        WrapperChooserDialog fragment = new WrapperChooserDialog();
        Bundle args = new Bundle();
        args.putString(EXTRA_SHIPMENT_ID, shipmentId);
        args.putString(EXTRA_GROUP_ID, groupId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.wrapper_chooser, null);

        // initArgs must run before init, because building the rows needs shipmentId to find the
        // shipment.
        initDialog();
        initArgs();
        init(view);

        return view;
    }

    public void setOnDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs after every dismissal, including the one from the save button, since
        // setCancelable(false) blocks back-press and outside-touch cancels.
        super.onDismiss(dialog);
        if (dismissListener != null)
            dismissListener.onDismiss();
    }

    private void initDialog() {
        Dialog dialog = getDialog();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    private void initArgs() {
        Bundle args = getArguments();
        if (args != null) {
            shipmentId = args.getString(EXTRA_SHIPMENT_ID);
            groupId = args.getString(EXTRA_GROUP_ID);
        }
    }

    private void init(View view) {
        setStyle(DialogFragment.STYLE_NORMAL, 0);
        // With cancelling off, the save button is the only way in this dialog to close it.
        setCancelable(false);

        initWrapperList(view);
    }

    private void initWrapperList(View view) {
        wrapperButtonsContainer = view.findViewById(R.id.wrapperButtonsContainer);

        Shipment shipment = null;
        // shipmentId must be non-null here, because equals is called on it; the first shipment
        // with a matching id is used.
        for (Shipment it: Data.shipmentsForGoods) {
            if (shipmentId.equals(it.getId())) {
                shipment = it;
                break;
            }
        }

        if (shipment != null) {
            int numberOfDefaultWrapperButtons = 6;

            // The two loops together visit every wrapper name index exactly once and in order:
            // with 9 names the first covers 0 to 5 and the second 6 to 8, and with 4 names the
            // second does not run.
            for (int num = 0; num < Math.min(numberOfDefaultWrapperButtons, Data.wrapperNames.size()); num++) {
                addWrapperRow(shipment, num);
            }
            for (int num = numberOfDefaultWrapperButtons; num < Data.wrapperNames.size(); num++) {
                addWrapperRow(shipment, num);
            }
        }

        View btnSave = view.findViewById(R.id.btnSave);
        // Saving only closes the dialog; each wrapper change has already been applied when its
        // button was pressed.
        btnSave.setOnClickListener((View v) -> {
            try {
                dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void addWrapperRow(Shipment shipment, int position) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Each wrapper gets its own full-width horizontal row holding the main button and the
        // minus button.
        wrapperButtonsContainer.addView(row, params);

        String wrapperName = Data.wrapperNames.get(position);
        Button button = new MyLightB(getContext());

        String size = "";
        Integer height = null;
        Double kg = null;

        // The loop does not stop at a match, so the last cargo entry whose type equals the name,
        // ignoring case, supplies size, height and kg; with no match they stay empty and null.
        for (PackageWrapperEntry entry : shipment.getCargo().getWrapperList()) {
            if (entry.getType().equalsIgnoreCase(wrapperName)) {
                size = entry.getSize();
                height = entry.getHeight();
                kg = entry.getKg();
            }
        }

        ShipmentTakeOverAdapter.formatButtonCaption(button, wrapperName, false, shipment);

        button.setOnClickListener(v -> {
            // A plain tap either opens the size chooser or adds one piece with no size, height or
            // kg and zero volume.
            if (Utils.shouldShowWrapperSizeChooserDialog(shipment, wrapperName)) {
                showWrapperSizeChooserDialog(shipment, wrapperName, button);
            } else {
                TakeOverHelper.addWrapperModification(null, groupId, shipment, wrapperName, button, "", null, null, 1, 0,null,null);
            }
        });

        Wrapper wrapper = Data.getWrapperByName(wrapperName);
        // Because && binds tighter than ||, long press is enabled when either volume setting is
        // on, or when wrapper sizes are enabled and this wrapper has more than one size.
        if (Data.getAccountSettings().isSettingCbm() || Data.getAccountSettings().isMandatoryCbm()
                || Data.getAccountSettings().isWrapperSize() && wrapper != null && wrapper.getSizes().size() > 1) {
            button.setOnLongClickListener(v -> showWrapperSizeChooserDialog(shipment, wrapperName, button));
            button.setLongClickable(true);
        } else {
            button.setLongClickable(false);
        }

        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.f);
        row.addView(button, params);

        // Effectively final copies let the minus button's lambda capture the values found in the
        // cargo list.
        String finalSize = size;
        Integer finalHeight = height;
        Double finalKg = kg;

        // The minus button removes one piece of the wrapper shown on the main button
        Button minusButton = new MyLightB(getContext());
        minusButton.setText("-");
        // These params are replaced by the ones passed to addView below, which give the minus
        // button no weight and a 30 pixel left margin.
        minusButton.setLayoutParams(params);
        minusButton.setOnClickListener((View v) -> {
                    TakeOverHelper.addWrapperModification(null, groupId, shipment, wrapperName, button, finalSize, finalHeight, finalKg, -1, 0,null,null);
                }
        );
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.f);
        params.setMargins(30, 0, 0, 0);
        row.addView(minusButton, params);
    }

    /**
     * Returns true so a long press that opens the chooser counts as handled.
     */
    private boolean showWrapperSizeChooserDialog(Shipment shipment, String wrapperName, Button button) {

        Wrapper wrapper = Data.getWrapperByName(wrapperName);
        // An unknown wrapper name turns off the mandatory-height option, and the cargo's current
        // volume is handed to the chooser.
        WrapperSizeChooserDialog wrapperSizeChooserDialog = WrapperSizeChooserDialog.newInstance(
                wrapperName,
                wrapper != null && wrapper.isMandatoryHeightIfVolumeIsMissing(),
                shipment.isAccountingByWeight(),
                shipment.getCargo().getCbm()
        );

        wrapperSizeChooserDialog.setOnDismissListener(
                (boolean confirmed, int delta, String size, Integer height, Double kg, double cbm, String adr) -> {
                    if (confirmed)
                        TakeOverHelper.addWrapperModification(null, groupId, shipment, wrapperName, button, size, height, kg, delta, cbm,adr,null);
                }
        );

        // The chooser is shown through the activity's fragment manager with an empty tag.
        wrapperSizeChooserDialog.show(getActivity().getSupportFragmentManager(), "");
        return true;
    }
}
