/*
 * Binds a list of shipments to the rows of a take-over screen, where each row shows waybill,
 * customer, weight and pallet space, and has buttons for recording how many wrappers of each kind
 * were received. A tap on a wrapper button, either directly or through the size chooser dialog,
 * ends in addWrapperModification. That method updates the shipment's wrapper list, stores the
 * change in WrapperModificationStore, sends it through CommunicationServiceManager, recalculates
 * pallet space, and refreshes the button caption and row color. Editing is gated by account
 * settings read from Data, which also supplies the wrapper names, the take-over date and the
 * shipment collections.
 */
package hu.quavozo.ontrack.ontrackmobile.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import hu.quavozo.ontrack.ontrackmobile.Common;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.activities.ShipmentTakeOverActivity;
import hu.quavozo.ontrack.ontrackmobile.activities.ShowShipmentActivity;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.dialogs.AskPalletSpace;
import hu.quavozo.ontrack.ontrackmobile.dialogs.WrapperChooserDialog;
import hu.quavozo.ontrack.ontrackmobile.dialogs.WrapperSizeChooserDialog;
import hu.quavozo.ontrack.ontrackmobile.models.Cargo;
import hu.quavozo.ontrack.ontrackmobile.models.Customer;
import hu.quavozo.ontrack.ontrackmobile.models.PackageWrapperEntry;
import hu.quavozo.ontrack.ontrackmobile.models.Shipment;
import hu.quavozo.ontrack.ontrackmobile.models.ShipmentTask;
import hu.quavozo.ontrack.ontrackmobile.models.Wrapper;
import hu.quavozo.ontrack.ontrackmobile.models.WrapperModification;
import hu.quavozo.ontrack.ontrackmobile.services.WrapperModificationStore;
import hu.quavozo.ontrack.ontrackmobile.services.managers.CommunicationServiceManager;
import hu.quavozo.ontrack.ontrackmobile.utils.PalletSpaceCalculator;
import hu.quavozo.ontrack.ontrackmobile.utils.ShipmentCounter;
import hu.quavozo.ontrack.ontrackmobile.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

public class ShipmentTakeOverAdapter extends BaseAdapter {

    public static final int NUMBER_OF_WRAPPERS = 7;
    private static final String TAG = "MINIMO_TAKE_OVER_SHIP";
    /**
     * Must be non-null, because getView calls equalsIgnoreCase on it. The second task type may be
     * null.
     */
    private final String shipmentTaskType1;
    private final String shipmentTaskType2;
    /**
     * When this is null or empty, setDataSet sorts the rows and getView shows the expected package
     * list rather than the received wrapper list.
     */
    private final String speditorName;
    /**
     * A non-empty group id makes TO_CUSTOMER rows show the speditor name as the sender. It is also
     * passed to the wrapper chooser dialog and to every stored modification.
     */
    private final String groupId;
    private final Context context;
    /**
     * Shows at most two decimals and drops trailing zeros, so 2.0 prints as "2" and 1.456 prints
     * as "1.46".
     */
    private final DecimalFormat numberFormatter = new DecimalFormat("#.##");
    /**
     * The caller's list is used as is and may be reordered in place by setDataSet.
     */
    private List<Shipment> shipments;

    public ShipmentTakeOverAdapter(Context context, String shipmentTaskType1, String shipmentTaskType2, String speditorName, String groupId, List<Shipment> shipments) {
        this.context = context;
        this.shipmentTaskType1 = shipmentTaskType1;
        this.shipmentTaskType2 = shipmentTaskType2;
        this.speditorName = speditorName;
        this.groupId = groupId;

        setDataSet(shipments);
    }

    /**
     * Collections.sort reorders the given list itself, so the caller sees the new order. Shipments
     * are ordered by speditor name and then by client name. The client name is compared only when
     * both clients are non-null, so otherwise equal speditor names count as a tie.
     */
    public void setDataSet(List<Shipment> shipments) {
        this.shipments = shipments;
        if (this.speditorName == null || "".equals(this.speditorName)) {
            Collections.sort(this.shipments, (o1, o2) -> {
                int result = ShipmentCounter.compareToIgnoreCase(o1.getSpeditorName(), o2.getSpeditorName());
                if (result == 0 && o1.getClient() != null && o2.getClient() != null) {
                    result = ShipmentCounter.compareToIgnoreCase(o1.getClient().getName(), o2.getClient().getName());
                }

                return result;
            });
        }

        // Row parity is assigned after sorting so the alternating shading follows the displayed
        // order: index 0 is false, index 1 is true, index 2 is false, and so on.
        // updateBackgroundColor passes this flag on to Data.getTakeOverColor.
        for (int i = 0; i < shipments.size(); i++) {
            shipments.get(i).isSecondRow = i % 2 != 0;
        }
    }

    @Override
    public int getCount() {
        return shipments.size();
    }

    @Override
    public Shipment getItem(int position) {
        return shipments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable across setDataSet calls.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        Holder holder;
        View currentView;
        final Shipment item = getItem(position);
        // Views are inflated and looked up only for a new row. A recycled row reuses its Holder,
        // so everything below that depends on the shipment is rebound on every call.
        if (null == view) {
            holder = new Holder();
            view = View.inflate(context, R.layout.list_item_shipment_take_over, null);
            currentView = view;
            int orientation = context.getResources().getConfiguration().orientation;

            holder.waybill = currentView.findViewById(R.id.waybill);
            holder.customerName = currentView.findViewById(R.id.customerName);
            holder.customerAddress = currentView.findViewById(R.id.customerAddress);
            // The address width is fixed to 262 in portrait and 600 otherwise, and it is set only
            // when the row is inflated.
            int minWidth = 600;
            if (Configuration.ORIENTATION_PORTRAIT == orientation) {
                minWidth = 262;
            }
            holder.customerAddress.setMinWidth(minWidth);
            holder.customerAddress.setMaxWidth(minWidth);
            holder.senderName = currentView.findViewById(R.id.senderName);
            holder.weight = currentView.findViewById(R.id.weight);
            holder.palletSpace = currentView.findViewById(R.id.palletSpace);

            holder.buttons.add(currentView.findViewById(R.id.button1));
            holder.buttons.add(currentView.findViewById(R.id.button2));
            holder.buttons.add(currentView.findViewById(R.id.button3));
            holder.buttons.add(currentView.findViewById(R.id.button4));
            holder.buttons.add(currentView.findViewById(R.id.button5));
            holder.buttons.add(currentView.findViewById(R.id.button6));
            // The seventh button is hidden once and is not kept in the holder, so the holder
            // always has six buttons.
            Button b = currentView.findViewById(R.id.button7);
            b.setVisibility(View.GONE);

            holder.palletSpace.setVisibility(View.VISIBLE);

            holder.copyButton = currentView.findViewById(R.id.copyButton);

            holder.infoButton = currentView.findViewById(R.id.infoButton);
            holder.setColorButton = currentView.findViewById(R.id.setColorButton);

            currentView.setTag(holder);

        } else {
            holder = (Holder) view.getTag();
            currentView = view;
        }

        // Set on every call, so a recycled row acts on its current shipment. Editing listeners are
        // attached only while quantity change is allowed. The setting is read each time, so
        // disabling it later leaves already attached listeners in place.
        if (!Data.getAccountSettings().getPublicSettings().isDisableQuantityChangeInTakeOver()) {
            holder.palletSpace.setOnClickListener(v -> {
                AskPalletSpace dialog = AskPalletSpace.newInstance(item.getCargo().getActualPalletSpace());
                dialog.setSavedListener(dialogPallet -> {
                    if (dialogPallet != null && dialogPallet > 0) {
                        item.getCargo().setActualPalletSpace(dialogPallet);
                        CommunicationServiceManager.getInstance().setPalletSpace(Data.getShipmentTakeoverDate(),
                                item.getId(), dialogPallet);
                    }
                });
                dialog.show(((ShipmentTakeOverActivity) context).getSupportFragmentManager(), "");
            });
        }

        // The confirm button is looked up on every call rather than cached in the holder. It is
        // shown only when manual confirmation applies to this shipment and editing is allowed.
        View confirmButton = currentView.findViewById(R.id.confirmButton);
        if (Data.isManualConfirmOfWrappers(item) && !Data.getAccountSettings().getPublicSettings().isDisableQuantityChangeInTakeOver()) {
            confirmButton.setOnClickListener(v -> {
                // Toggles the task's manual-confirm flag locally, then sends the new value
                // together with the waybill and client name, and finally repaints the row.
                item.getExternalShipmentTask().setManualConfirmOfWrappers(!item.getExternalShipmentTask().isManualConfirmOfWrappers());
                CommunicationServiceManager.getInstance().setManualConfirmOfWrappers(Data.getShipmentTakeoverDate(),
                        item.getExternalShipmentTask().getId(), item.getWaybill(), item.getClient() == null ? "" : item.getClient().getName(),
                        item.getExternalShipmentTask().isManualConfirmOfWrappers());
                updateBackgroundColor(currentView, item);
            });
            confirmButton.setVisibility(View.VISIBLE);
        } else {
            confirmButton.setVisibility(View.GONE);
        }

        Customer customerToDisplay;
        Customer customerToDisplay2;

        // Delivery or TO_CUSTOMER rows and Pickup or FROM_SENDER rows both show customer and
        // sender. Any other row shows client and non-client.
        if ("Delivery".equalsIgnoreCase(item.getType()) || shipmentTaskType1.equalsIgnoreCase("TO_CUSTOMER") ||
                (shipmentTaskType2 != null && shipmentTaskType2.equalsIgnoreCase("TO_CUSTOMER"))) {
            customerToDisplay = item.getCustomer();
            customerToDisplay2 = item.getSender();
        } else {
            if ("Pickup".equalsIgnoreCase(item.getType()) || shipmentTaskType1.equalsIgnoreCase("FROM_SENDER") ||
                    (shipmentTaskType2 != null && shipmentTaskType2.equalsIgnoreCase("FROM_SENDER"))) {
                customerToDisplay = item.getCustomer();
                customerToDisplay2 = item.getSender();
            } else {
                customerToDisplay = item.getClient();
                customerToDisplay2 = item.getNonClient();
            }
        }

        // For these two speditor names the second waybill is shown whenever it exists. Every other
        // speditor always shows the first waybill.
        if (item.getSpeditorName() != null && ("trdb".equalsIgnoreCase(item.getSpeditorName()) || "transdanubia".equalsIgnoreCase(item.getSpeditorName()))) {
            if (item.getWaybill2() == null) {
                holder.waybill.setText(item.getWaybill());
            } else {
                holder.waybill.setText(item.getWaybill2());
            }
        } else {
            holder.waybill.setText(item.getWaybill());
        }
        holder.customerName.setText(customerToDisplay.getName());
        holder.customerAddress.setText(customerToDisplay.getZip() + " " + customerToDisplay.getCity() + " " + customerToDisplay.getAddress());
        if (shipmentTaskType1.equalsIgnoreCase("TO_CUSTOMER") ||
                (shipmentTaskType2 != null && shipmentTaskType2.equalsIgnoreCase("TO_CUSTOMER"))) {
            if (groupId == null || "".equals(groupId)) {
                holder.senderName.setText(customerToDisplay2.getName());
            } else {
                holder.senderName.setText(item.getSpeditorName());
            }
        } else {
            holder.senderName.setText(customerToDisplay2.getName());
        }
        Cargo cargo = item.getActualCargo();
        List<PackageWrapperEntry> wrapperEntryList;
        // The received wrapper list is shown only after take-over has finished for this screen's
        // speditor. Until then the expected package list is summed. For example, entries of 2.0
        // and 3.4 sum to 5.4 and display as "5" followed by the first entry's type.
        if (speditorName == null || "".equals(speditorName) || Data.getSpeditorTakeOverFinished() == null
                || Data.getSpeditorTakeOverFinished().indexOf(speditorName) < 0) {
            wrapperEntryList = cargo.getPackageList();
        } else {
            wrapperEntryList = cargo.getWrapperList();
        }
        double quantity = 0;
        for (PackageWrapperEntry wrapperEntry : wrapperEntryList) {
            quantity += wrapperEntry.getQuantity();
        }
        String type = "";
        if (!wrapperEntryList.isEmpty() && wrapperEntryList.get(0).getType() != null) {
            type = wrapperEntryList.get(0).getType();
        }
        String quantityTypeString = "";
        if (quantity != 0) {
            quantityTypeString = Math.round(quantity) + " " + type;
        }
        // The weight always shows, for example "120 kg". The quantity part is appended only when
        // the summed quantity is non-zero.
        holder.weight.setText(Math.round(cargo.getKg()) + " kg" + (quantityTypeString.equals("") ? "" : ", " + quantityTypeString));

        // Pallet space is computed only when it is missing or zero, so a value set through the
        // pallet dialog is kept.
        if (item.getCargo().getActualPalletSpace() == null || item.getCargo().getActualPalletSpace() == 0) {
            PalletSpaceCalculator.reCalculatePalletSpace(item);
        }
        holder.palletSpace.setText(item.getCargo().getActualPalletSpace() != null ? numberFormatter.format(item.getCargo().getActualPalletSpace()) : "");

        final List<String> wrapperNames = Data.wrapperNames;
        // Wrapper names are matched to buttons by index, and the loop stops at whichever list is
        // shorter.
        for (int i = 0; i < Math.min(wrapperNames.size(), holder.buttons.size()); i++) {
            final String wrapperName = wrapperNames.get(i);
            Button button = holder.buttons.get(i);
            button.setVisibility(View.VISIBLE);
            formatButtonCaption(button, wrapperName, true, item);
            if (!Data.getAccountSettings().getPublicSettings().isDisableQuantityChangeInTakeOver()) {
                button.setOnClickListener(v -> {
                    // A plain tap adds exactly one wrapper with an empty size, unless this wrapper
                    // needs a size to be chosen first. A long tap always opens the size chooser.
                    if (Utils.shouldShowWrapperSizeChooserDialog(item, wrapperName)) {
                        showWrapperSizeChooserDialog(currentView, item, wrapperName, button);
                    } else {
                        addWrapperModification(currentView, item, 1, wrapperName, "", null, null, 0, null, null, button);
                    }
                });
            }
            if (!Data.getAccountSettings().getPublicSettings().isDisableQuantityChangeInTakeOver()) {
                button.setOnLongClickListener(v -> showWrapperSizeChooserDialog(currentView, item, wrapperName, button));
                button.setLongClickable(true);
            }
        }
        // The last of the six buttons gets its caption and click handler after the loop, so these
        // replace whatever the loop set on it. It opens the full wrapper chooser instead of adding
        // one wrapper type.
        Button b = holder.buttons.get(holder.buttons.size() - 1);
        b.setText(context.getString(R.string.dotdotdot));
        if (!Data.getAccountSettings().getPublicSettings().isDisableQuantityChangeInTakeOver()) {
            b.setOnClickListener(v -> {
                WrapperChooserDialog dialog = WrapperChooserDialog.newInstance(item.getId(), groupId);
                dialog.setOnDismissListener(() -> {
                    // The shipment is fetched again by position when the dialog closes, so the
                    // refresh uses whatever shipment sits at that position at that moment.
                    Shipment currentItem = getItem(position);
                    updateBackgroundColor(currentView, currentItem);
                    // Only the buttons before the last one are refreshed, because the last one
                    // keeps its caption.
                    for (int j = 0; j < Math.min(wrapperNames.size(), holder.buttons.size() - 1); j++) {
                        String wrapperName = wrapperNames.get(j);
                        Button button = holder.buttons.get(j);
                        formatButtonCaption(button, wrapperName, true, currentItem);
                    }
                });
                dialog.show(((ShipmentTakeOverActivity) context).getSupportFragmentManager(), "");
            });
        }
        b.setLongClickable(false);
        // Removes any long-click handler that the loop or an earlier binding of this recycled row
        // attached to the last button.
        b.setOnLongClickListener(null);
        b.setVisibility(View.VISIBLE);
        // Buttons from the index equal to the number of wrapper names up to the end of the holder
        // list are hidden.
        for (int i = wrapperNames.size(); i < holder.buttons.size(); i++) {
            if (i == 6) {
                continue;
            }
            b = holder.buttons.get(i);
            b.setVisibility(View.GONE);
        }

        // Copies every expected package entry into the received list as a modification, rounding
        // each quantity to a whole number. This handler is attached whatever the quantity-change
        // setting is.
        holder.copyButton.setOnClickListener(v -> {
            for (PackageWrapperEntry wrapperEntry : item.getCargo().getPackageList()) {
                // A type with no matching button passes a null button, and formatButtonCaption
                // then skips the caption update.
                int index = wrapperNames.indexOf(wrapperEntry.getType());
                Button button = null;
                if (index >= 0 && index < holder.buttons.size()) {
                    button = holder.buttons.get(index);
                }
                addWrapperModification(currentView, item, (int) Math.round(wrapperEntry.getQuantity()),
                        wrapperEntry.getType(), wrapperEntry.getSize(), wrapperEntry.getHeight(), wrapperEntry.getKg(), 0, null, null, button);
            }
        });
        holder.infoButton.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), ShowShipmentActivity.class);
            intent.putExtra("EXTRA_SHIPMENT_ID", item.getId());
            v.getContext().startActivity(intent);
        });

        // The counter starts from the task's stored value. The row turns to the highlight color
        // when the counter equals the cargo's number of wrappers. For example, with 4 wrappers,
        // four taps give a counter of 4 and the highlight appears.
        holder.setColorButton.setText(String.valueOf(item.getExternalShipmentTask().getWrapperCounter()));
        if (!Data.getAccountSettings().getPublicSettings().isDisableQuantityChangeInTakeOver()) {
            holder.setColorButton.setOnClickListener(v -> {
                ShipmentTask st = item.getExternalShipmentTask();
                st.setWrapperCounter(st.getWrapperCounter() + 1);
                holder.setColorButton.setText(String.valueOf(st.getWrapperCounter()));
                CommunicationServiceManager.getInstance().setWrapperCounter(item.getId(), st.getId(), st.getWrapperCounter());
                updateBackgroundColor(currentView, item);
            });
            // A long tap decrements the counter but never below zero. It returns true so the long
            // tap is not also handled as a click.
            holder.setColorButton.setOnLongClickListener(v -> {
                ShipmentTask st = item.getExternalShipmentTask();
                if (st.getWrapperCounter() > 0) {
                    st.setWrapperCounter(st.getWrapperCounter() - 1);
                    holder.setColorButton.setText(String.valueOf(st.getWrapperCounter()));
                    CommunicationServiceManager.getInstance().setWrapperCounter(item.getId(), st.getId(), st.getWrapperCounter());
                    updateBackgroundColor(currentView, item);
                }
                return true;
            });
        }

        updateBackgroundColor(currentView, item);
        return currentView;
    }

    /**
     * Returns true so it can serve directly as a long-click result that consumes the event.
     */
    private boolean showWrapperSizeChooserDialog(View currentView, Shipment item, String wrapperName, Button button) {
        Wrapper wrapper = Data.getWrapperByName(wrapperName);
        WrapperSizeChooserDialog dialog = WrapperSizeChooserDialog.newInstance(wrapperName, wrapper != null && wrapper.isMandatoryHeightIfVolumeIsMissing(),
                item.isAccountingByWeight(), item.getCargo().getCbm());
        dialog.setOnDismissListener((isConfirmed, quantity, size, height, kg, cbm, comment) -> {
            if (isConfirmed) {
                Shipment element = null;
                // The change is applied to the shipment with the same id in
                // Data.shipmentsForGoods, not to the row's own object. If no such shipment exists,
                // the confirmed dialog is ignored.
                for (Shipment e : Data.shipmentsForGoods) {
                    if (e.getId().equals(item.getId())) {
                        element = e;
                        break;
                    }
                }
                if (element != null) {
                    if (quantity < 0) {
                        // For a removal with a size, height or weight given, the removal goes
                        // ahead only if some received entry of this type matches every criterion
                        // that was given. Otherwise the dialog result is dropped.
                        if ((size != null && !"".equals(size)) || height != null || kg != null) {
                            PackageWrapperEntry match = null;
                            for (PackageWrapperEntry wrapperEntry : element.getCargo().getWrapperList()) {
                                if (wrapperEntry.getType().equalsIgnoreCase(wrapperName) &&
                                        (size == null || "".equals(size) || size.equals(wrapperEntry.getSize())) &&
                                        (height == null || height.equals(wrapperEntry.getHeight())) &&
                                        (kg == null || kg.equals(wrapperEntry.getKg()))) {
                                    match = wrapperEntry;
                                }
                            }
                            if (match == null) {
                                return;
                            }
                        } else {
                            // For a removal with no criteria, the size, height and weight are
                            // taken from the last received entry of this wrapper type.
                            for (PackageWrapperEntry wrapperEntry : element.getCargo().getWrapperList()) {
                                if (wrapperEntry.getType().equalsIgnoreCase(wrapperName)) {
                                    size = wrapperEntry.getSize();
                                    height = wrapperEntry.getHeight();
                                    kg = wrapperEntry.getKg();
                                }
                            }
                        }
                    }
                    addWrapperModification(currentView, element, quantity, wrapperName, size, height, kg, cbm, comment, null, button);
                }
            }
        });
        dialog.show(((ShipmentTakeOverActivity) context).getSupportFragmentManager(), "");
        return true;
    }

    private void addWrapperModification(View currentView, Shipment item, int quantity, String wrapperName, String size, Integer height,
                                        Double kg, double cbm, String comment, String note, Button button) {
        // When no entry matches, the current count is looked up under an empty type name.
        PackageWrapperEntry entry = getPackageWrapperEntry(item, wrapperName, size, quantity);
        int itemCount = item.getWrapperQuantity(entry == null ? "" : entry.getType());

        int realQuantity = quantity;
        // ha csokkento szam jott, akkor biztos ami nincs, azt nem mehet tovabb
        if (quantity < 0) {
            // For example, a request of -5 against a current count of 3 becomes -3. A request of
            // -2 against 0 becomes 0, and nothing is recorded.
            realQuantity = Math.min(Math.abs(quantity), Math.abs(itemCount)) * -1;
        }
        // A change is applied only when it is non-zero and would not leave the count negative.
        if (itemCount + realQuantity >= 0 && realQuantity != 0) {
            String customerName = item.getClient() == null ? "" : item.getClient().getName();
            Log.d(TAG, String.format("%s: %s", customerName, realQuantity + " " + wrapperName));
            // The wrapper list is updated first so that the pallet-space recalculation, the button
            // caption and the row color all see the new quantity.
            updateShipmentWrapperList(item, wrapperName, size, height, realQuantity);
            // The modification is stored locally and the activity's undo menu caption is
            // refreshed. Then the same values are sent to the server with the take-over date, task
            // id, waybill and client details.
            WrapperModificationStore.getInstance().add(new WrapperModification(groupId, item, wrapperName, size, height, kg, realQuantity, cbm, comment, note));
            if (Common.shipmentTakeOverActivity != null) {
                Common.shipmentTakeOverActivity.updateUndoMenuCaption();
            }
            CommunicationServiceManager.getInstance().addWrapperModification(Data.getShipmentTakeoverDate(), item.getId(), item.getExternalShipmentTask().getId(),
                    item.getWaybill(), customerName, item.getClient() == null ? "" : item.getClient().getCity(), item.getSpeditorName(), wrapperName, size, height, kg, realQuantity, cbm, comment, note);

            item.setModifiedAt(new Date());
            PalletSpaceCalculator.reCalculatePalletSpace(item);
            // The modified shipment is recorded in the local map by its id, after being stamped
            // with the modification time.
            Data.localShipmentsForGoods.put(item.getId(), item);

            formatButtonCaption(button, wrapperName, true, item);

            updateBackgroundColor(currentView, item);
        }

    }

    private void updateBackgroundColor(View currentView, Shipment item) {
        // The received state is recomputed and stored on the shipment before the color is chosen.
        // The highlight color takes priority over the normal take-over color whenever the cargo
        // has wrappers and their number equals the task counter.
        int isReceived = item.getCargo().isReceivedByCount();
        item.setReceived(isReceived);
        int num = item.getCargo() == null ? 0 : item.getCargo().getNumberOfWrappers();
        currentView.setBackgroundColor(num > 0 && num == item.getExternalShipmentTask().getWrapperCounter() ? Color.parseColor("#42f5ec") : Data.getTakeOverColor(context, item, item.isSecondRow, isReceived));
    }

    /**
     * Compares the received wrappers of the cargo with its package list.
     *
     * @return 1 - more or unexpected goods were received
     * 0 - received quantities match
     * -1 - received, but incomplete
     * -2 - nothing received yet
     */
    private int isReceivedExactly(Cargo cargo) {
        // Quantities are compared per type. For example, with EUR 3 and BOX 2 expected and only
        // EUR 3 received, BOX is not found and the result is -1. Receiving 4 EUR instead would
        // return 1 from the first loop.
        if (cargo.getWrapperList() == null || cargo.getWrapperList().isEmpty()) {
            return -2;
        }
        boolean hasQuantity = false;
        for (PackageWrapperEntry entryWrapper : cargo.getWrapperList()) {
            PackageWrapperEntry expected = find(cargo.getPackageList(), entryWrapper.getType());
            // Any received type that was not expected, with a positive quantity, or any quantity
            // above what was expected, makes the result 1 at once.
            if (expected == null && entryWrapper.getQuantity() > 0
                    || expected != null && entryWrapper.getQuantity() > expected.getQuantity()) {
                return 1;
            }
            if (entryWrapper.getQuantity() != 0) {
                hasQuantity = true;
            }
        }
        // Entries whose quantities are all zero count as nothing received.
        if (!hasQuantity) {
            return -2;
        } else {
            int res = -1;
            for (PackageWrapperEntry entryPkg : cargo.getPackageList()) {
                PackageWrapperEntry received = find(cargo.getWrapperList(), entryPkg.getType());
                if (received == null) {
                    return -1;
                }
                // An expected type whose received entry is zero neither fails the check nor sets
                // the result to 0.
                if (received.getQuantity() != 0 && received.getQuantity() < entryPkg.getQuantity()) {
                    return -1;
                }
                if (received.getQuantity() == entryPkg.getQuantity()) {
                    res = 0;
                }
            }
            return res;
        }
    }

    /**
     * Returns the first entry whose type equals the name exactly, case sensitive, or null. The
     * name must be non-null.
     */
    private PackageWrapperEntry find(List<PackageWrapperEntry> list, String typeName) {
        for (PackageWrapperEntry entry : list) {
            if (typeName.equals(entry.getType())) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Creates the cargo and the wrapper list when missing, so callers can add to the list right
     * after this call. The list is searched from the end, so the most recently added matching
     * entry wins.
     */
    public static PackageWrapperEntry getPackageWrapperEntry(Shipment item, String type, String size, int quantity) {
        if (item.getCargo() == null) {
            item.setCargo(new Cargo());
        }
        List<PackageWrapperEntry> wrapperList = item.getCargo().getWrapperList();
        if (wrapperList == null) {
            wrapperList = new ArrayList<PackageWrapperEntry>();
            item.getCargo().setWrapperList(wrapperList);
        }
        ListIterator<PackageWrapperEntry> it = wrapperList.listIterator(wrapperList.size());
        while (it.hasPrevious()) {
            PackageWrapperEntry entry = it.previous();
            boolean sameType = entry != null && Data.ciEquals(entry.getType(), type);
            boolean sameSize = entry != null && Data.ciEquals(entry.getSize(), size);
            // A removal with an empty size matches any entry of the type regardless of its size.
            // For example, with EUR/120 and EUR/80 present, a -1 with size "" returns EUR/80.
            boolean removalWithoutSize = quantity < 0 && "".equals(size);
            if ((sameType && sameSize) || (sameType && removalWithoutSize)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * An existing entry's quantity is adjusted by the signed amount, and its height is left
     * unchanged. The height is used only when a new entry is appended.
     */
    public static PackageWrapperEntry updateShipmentWrapperList(Shipment item, String name, String size, Integer height, int quantity) {
        PackageWrapperEntry we = getPackageWrapperEntry(item, name, size, quantity);
        if (we == null) {
            we = new PackageWrapperEntry(name, size, height, null, quantity);
            item.getCargo().getWrapperList().add(we);
        } else {
            we.setQuantity(we.getQuantity() + quantity);
        }

        return we;
    }

    /**
     * A count of zero shows the full name in normal type. Otherwise the name is shortened to five
     * characters if requested and shown in bold with the count, for example "Pallet" with 3
     * becomes "Palle (3)".
     */
    public static void formatButtonCaption(Button b, String name, boolean showFirstFiveChar, Shipment item) {
        if (b == null) {
            return;
        }
        int count = item.getWrapperQuantity(name);
        if (count == 0) {
            b.setText(name);
            b.setTypeface(null, Typeface.NORMAL);
        } else {
            String s = showFirstFiveChar ? name.substring(0, Math.min(5, name.length())) : name;
            b.setText(s + " (" + count + ")");
            b.setTypeface(null, Typeface.BOLD);
        }
    }

    /**
     * Caches a row's views so recycled rows skip the lookups. The buttons list holds six wrapper
     * buttons in layout order, and getView treats the last one as the button that opens the
     * chooser.
     */
    private static class Holder {
        TextView waybill;
        TextView customerName;
        TextView customerAddress;
        TextView senderName;
        TextView weight;
        TextView palletSpace;
        final List<Button> buttons = new ArrayList<>();
        Button copyButton;
        Button infoButton;
        Button setColorButton;
    }
}
