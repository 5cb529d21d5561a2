/*
 * Holds a task's server fields plus a few values the client changes: type, manual wrapper
 * confirmation, wrapper counter and the owning shipment. Equality is Entity's equality plus
 * ordinal, wrapper counter, type and the shipment and run ids. The hash uses a subset of these, so
 * a counter change never moves the hash. clone gives a working copy that shares everything except
 * the status list.
 */
package hu.quavozo.ontrack.ontrackmobile.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One task of a shipment on a run (a pickup or a delivery) with its status history. The
 * shipment back-reference is transient: Gson skips it and equals/hashCode leave it out.
 */
public class ShipmentTask extends Entity implements Cloneable {
    private String type;
    /**
     * Starts as an empty list so statuses can be appended at once. getStatuses returns this list
     * itself, so changes made through the returned list change the task.
     */
    private List<STStatus> statuses = new ArrayList<>();
    private boolean isPickup;
    /**
     * ShipmentComparator orders a run's shipments by this value with Integer.compare, so ordinal 2
     * comes before 10.
     */
    private int ordinal;
    private String vehicleShipmentId;
    private String shipmentId;
    private String returnOf;
    private String retrialOf;
    private TimeWindow customerTimeWindow;
    private TimeWindow requestedTimeWindow;
    private TimeWindow senderTimeWindow;
    private Cargo taskCargo;
    private float sumPrice;
    private boolean manualConfirmOfWrappers;
    /**
     * Changed through setWrapperCounter and compared in equals. Raising it on a task makes that
     * task unequal to a clone taken before the change.
     */
    private int wrapperCounter;
    private String vsName;
    private String driverName;
    private String subcontractorName;
    private String groupId;
    private String notes;
    private String senderPersonForAB;
    private String recipient;
    private int etaAppropriatenessSeconds;
    private Time reportedExpectedArriveTime;
    private Time expectedArriveTime;
    private String uniqueColor;
    private boolean manualLoading;
    /**
     * Null until setShipment is called, because deserialization skips transient fields.
     */
    private transient Shipment shipment;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<STStatus> getStatuses() {
        return statuses;
    }

    public boolean isPickup() {
        return isPickup;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public String getVehicleShipmentId() {
        return vehicleShipmentId;
    }

    public String getShipmentId() {
        return shipmentId;
    }

    public String getReturnOf() {
        return returnOf;
    }

    public String getRetrialOf() {
        return retrialOf;
    }

    public TimeWindow getCustomerTimeWindow() {
        return customerTimeWindow;
    }

    public TimeWindow getRequestedTimeWindow() {
        return requestedTimeWindow;
    }

    public TimeWindow getSenderTimeWindow() {
        return senderTimeWindow;
    }

    public Cargo getTaskCargo() {
        return taskCargo;
    }

    public float getSumPrice() {
        return sumPrice;
    }

    public boolean isManualConfirmOfWrappers() {
        return manualConfirmOfWrappers;
    }

    public void setManualConfirmOfWrappers(boolean manualConfirmOfWrappers) {
        this.manualConfirmOfWrappers = manualConfirmOfWrappers;
    }

    public int getWrapperCounter() {
        return wrapperCounter;
    }

    public void setWrapperCounter(int wrapperCounter) {
        this.wrapperCounter = wrapperCounter;
    }

    public String getVsName() {
        return vsName;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getSubcontractorName() {
        return subcontractorName;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getNotes() {
        return notes;
    }

    public String getSenderPersonForAB() {
        return senderPersonForAB;
    }

    public String getRecipient() {
        return recipient;
    }

    public int getEtaAppropriatenessSeconds() {
        return etaAppropriatenessSeconds;
    }

    public Time getReportedExpectedArriveTime() {
        return reportedExpectedArriveTime;
    }

    public Time getExpectedArriveTime() {
        return expectedArriveTime;
    }

    public String getUniqueColor() {
        return uniqueColor;
    }

    public boolean isManualLoading() {
        return manualLoading;
    }

    public Shipment getShipment() {
        return shipment;
    }

    public void setShipment(Shipment shipment) {
        this.shipment = shipment;
    }

    /**
     * The copy gets its own status list, so a status added to it leaves the original alone.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies every field as is, so cargo, time windows, times and the shipment
        // reference stay shared with the original.
        ShipmentTask res = (ShipmentTask) super.clone();
        // A null list stays null instead of throwing. The STStatus objects inside the new list are
        // the same instances, and they have no setters.
        res.statuses = statuses == null ? null : new ArrayList<>(statuses);
        return res;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Also requires Entity's own equality, and instanceof lets an instance of a subclass
        // compare equal.
        if (!(o instanceof ShipmentTask) || !super.equals(o)) return false;
        ShipmentTask that = (ShipmentTask) o;
        return ordinal == that.ordinal && wrapperCounter == that.wrapperCounter && Objects.equals(type, that.type)
                && Objects.equals(shipmentId, that.shipmentId) && Objects.equals(vehicleShipmentId, that.vehicleShipmentId);
    }

    @Override
    public int hashCode() {
        // wrapperCounter is compared in equals but left out here, so setWrapperCounter never
        // changes the hash of a task held in a hash set or map.
        return Objects.hash(id, type, shipmentId, vehicleShipmentId, ordinal);
    }
}
