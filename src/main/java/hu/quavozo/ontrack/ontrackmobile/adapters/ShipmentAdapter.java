/*
 * Builds one list row per shipment. It reuses recycled rows through a view holder kept in each
 * row's tag. getView fills every child view on each call from the Shipment, its client, its actual
 * cargo and its external shipment task. Because rows are reused, each branch sets both the shown
 * and the hidden or reset state, so nothing from a previous shipment stays on screen. The row
 * background is chosen in layers: a type color, replaced by a success or error status color, then
 * by an on-road task color. Rendering also writes the received count back into the shipment.
 */
package hu.quavozo.ontrack.ontrackmobile.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hu.quavozo.ontrack.ontrackmobile.Common;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.models.Cargo;
import hu.quavozo.ontrack.ontrackmobile.models.Customer;
import hu.quavozo.ontrack.ontrackmobile.models.STStatus;
import hu.quavozo.ontrack.ontrackmobile.models.Shipment;
import hu.quavozo.ontrack.ontrackmobile.models.ShipmentTask;
import hu.quavozo.ontrack.ontrackmobile.models.Time;
import hu.quavozo.ontrack.ontrackmobile.utils.Utils;

import java.util.Calendar;
import java.util.List;

/**
 * getCount and getItem read the given shipments list directly, so after the caller changes that
 * list it must call notifyDataSetChanged before the next layout.
 */
public class ShipmentAdapter extends BaseAdapter {
    private final Context context;
    private final List<Shipment> shipments;

    public ShipmentAdapter(Context context, List<Shipment> shipments) {
        this.context = context;
        this.shipments = shipments;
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
        // The id is just the position, so ids do not follow a shipment when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Holder holder;
        // The row is inflated and its views looked up only when no recycled view is passed in; a
        // reused view hands back its holder from the tag.
        if (view == null) {
            holder = new Holder();
            view = View.inflate(context, R.layout.list_item_shipment, null);
            holder.root = view.findViewById(R.id.root);
            holder.retrialOf = view.findViewById(R.id.retrialOf);
            holder.name = view.findViewById(R.id.name);
            holder.address = view.findViewById(R.id.address);
            holder.speditor = view.findViewById(R.id.speditor);
            holder.isAdr = view.findViewById(R.id.isAdr);
            holder.adrScore = view.findViewById(R.id.adrScore);
            holder.isHomeDelivery = view.findViewById(R.id.isHomeDelivery);
            holder.weight = view.findViewById(R.id.weight);
            holder.packages = view.findViewById(R.id.packages);
            holder.senderName = view.findViewById(R.id.senderName);
            holder.duty = view.findViewById(R.id.duty);
            holder.timeWindow = view.findViewById(R.id.timeWindow);
            holder.reportedEta = view.findViewById(R.id.reportedEta);
            holder.typeText = view.findViewById(R.id.typeText);
            holder.isDocumentAdministration = view.findViewById(R.id.isDocumentAdministration);
            holder.isManualLoading = view.findViewById(R.id.isManualLoading);
            holder.tailLift = view.findViewById(R.id.tailLiftIcon);
            holder.frozen = view.findViewById(R.id.frozenIcon);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        Shipment item = getItem(position);
        int bgColor = R.color.transparent;
        // The task may be null, and each later use of it checks for that; the client and cargo
        // come from the shipment itself.
        ShipmentTask shipmentTask = item.getExternalShipmentTask();
        Customer client = item.getClient();

        // The checks run in order, so a TO_CUSTOMER task whose last status code is "st000" gets
        // the important color even for delivery or pickup shipments. The statuses list must be
        // non-null and non-empty before its last element is read.
        if (shipmentTask != null && shipmentTask.getType().equals("TO_CUSTOMER") &&
                shipmentTask.getStatuses() != null && !shipmentTask.getStatuses().isEmpty() && "st000".equals(shipmentTask.getStatuses().get(shipmentTask.getStatuses().size() - 1).getCode())) {
            bgColor = R.color.important;
        } else if (item.isDeliveryType()) {
            bgColor = R.color.deliveryBgColor;
        } else if (item.isPickupType()) {
            // For pickups, a last status of "st001" picks a separate color; a null status falls
            // back to the pickup color.
            STStatus lastStatus = item.getLastStatus();
            if (lastStatus != null && "st001".equals(lastStatus.getCode()))
                bgColor = R.color.positiveButtonStrokeNormal;
            else
                bgColor = R.color.pickupBgColor;
        } else if (item.isAbType()) {
            bgColor = R.color.abBgColor;
        } else {
            bgColor = R.color.deliveryBgColor;
        }
        // The type color from above is used only when the shipment is neither a success nor in an
        // error status; a missing last status is passed to isError as an empty code.
        if (Common.shipmentIsSuccess(item)) {
            holder.root.setBackgroundColor(context.getResources().getColor(R.color.successStatusBackground));
        } else if (STStatus.isError(item.getLastStatus() == null ? "" : item.getLastStatus().getCode())) {
            holder.root.setBackgroundColor(context.getResources().getColor(R.color.currentStatusBackgroundError));
        } else {
            holder.root.setBackgroundColor(context.getResources().getColor(bgColor));
        }
        // An ON_ROAD task overrides every color set above, including success and error, with a
        // pickup or delivery on-road color.
        if (shipmentTask != null && shipmentTask.getType().equals("ON_ROAD")) {
            holder.root.setBackgroundColor(context.getResources().getColor(shipmentTask.isPickup() ? R.color.onRoadPickupBgColor : R.color.onRoadDeliveryBgColor));
        }

        // The retrial icon shows only for a non-null, non-empty retrialOf value.
        boolean hasReferences = shipmentTask != null && shipmentTask.getRetrialOf() != null && !"".equals(shipmentTask.getRetrialOf());
        holder.retrialOf.setVisibility(hasReferences ? View.VISIBLE : View.GONE);

        holder.name.setText(client.getName());
        holder.address.setText(client.getAddressString());
        holder.speditor.setText(item.getSpeditorName());
        holder.speditor.setTypeface(null, Typeface.BOLD);
        // ADR views appear only for a positive numeric score. The shown text comes from
        // getAdrScore, while one color from Utils.getColorByAdr tints both the text and the icon.
        if (item.getNumericAdrScore() > 0) {
            holder.isAdr.setVisibility(View.VISIBLE);
            holder.adrScore.setVisibility(View.VISIBLE);
            holder.adrScore.setText(String.valueOf(item.getAdrScore()));
            int color = Utils.getColorByAdr(item.getNumericAdrScore());
            holder.adrScore.setTextColor(color);
            holder.isAdr.setColorFilter(color);
        } else {
            holder.isAdr.setVisibility(View.GONE);
            holder.adrScore.setVisibility(View.GONE);
        }
        if (item.isHomeDelivery()) {
            holder.isHomeDelivery.setColorFilter(context.getResources().getColor(R.color.black));
            holder.isHomeDelivery.setVisibility(View.VISIBLE);
        } else holder.isHomeDelivery.setVisibility(View.GONE);
        Cargo cargo = item.getActualCargo();
        String weightText;
        // weightText is shown in the weight view below. Without cargo, both the weight and package
        // texts are cleared.
        if (cargo == null) {
            holder.packages.setText("");
            holder.packages.setTypeface(null, Typeface.NORMAL);
            holder.packages.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            weightText = "";
        } else {
            // The weight text is the cargo's kg value followed by " kg".
            weightText = cargo.getKg() + " kg";
            String packages = cargo.enumerateActualPackages(false);
            holder.packages.setText(packages);
            // The count comes from getCargo, not the actual cargo read above. It is stored on the
            // shipment before Data.getTakeOverColor runs, which gets the same count as well.
            int receivedByCount = item.getCargo().isReceivedByCount();
            item.setReceived(receivedByCount);
            int color = Data.getTakeOverColor(context, item, false, receivedByCount);

            // The packages text is highlighted bold on the take-over color only when there is no
            // task, or the task is TO_CUSTOMER, and that color is not transparent. Otherwise it is
            // reset to normal and transparent, so a reused row loses an earlier highlight.
            if ((shipmentTask == null || shipmentTask.getType()
                    .equals("TO_CUSTOMER"))
                    && (color != context.getResources().getColor(R.color.transparent))) {
                holder.packages.setTypeface(holder.packages.getTypeface(), Typeface.BOLD);
                holder.packages.setBackgroundColor(color);
            } else {
                holder.packages.setTypeface(null, Typeface.NORMAL);
                holder.packages.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            }
        }
        holder.weight.setText(weightText);

        // The task's type wins over the shipment's own type. The sender line shows only for
        // TO_CUSTOMER with a named sender.
        String type = shipmentTask == null ? item.getType() : shipmentTask.getType();
        if ("TO_CUSTOMER".equals(type) && item.getSender() != null && item.getSender().getName() != null) {
            String senderName = item.getSender().getName();
            holder.senderName.setText(senderName);
            holder.senderName.setVisibility(View.VISIBLE);
        } else {
            holder.senderName.setVisibility(View.GONE);
        }
        holder.duty.setVisibility(item.isDuty() ? View.VISIBLE : View.GONE);

        if (shipmentTask != null) {
            // The text is cleared first so a reused row does not keep old windows.
            holder.timeWindow.setText("");
            if (shipmentTask.getSenderTimeWindow() != null) {
                holder.timeWindow.setText(context.getString(R.string.senderTimeWindow) + ": " + shipmentTask.getSenderTimeWindow()
                        .toString());
            }
            if (shipmentTask.getCustomerTimeWindow() != null) {
                // A comma goes in only when the sender window was already written, giving for
                // example "sender: A, customer: B" or just "customer: B".
                String separator = holder.timeWindow.length() == 0 ? "" : ", ";
                holder.timeWindow.setText(holder.timeWindow.getText() + separator + context.getString(R.string.customerTimeWindow) + ": " + shipmentTask
                        .getCustomerTimeWindow().toString());
            }
            // The view is hidden when neither window was set.
            holder.timeWindow.setVisibility(holder.timeWindow.length() == 0 ? View.GONE : View.VISIBLE);
        } else {
            holder.timeWindow.setVisibility(View.GONE);
        }

        if (shipmentTask != null && shipmentTask.getReportedExpectedArriveTime() != null) {
            Time eta = shipmentTask.getReportedExpectedArriveTime();
            String reportedEtaText = "";
            if (eta != null) {
                reportedEtaText = context.getText(R.string.reportedETAShort) + " " + Utils.formatTime(eta);
            }
            Calendar cal = Calendar.getInstance();
            // appro is a threshold in seconds. Zero or a negative value turns the alert off.
            int appro = shipmentTask.getEtaAppropriatenessSeconds();
            // Both times are reduced to seconds since midnight, ignoring the date. For example,
            // now 14:30 is 52200 and an ETA of 14:00 is 50400, a gap of 1800. The gap is taken
            // the short way round midnight, so 23:50 and 00:10 are 1200 apart.
            int nowSeconds = cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60;
            // Seconds of the current time are dropped, so the comparison works at minute
            // resolution.
            int etaSeconds = eta.getHour() * 3600 + eta.getMinute() * 60;
            int gap = Math.abs(nowSeconds - etaSeconds);
            // The alert fires when the gap reaches the threshold. For example, with appro 900 and
            // a gap of 1800 it fires, while a gap of 600 does not.
            boolean alert = appro > 0 && appro <= Math.min(gap, 24 * 3600 - gap);
            // The planned time matters only while the shipment's last status is not an end state
            // and the task has a planned arrival time.
            boolean showPlan = !STStatus.isEndState(item.getLastStatus()) &&
                    shipmentTask.getExpectedArriveTime() != null;
            // On alert, the planned time is appended in parentheses, and the row is styled red,
            // bold and larger at 22.
            if (showPlan && alert) {
                reportedEtaText = reportedEtaText + " (" + context.getString(R.string.plannedETAShort)
                        + " " + Utils.formatTime(shipmentTask.getExpectedArriveTime()) + ")";
                holder.reportedEta.setBackgroundColor(context.getResources().getColor(R.color.redish));
                holder.reportedEta.setTextColor(context.getResources().getColor(R.color.black));
                holder.reportedEta.setTextSize(22);
                holder.reportedEta.setTypeface(null, Typeface.BOLD);
            } else {
                // Every style field is reset here so a reused row does not keep the alert look.
                // Green text marks a plan that is within the threshold.
                holder.reportedEta.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                holder.reportedEta.setTextSize(20);
                holder.reportedEta.setTypeface(null, Typeface.NORMAL);
                if (showPlan && appro > 0)
                    holder.reportedEta.setTextColor(context.getResources().getColor(R.color.darkGreen));
                else
                    holder.reportedEta.setTextColor(context.getResources().getColor(R.color.black));
            }
            holder.reportedEta.setText(reportedEtaText);
            holder.reportedEta.setVisibility(View.VISIBLE);
        } else {
            holder.reportedEta.setVisibility(View.GONE);
        }

        // The checks run in order, so a direct shipment is labelled direct even if it is also in
        // or out.
        if (item.isDirectType()) {
            holder.typeText.setText(R.string.direct);
            holder.typeText.setVisibility(View.VISIBLE);
        } else if (item.isIn()) {
            holder.typeText.setText(R.string.pickup);
            holder.typeText.setVisibility(View.VISIBLE);
        } else if (item.isOut()) {
            holder.typeText.setText(R.string.delivery);
            holder.typeText.setVisibility(View.VISIBLE);
        } else holder.typeText.setVisibility(View.GONE);
        // Color.parseColor throws on a string it cannot read. The catch then falls back to a
        // transparent background instead of failing the row.
        if (shipmentTask != null && shipmentTask.getUniqueColor() != null) {
            try {
                int color = Color.parseColor(shipmentTask.getUniqueColor());
                holder.typeText.setBackgroundColor(color);
            } catch (Exception e) {
                holder.typeText.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                e.printStackTrace();
            }

        } else {
            holder.typeText.setBackgroundColor(context.getResources().getColor(R.color.transparent));

        }

        // These flags are set on every call, both shown and hidden, for the same reuse reason as
        // above.
        holder.isDocumentAdministration.setVisibility(item.isDocumentAdministration() ? View.VISIBLE : View.GONE);
        holder.isManualLoading.setVisibility(shipmentTask != null && shipmentTask.isManualLoading() ? View.VISIBLE : View.GONE);
        holder.tailLift.setVisibility(item.isTailLift() ? View.VISIBLE : View.GONE);
        holder.frozen.setVisibility(item.isFrozen() ? View.VISIBLE : View.GONE);

        return view;
    }

    /**
     * Holds the looked-up child views of one row, kept in that row's tag.
     */
    static class Holder {
        RelativeLayout root;
        ImageView retrialOf;
        TextView name;
        TextView address;
        TextView speditor;
        ImageView isAdr;
        TextView adrScore;
        ImageView isHomeDelivery;
        TextView weight;
        TextView packages;
        TextView senderName;
        TextView duty;
        TextView timeWindow;
        TextView reportedEta;
        TextView typeText;
        ImageView isDocumentAdministration;
        ImageView isManualLoading;
        ImageView tailLift;
        ImageView frozen;
    }
}
