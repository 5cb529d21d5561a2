/*
 * Holds one vehicle's run of shipments as read from JSON through Gson, together with links that
 * are resolved locally. fill is the step after deserialization: it rebuilds the shipment list from
 * the refresh data's tasks, stores the shipping date, and looks up the matching Vehicle and, when
 * a list is given, the matching Trailer by id. The transient fields are skipped by Gson, so only
 * fill or their setters give them values. The order chosen in setShipments depends on polyline and
 * isMultiDay, so those two fields must already be set when fill runs.
 */
package hu.quavozo.ontrack.ontrackmobile.models;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;

import hu.quavozo.ontrack.ontrackmobile.Common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class VehicleShipment extends Entity {
    /**
     * Log tag used when a task points to a shipment id that is not in the refresh data.
     */
    private static final String TAG = "MINIMOVEHICLE_SHIPMENT";
    private String name;
    /**
     * The annotations on this id and the next two bind them to snake_case JSON keys; the other
     * fields use their own names.
     */
    @SerializedName("vehicle_id")
    private String vehicleId = "";
    @SerializedName("trailer_id")
    private String trailerId = "";
    @SerializedName("driver_id")
    private String driverId = "";
    private String driverName = "";
    /**
     * setShipments replaces this list as a whole. Each entry belongs to one task, so a shipment
     * with several tasks of this vehicle shipment appears once per task.
     */
    private List<Shipment> shipments = new ArrayList<>();
    private Date departure;
    private boolean isEkaerSent;
    private boolean isLocked;

    /**
     * Gson skips transient fields; fill takes this value from the refresh data's date.
     */
    private transient Date shippingDate;

    /**
     * Set by id in fill from the supplied vehicles; it keeps its old value when no id matches.
     */
    private transient Vehicle vehicle;

    private transient Trailer trailer;

    private List<OldMessage> messages = new ArrayList<>();
    /**
     * Kept as raw Gson maps because the element type gives no class to bind the JSON objects to.
     */
    private List<LinkedTreeMap> dispatcherChanges;


    private Date startingWork;

    private int upCount;
    private int downCount;
    private int completedUpCount;
    private int completedDownCount;
    private int upWeight;
    private int downWeight;
    private List<PackageWrapperEntry> returnWrapperList;
    private boolean isMultiDay;
    private Depot depot;
    private boolean isAdrConfirmed;
    private String note;
    private int meters;
    private int seconds;
    private boolean startRequested;
    private String polyline;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public String getTrailerId() {
        return trailerId;
    }

    public void setTrailerId(String trailerId) {
        this.trailerId = trailerId;
    }

    public String getDriverId() {
        return driverId;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public int getMeters() {
        return meters;
    }

    public void setMeters(int meters) {
        this.meters = meters;
    }

    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public String getPolyline() {
        return polyline;
    }

    public void setPolyline(String polyline) {
        this.polyline = polyline;
    }

    public boolean hasPolyline(){
        // Null and "" both count as having no polyline; the result decides which ordering
        // setShipments uses.
        return polyline != null && !"".equals(polyline);
    }

    public boolean isEkaerSent() {
        return isEkaerSent;
    }

    public void setEkaerSent(boolean ekaerSent) {
        isEkaerSent = ekaerSent;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean locked) {
        isLocked = locked;
    }

    public Depot getDepot() {
        return depot;
    }

    public void setDepot(Depot depot) {
        this.depot = depot;
    }

    public boolean isDepot(){
        // True only when a depot is present and its id is neither null nor "".
        return depot != null && depot.getId() != null && !"".equals(depot.getId());
    }

    public boolean isAdrConfirmed() {
        return isAdrConfirmed;
    }

    public void setAdrConfirmed(boolean adrConfirmed) {
        isAdrConfirmed = adrConfirmed;
    }

    public List<Shipment> getShipments() {
        return shipments;
    }

    /**
     * Sets the shipments of this vehicle shipment from its tasks.
     *
     * @param shipments     All known shipments; the shipments referenced by the tasks are looked up in this list.
     * @param shipmentTasks Tasks; only those belonging to this vehicle shipment are used.
     */
    private void setShipments(List<Shipment> shipments, List<ShipmentTask> shipmentTasks) {
        // The list is built fresh and then swapped in, so the previous shipments are dropped, not
        // merged.
        List<Shipment> shipmentTaskList = new ArrayList<>();

        for (ShipmentTask shipmentTask : shipmentTasks) {
            // Only tasks of this vehicle shipment are used; the lookup below scans the list and
            // takes the first shipment whose id matches.
            if (shipmentTask.getVehicleShipmentId().equals(this.getId())) {
                final String shipmentId = shipmentTask.getShipmentId();

                Shipment foundShipment = null;
                for (Shipment shipmentIterator : shipments) {
                    if (shipmentId.equals(shipmentIterator.getId())) {
                        foundShipment = shipmentIterator;
                        break;
                    }
                }

                // A task whose shipment is absent is logged and left out, so the result can be
                // shorter than the number of matching tasks.
                if (foundShipment == null)
                    Log.w(TAG, "Shipment is not found: " + shipmentId);
                else {
                    // The task is given the shared shipment from the input list, while this list
                    // gets a new Shipment built from it that carries the task. Two tasks on one
                    // shipment therefore give two entries, each with its own task.
                    shipmentTask.setShipment(foundShipment);

                    Shipment shipmentCopy = new Shipment(foundShipment);
                    shipmentCopy.setExternalShipmentTask(shipmentTask);

                    shipmentTaskList.add(shipmentCopy);
                }
            }
        }

        this.shipments = shipmentTaskList;

        /*
         * With a route polyline or on multi-day shipments: unfinished shipments first, then by the pickup flag and
         * the ordinal of the task. Otherwise the ShipmentComparator decides the order.
         */
        if(hasPolyline() || isMultiDay())
            Collections.sort(this.shipments, (o1, o2) -> {
                boolean done1 = Common.shipmentIsDone(o1);
                boolean done2 = Common.shipmentIsDone(o2);

                // Unfinished shipments come before finished ones whatever the task kind.
                if (!done1 && done2)
                    return -1;
                else if (done1 && !done2)
                    return 1;

                ShipmentTask shipmentTask1 = o1.getExternalShipmentTask();
                ShipmentTask shipmentTask2 = o2.getExternalShipmentTask();

                // Example: an unfinished delivery with ordinal 5 and an unfinished pickup with
                // ordinal 1. Boolean.compare(false, true) is -1, so the delivery comes first. Two
                // unfinished deliveries fall through to ascending ordinal.
                int compareTo = Boolean.compare(shipmentTask1.isPickup(), shipmentTask2.isPickup());

                if(compareTo != 0)
                    return compareTo;
                else
                    return Integer.compare(shipmentTask1.getOrdinal(), shipmentTask2.getOrdinal());
            });
        else {
            try {
                // An exception from sorting is caught and printed, so fill still goes on to set
                // the date, vehicle and trailer.
                Collections.sort(this.shipments, new ShipmentComparator());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    public void fill(MobileRefreshData data, List<Vehicle> vehicles, List<Trailer> trailers) {
        // This runs first because its sort reads polyline and isMultiDay from this object's own
        // fields, not from data.
        setShipments(data.getShipments(), data.getShipmentTasks());

        shippingDate = data.getDate();

        // vehicles is looped over without a null check, unlike trailers below; the first vehicle
        // whose id equals vehicleId is taken.
        for (Vehicle vehicle : vehicles) {
            if (vehicle.getId().equals(vehicleId)) {
                this.vehicle = vehicle;
                break;
            }
        }

        // A null trailers list leaves the trailer as it was.
        if (trailers != null) {
            for (Trailer trailer : trailers) {
                if (trailer.getId().equals(trailerId)) {
                    this.trailer = trailer;
                    break;
                }
            }
        }
    }

    public List<OldMessage> getMessages() {
        // When messages is null, each call returns a new empty list, so adding to that list does
        // not change this object.
        return messages == null ? new ArrayList<>() : messages;
    }

    public void setMessages(List<OldMessage> messages) {
        // Null is ignored and the stored list is kept.
        if (messages != null)
            this.messages = messages;
    }

    public Date getShippingDate() {
        return shippingDate;
    }

    public void setShippingDate(Date shippingDate) {
        this.shippingDate = shippingDate;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public Trailer getTrailer() {
        return trailer;
    }

    public Shipment getShipment(int index) {
        // Only the upper bound is checked. With 3 shipments, any index of 3 or more gives null.
        if (shipments.size() <= index)
            return null;
        else
            return shipments.get(index);
    }

    public List<LinkedTreeMap> getDispatcherChanges() {
        return dispatcherChanges;
    }

    public void setDispatcherChanges(List<LinkedTreeMap> dispatcherChanges) {
        this.dispatcherChanges = dispatcherChanges;
    }

    public Date getStartingWork() {
        return startingWork;
    }

    public void setStartingWork(Date startingWork) {
        this.startingWork = startingWork;
    }

    public Date getDeparture() {
        return departure;
    }

    public void setDeparture(Date departure) {
        this.departure = departure;
    }

    public int getUpCount() {
        return upCount;
    }

    public void setUpCount(int upCount) {
        this.upCount = upCount;
    }

    public int getDownCount() {
        return downCount;
    }

    public void setDownCount(int downCount) {
        this.downCount = downCount;
    }

    public int getCompletedUpCount() {
        return completedUpCount;
    }

    public void setCompletedUpCount(int completedUpCount) {
        this.completedUpCount = completedUpCount;
    }

    public int getCompletedDownCount() {
        return completedDownCount;
    }

    public void setCompletedDownCount(int completedDownCount) {
        this.completedDownCount = completedDownCount;
    }

    public int getUpWeight() {
        return upWeight;
    }

    public void setUpWeight(int upWeight) {
        this.upWeight = upWeight;
    }

    public int getDownWeight() {
        return downWeight;
    }

    public void setDownWeight(int downWeight) {
        this.downWeight = downWeight;
    }

    public List<PackageWrapperEntry> getReturnWrapperList() {
        return returnWrapperList;
    }

    public void setReturnWrapperList(List<PackageWrapperEntry> returnWrapperList) {
        this.returnWrapperList = returnWrapperList;
    }

    public boolean isMultiDay() {
        return isMultiDay;
    }

    public void setMultiDay(boolean multiDay) {
        isMultiDay = multiDay;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isStartRequested() {
        return startRequested;
    }

    public void setStartRequested(boolean startRequested) {
        this.startRequested = startRequested;
    }

    @Override
    public String toString() {
        return "VehicleShipment{" +
                "id='" + getId() + '\'' +
                ", name='" + name + '\'' +
                ", vehicle=" + (vehicle == null ? "null" : vehicle.getPlateNumber()) +
                ", shipments=" + (shipments == null ? "null" : shipments) +
                ", shippingDate=" + shippingDate +
                '}';
    }

    public int getNumericAdrScore() {
        // Sums the score of each entry, so a shipment listed once per task is counted once per
        // task; an empty list gives 0.
        int totalAdrScore = 0;

        for (Shipment shipment : shipments) {
            totalAdrScore += shipment.getNumericAdrScore();
        }

        return totalAdrScore;
    }
}
