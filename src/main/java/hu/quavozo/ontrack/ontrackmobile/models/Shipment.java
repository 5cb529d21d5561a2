/*
 * Shipment models one shipment on the device: its parties, cargo, payment, photo and
 * proof-of-delivery requirements, vehicle and driver names, and an optional attached ShipmentTask.
 * Most decisions follow one rule: when externalShipmentTask is set its type wins, otherwise the
 * shipment's own type is used, and the pickup, delivery, in and out predicates compare that string
 * case-insensitively against the TYPE_ constants. The task's status list then drives answers that
 * depend on the phase: which party is the client, whether a FROM_SENDER_TO_CUSTOMER run is still
 * before delivery (no status yet, or a last code of st000), and what amount to collect. Values
 * taken from the cargo read either cargo or returnedCargo, depending on whether the task marks a
 * return. Copying comes in three forms with different depth: the copy constructor, assignFrom and
 * clone.
 */
package hu.quavozo.ontrack.ontrackmobile.models;

import android.content.Context;
import android.text.TextUtils;

import hu.quavozo.ontrack.ontrackmobile.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Equality and hashing cover only type, sender, customer, speditor name, note, both cargos, COD,
 * ekaer, the task list, waybill, home delivery and the attached task, on top of Entity's own
 * check. The flag, payment, vehicle and driver fields do not affect equals.
 */
public class Shipment extends Entity implements Cloneable {

    /**
     * Mixed-case type values. The predicates below accept any case because they all use
     * equalsIgnoreCase, and getType returns the stored value upper-cased.
     */
    public static final String TYPE_PICKUP = "Pickup";

    public static final String TYPE_DELIVERY = "Delivery";

    /**
     * Task type codes, read from externalShipmentTask.getType(), or from the shipment's own type
     * when no task is attached. FROM_SENDER_TO_CUSTOMER counts as both a pickup and a delivery
     * type, but as neither in nor out.
     */
    public static final String TYPE_FROM_SENDER = "FROM_SENDER";
    public static final String TYPE_TO_SENDER = "TO_SENDER";
    public static final String TYPE_TO_CUSTOMER = "TO_CUSTOMER";
    public static final String TYPE_TO_SPEDITOR = "TO_SPEDITOR";
    public static final String TYPE_FROM_SPEDITOR = "FROM_SPEDITOR";
    public static final String TYPE_FROM_CUSTOMER = "FROM_CUSTOMER";
    public static final String TYPE_FROM_SENDER_TO_CUSTOMER = "FROM_SENDER_TO_CUSTOMER";
    /**
     * ON_ROAD is handled only by getClient, where the task's own isPickup flag picks the party.
     */
    public static final String TYPE_ON_ROAD = "ON_ROAD";

    /**
     * Compared against the shipment's own type field, never the task type, by isAbType,
     * isDirectType and isIndirectType.
     */
    public static final String TYPE_INDIRECT = "Indirect";
    public static final String TYPE_DIRECT = "Direct";

    /**
     * Public and mutable. The copy constructor leaves it false, and assignFrom leaves the target's
     * own value in place.
     */
    public boolean isSecondRow;

    private String type;

    private Customer customer;

    private Customer sender;

    private String speditorName;

    private Cargo cargo;
    /**
     * Used instead of cargo whenever isNormalCargo is false, that is when the attached task has a
     * non-blank returnOf.
     */
    private Cargo returnedCargo;

    private float cashOnDelivery;

    private String ekaer;

    private List<ShipmentTasksEntry> shipmentTasks;

    private String waybill;

    private String waybill2;

    private boolean homeDelivery;

    /**
     * When set, its type overrides the shipment type in most predicates and its statuses drive the
     * phase checks. clone gives the clone its own copy, while the copy constructor shares it.
     */
    private ShipmentTask externalShipmentTask;

    private String[] potentialRecipients;

    private boolean duty;

    private Date modifiedAt;

    private List<Picture> pictureObjects;

    /**
     * Starts at -2 until setReceived is called; the copy constructor and assignFrom both carry it
     * over.
     */
    private int received = -2;

    private boolean mandatoryPhotoForPickup;
    private boolean mandatoryProductPhotoForPickup;
    private boolean mandatoryDocumentPhotoForPickup;

    private boolean mandatoryPhoto;
    private boolean mandatoryProductPhoto;
    private boolean mandatoryDocumentPhoto;

    private boolean ePodForSender;
    private boolean ePod;

    private boolean identityDocumentIdRequired;

    private boolean accountingByWeight;

    private boolean documentAdministration;

    private boolean mandatoryBarcode;

    private boolean tailLift;

    private boolean isFrozen;

    private String note;

    private List<DeliveryNote> deliveryNotes;

    private String planedPaymentType;
    private String paymentType;
    private int lifts;

    /**
     * Driver who did the PICKUP task.
     */
    private String pickupDriver;

    /**
     * Driver who taking the Delivery part.
     */
    private String deliveryDriver;

    /**
     *  Pickup vehicle sub profile.
     */
    private String pickupVSName;

    /**
     *  Delivery vehicle sub profile.
     */
    private String deliveryVSName;

    /**
     * The plate number of pickup vehicle.
     */
    private String pickupPlateNumber;

    /**
     * The plate number of delivery vehicle.
     */
    private String deliveryPlateNumber;

    /**
     * The trailer plate number of pickup vehicle.
     */
    private String pickupTrailerPlateNumber;

    /**
     * The trailer plate number of delivery vehicle.
     */
    private String deliveryTrailerPlateNumber;

    /**
     * Name of the responsiple user
     */
    private String responsible;

    /**
     * Compared case-insensitively with "sender" or "customer" in getCODAndPrice to decide at which
     * task the task's sum price is collected. Any other value, including null, adds no price.
     */
    private String collectionOfPrice;

    /**
     * True with no task, or with a task whose returnOf is null or only whitespace; trim() makes "
     * " count as empty. getActualCargo relies on this to choose between cargo and returnedCargo.
     */
    public boolean isNormalCargo () {
        return externalShipmentTask == null
                || externalShipmentTask.getReturnOf() == null
                || externalShipmentTask.getReturnOf().trim().equals("");
    }

    public boolean isPickupType() {
        // This pattern is shared by isPickupType, isSpecialPickupType, isDeliveryType, isIn and
        // isOut: the attached task's type overrides the shipment type. A null task type matches no
        // constant, because equalsIgnoreCase(null) is false.
        String taskType = externalShipmentTask == null ? getType() : externalShipmentTask.getType();
        return TYPE_FROM_SENDER.equalsIgnoreCase(taskType)
                || TYPE_FROM_CUSTOMER.equalsIgnoreCase(taskType)
                || TYPE_FROM_SPEDITOR.equalsIgnoreCase(taskType)
                || TYPE_FROM_SENDER_TO_CUSTOMER.equalsIgnoreCase(taskType)
                || TYPE_PICKUP.equalsIgnoreCase(taskType);
    }

    /**
     * Narrower than isPickupType: it leaves out Pickup and FROM_SENDER_TO_CUSTOMER.
     */
    public boolean isSpecialPickupType() {
        String taskType = externalShipmentTask == null ? getType() : externalShipmentTask.getType();
        return TYPE_FROM_SENDER.equalsIgnoreCase(taskType)
                || TYPE_FROM_SPEDITOR.equalsIgnoreCase(taskType)
                || TYPE_FROM_CUSTOMER.equalsIgnoreCase(taskType);
    }

    /**
     * There are three ways to be in the pickup phase. A pickup-type shipment that is not direct
     * qualifies. So does a direct one whose caller-supplied logState is st000, ignoring case, and
     * so does any shipment whose last task status code is st000. Example: a
     * FROM_SENDER_TO_CUSTOMER task is both pickup type and direct, so the result depends only on
     * logState or its last status.
     */
    public boolean isPickupPhase(String logState) {
        return (isPickupType() && !isDirectType()) || (isDirectType() && logState != null && logState.equalsIgnoreCase("st000")) ||
                (getLastStatus() != null && getLastStatus().getCode().equalsIgnoreCase("st000"));
    }

    public boolean isDeliveryType() {

        String taskType = externalShipmentTask == null ? getType() : externalShipmentTask.getType();

        // Includes FROM_SENDER_TO_CUSTOMER, so such a shipment answers true here and in
        // isPickupType; isOut is the variant without it.
        return TYPE_TO_CUSTOMER.equalsIgnoreCase(taskType) ||
                TYPE_TO_SPEDITOR.equalsIgnoreCase(taskType) ||
                TYPE_TO_SENDER.equalsIgnoreCase(taskType) ||
                TYPE_FROM_SENDER_TO_CUSTOMER.equalsIgnoreCase(taskType) ||
                TYPE_DELIVERY.equalsIgnoreCase(taskType);
    }

    /**
     * True for a FROM_SENDER_TO_CUSTOMER task, or when the shipment's own type is Direct or
     * Indirect. It reads the raw type field, which gives the same result as getType here because
     * of equalsIgnoreCase.
     */
    public boolean isAbType() {
        return (externalShipmentTask != null && TYPE_FROM_SENDER_TO_CUSTOMER.equalsIgnoreCase(externalShipmentTask.getType()))
                || TYPE_DIRECT.equalsIgnoreCase(type)
                || TYPE_INDIRECT.equalsIgnoreCase(type);
    }

    public boolean isDirectType() {
        return TYPE_DIRECT.equalsIgnoreCase(type) ||
                (externalShipmentTask != null && TYPE_FROM_SENDER_TO_CUSTOMER.equalsIgnoreCase(externalShipmentTask.getType()));
    }

    /**
     * Any attached task whose type differs from FROM_SENDER_TO_CUSTOMER makes this true, whatever
     * the shipment type. With no task, only an Indirect shipment type counts. Example: a task of
     * type TO_CUSTOMER gives true.
     */
    public boolean isIndirectType() {
        return TYPE_INDIRECT.equalsIgnoreCase(type) ||
                (externalShipmentTask != null && !TYPE_FROM_SENDER_TO_CUSTOMER.equalsIgnoreCase(externalShipmentTask.getType()));
    }

    /**
     * Like isPickupType but without FROM_SENDER_TO_CUSTOMER, so a combined pickup-and-delivery
     * task is neither in nor out.
     */
    public boolean isIn() {
        String taskType = externalShipmentTask == null ? getType() : externalShipmentTask.getType();
        return TYPE_FROM_SENDER.equalsIgnoreCase(taskType)
                || TYPE_FROM_CUSTOMER.equalsIgnoreCase(taskType)
                || TYPE_FROM_SPEDITOR.equalsIgnoreCase(taskType)
                || TYPE_PICKUP.equalsIgnoreCase(taskType);
    }

    public boolean isOut() {
        String taskType = externalShipmentTask == null ? getType() : externalShipmentTask.getType();
        return TYPE_TO_CUSTOMER.equalsIgnoreCase(taskType) ||
                TYPE_TO_SPEDITOR.equalsIgnoreCase(taskType) ||
                TYPE_TO_SENDER.equalsIgnoreCase(taskType) ||
                TYPE_DELIVERY.equalsIgnoreCase(taskType);
    }

    public Shipment() {
    }

    /**
     * Field-by-field shallow copy. Parties, cargos, the task list, the task and the pictures are
     * shared with the source, while deliveryNotes gets a new list holding the same notes.
     * modifiedAt and isSecondRow are not copied, so they stay null and false.
     */
    public Shipment(Shipment shipment) {
        id = shipment.id;
        type = shipment.type;
        sender = shipment.sender;
        customer = shipment.customer;
        speditorName = shipment.speditorName;
        note = shipment.note;
        cargo = shipment.cargo;
        returnedCargo = shipment.returnedCargo;
        cashOnDelivery = shipment.cashOnDelivery;
        ekaer = shipment.ekaer;
        shipmentTasks = shipment.shipmentTasks;
        waybill = shipment.waybill;
        waybill2 = shipment.waybill2;
        homeDelivery = shipment.homeDelivery;
        externalShipmentTask = shipment.externalShipmentTask;
        // Taken through the getter, which returns the field itself, so the array is shared between
        // both shipments.
        potentialRecipients = shipment.getPotentialRecipients();
        duty = shipment.duty;
        pictureObjects = shipment.pictureObjects;
        received = shipment.received;
        mandatoryPhotoForPickup = shipment.mandatoryPhotoForPickup;
        mandatoryProductPhotoForPickup = shipment.mandatoryProductPhotoForPickup;
        mandatoryDocumentPhotoForPickup = shipment.mandatoryDocumentPhotoForPickup;
        mandatoryPhoto = shipment.mandatoryPhoto;
        mandatoryProductPhoto = shipment.mandatoryProductPhoto;
        mandatoryDocumentPhoto = shipment.mandatoryDocumentPhoto;
        ePodForSender = shipment.ePodForSender;
        ePod = shipment.ePod;
        identityDocumentIdRequired = shipment.identityDocumentIdRequired;
        accountingByWeight = shipment.accountingByWeight;
        documentAdministration = shipment.documentAdministration;
        mandatoryBarcode = shipment.mandatoryBarcode;
        tailLift = shipment.tailLift;
        isFrozen = shipment.isFrozen;
        // A fresh list, so adding or removing notes on one shipment does not change the other's
        // list; a null list stays null.
        deliveryNotes = (shipment.deliveryNotes != null) ? new ArrayList<>(shipment.deliveryNotes)
                : null;
        planedPaymentType = shipment.planedPaymentType;
        paymentType = shipment.paymentType;
        lifts = shipment.lifts;
        pickupDriver = shipment.pickupDriver;
        deliveryDriver = shipment.deliveryDriver;
        pickupVSName = shipment.pickupVSName;
        deliveryVSName = shipment.deliveryVSName;
        pickupPlateNumber = shipment.pickupPlateNumber;
        deliveryPlateNumber = shipment.deliveryPlateNumber;
        pickupTrailerPlateNumber = shipment.pickupTrailerPlateNumber;
        deliveryTrailerPlateNumber = shipment.deliveryTrailerPlateNumber;
        responsible = shipment.responsible;
        collectionOfPrice = shipment.collectionOfPrice;

    }

    /**
     * Every cargo-based figure (weight, quantity, ADR score) goes through here. It returns null
     * when the chosen cargo is unset.
     */
    public Cargo getActualCargo () {
        return isNormalCargo() ? cargo : returnedCargo;
    }

    public String getSpeditorName() {
        return speditorName;
    }

    public void setSpeditorName(String speditorName) {
        this.speditorName = speditorName;
    }

    public int getKg() {
        // Cargo weight rounded to the nearest whole number by Math.round on a float: 12.5 becomes
        // 13 and 12.4 becomes 12. The result is 0 when there is no actual cargo.
        return getActualCargo() == null ? 0 : Math.round((float) getActualCargo().getKg());
    }

    public int getQuantity() {
        int sum = 0;
        if (getActualCargo() != null) {
            // Adds up the quantity of each entry in the actual cargo's package list, so entries of
            // 3 and 2 give 5; with no cargo the sum stays 0.
            for (PackageWrapperEntry entry : getActualCargo().getActualPackages()) {
                sum += entry.getQuantity();
            }
        }
        return sum;
    }

    public boolean isDuty() {
        return duty;
    }

    public void setDuty(boolean duty) {
        this.duty = duty;
    }

    public Date getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(Date modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public boolean isMandatoryPhotoForPickup() {
        return mandatoryPhotoForPickup;
    }

    public void setMandatoryPhotoForPickup(boolean mandatoryPhotoForPickup) {
        this.mandatoryPhotoForPickup = mandatoryPhotoForPickup;
    }

    public boolean isMandatoryProductPhotoForPickup() {
        return mandatoryProductPhotoForPickup;
    }

    public void setMandatoryProductPhotoForPickup(boolean mandatoryProductPhotoForPickup) {
        this.mandatoryProductPhotoForPickup = mandatoryProductPhotoForPickup;
    }

    public boolean isMandatoryDocumentPhotoForPickup() {
        return mandatoryDocumentPhotoForPickup;
    }

    public void setMandatoryDocumentPhotoForPickup(boolean mandatoryDocumentPhotoForPickup) {
        this.mandatoryDocumentPhotoForPickup = mandatoryDocumentPhotoForPickup;
    }

    public boolean isMandatoryPhoto() {
        return mandatoryPhoto;
    }

    public void setMandatoryPhoto(boolean mandatoryPhoto) {
        this.mandatoryPhoto = mandatoryPhoto;
    }

    public boolean isMandatoryProductPhoto() {
        return mandatoryProductPhoto;
    }

    public void setMandatoryProductPhoto(boolean mandatoryProductPhoto) {
        this.mandatoryProductPhoto = mandatoryProductPhoto;
    }

    public boolean isMandatoryDocumentPhoto() {
        return mandatoryDocumentPhoto;
    }

    public void setMandatoryDocumentPhoto(boolean mandatoryDocumentPhoto) {
        this.mandatoryDocumentPhoto = mandatoryDocumentPhoto;
    }

    public boolean isePodForSender() {
        return ePodForSender;
    }

    public void setePodForSender(boolean ePodForSender) {
        this.ePodForSender = ePodForSender;
    }

    public boolean isePod() {
        return ePod;
    }

    public void setePod(boolean ePod) {
        this.ePod = ePod;
    }

    public boolean isIdentityDocumentIdRequired() {
        return identityDocumentIdRequired;
    }

    public void setIdentityDocumentIdRequired(boolean identityDocumentIdRequired) {
        this.identityDocumentIdRequired = identityDocumentIdRequired;
    }

    public String[] getPotentialRecipients() {
        return potentialRecipients;
    }

    public void setPotentialRecipients(String[] potentialRecipients) {
        this.potentialRecipients = potentialRecipients;
    }

    public String getEkaer() {
        return ekaer;
    }

    public void setEkaer(String ekaer) {
        this.ekaer = ekaer;
    }

    public String getWaybill() {
        return waybill;
    }

    public String getWaybill2() {
        return waybill2;
    }

    public String getNote() {
        return note;
    }

    public String getAdrScore() {
        // Returns an empty string, not null, when there is no actual cargo; getNumericAdrScore
        // returns 0 in the same case.
        return getActualCargo() == null ? "" : getActualCargo().getAdrScore();
    }

    public int getNumericAdrScore() {
        return getActualCargo() == null ? 0 : getActualCargo().getNumericAdrScore();
    }

    public Customer getCustomer() {
        return customer;
    }

    public Customer getSender() {
        return sender;
    }

    public boolean isAccountingByWeight() {
        return accountingByWeight;
    }

    public void setAccountingByWeight(boolean accountingByWeight) {
        this.accountingByWeight = accountingByWeight;
    }

    public boolean isDocumentAdministration() {
        return documentAdministration;
    }

    public void setDocumentAdministration(boolean documentAdministration) {
        this.documentAdministration = documentAdministration;
    }

    public boolean isMandatoryBarcode() {
        return mandatoryBarcode;
    }

    public void setMandatoryBarcode(boolean mandatoryBarcode) {
        this.mandatoryBarcode = mandatoryBarcode;
    }

    public boolean isTailLift() {
        return tailLift;
    }

    public boolean isFrozen() {
        return isFrozen;
    }

    public void setTailLift(boolean tailLift) {
        this.tailLift = tailLift;
    }

    public List<DeliveryNote> getDeliveryNotes() {
        return deliveryNotes;
    }

    public void setDeliveryNotes(List<DeliveryNote> deliveryNotes) {
        this.deliveryNotes = deliveryNotes;
    }

    public String getPlanedPaymentType() {
        return planedPaymentType;
    }

    public void setPlanedPaymentType(String planedPaymentType) {
        this.planedPaymentType = planedPaymentType;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public int getLifts() {
        return lifts;
    }

    public void setLifts(int lifts) {
        this.lifts = lifts;
    }

    public String getPickupDriver() {
        return pickupDriver;
    }

    public void setPickupDriver(String pickupDriver) {
        this.pickupDriver = pickupDriver;
    }

    public String getDeliveryDriver() {
        return deliveryDriver;
    }

    public void setDeliveryDriver(String deliveryDriver) {
        this.deliveryDriver = deliveryDriver;
    }

    public String getPickupVSName() {
        return pickupVSName;
    }

    public void setPickupVSName(String pickupVSName) {
        this.pickupVSName = pickupVSName;
    }

    public String getDeliveryVSName() {
        return deliveryVSName;
    }

    public void setDeliveryVSName(String deliveryVSName) {
        this.deliveryVSName = deliveryVSName;
    }

    public String getPickupPlateNumber() {
        return pickupPlateNumber;
    }

    public void setPickupPlateNumber(String pickupPlateNumber) {
        this.pickupPlateNumber = pickupPlateNumber;
    }

    public String getDeliveryPlateNumber() {
        return deliveryPlateNumber;
    }

    public void setDeliveryPlateNumber(String deliveryPlateNumber) {
        this.deliveryPlateNumber = deliveryPlateNumber;
    }

    public String getPickupTrailerPlateNumber() {
        return pickupTrailerPlateNumber;
    }

    public void setPickupTrailerPlateNumber(String pickupTrailerPlateNumber) {
        this.pickupTrailerPlateNumber = pickupTrailerPlateNumber;
    }

    public String getDeliveryTrailerPlateNumber() {
        return deliveryTrailerPlateNumber;
    }

    public void setDeliveryTrailerPlateNumber(String deliveryTrailerPlateNumber) {
        this.deliveryTrailerPlateNumber = deliveryTrailerPlateNumber;
    }

    public String getResponsible() {
        return responsible;
    }

    public void setResponsible(String responsible) {
        this.responsible = responsible;
    }

    public String getCollectionOfPrice() {
        return collectionOfPrice;
    }

    public void setCollectionOfPrice(String collectionOfPrice) {
        this.collectionOfPrice = collectionOfPrice;
    }

    /**
     * Chooses which party the driver deals with at the current step. The branches use
     * case-sensitive equals, unlike the predicates, so a lower-case task type skips them and falls
     * through to the isDeliveryType default.
     */
    public Customer getClient() {

        if (externalShipmentTask != null && TYPE_FROM_SENDER_TO_CUSTOMER.equals(externalShipmentTask.getType())) {
            // Before delivery means the task has no statuses yet or its latest status code is
            // st000; after that the customer becomes the client.
            boolean notDelivered =  (externalShipmentTask.getStatuses().isEmpty() ||
                    "st000".equalsIgnoreCase(
                            externalShipmentTask.getStatuses().get(externalShipmentTask.getStatuses().size() - 1).getCode()));
            return notDelivered ? sender : customer;
        } else if (externalShipmentTask != null && TYPE_ON_ROAD.equals(externalShipmentTask.getType())) {
            // For ON_ROAD, the task's own isPickup flag decides instead of its type.
            return externalShipmentTask.isPickup() ? sender : customer;
        } else if (externalShipmentTask != null && TYPE_FROM_CUSTOMER.equals(externalShipmentTask.getType())) {
            return customer;
        }

        // Default: delivery types deal with the customer, everything else with the sender.
        return isDeliveryType() ? customer : sender;
    }

    public Customer getNonClient() {
        // Uses only isDeliveryType, without the phase and task-type branches of getClient.
        return isDeliveryType() ? sender : customer;
    }

    public List<STStatus> getStatusChanges() {
        // Returns a new list on each call, so callers may modify it without touching the task's
        // statuses. The list is empty when no task is attached.
        List<STStatus> statuses = new ArrayList<>();
        if (getExternalShipmentTask() != null)
            statuses.addAll(getExternalShipmentTask().getStatuses());
        return statuses;
    }

    public float getCashOnDelivery() {
        return cashOnDelivery;
    }

    public String getType() {
        // Upper-cases the stored value on every read, while setType keeps it as given; null stays
        // null.
        return type == null ? null : type.toUpperCase();
    }

    public void setType(String type) {
        this.type = type;
    }

    public Cargo getCargo() {
        return cargo;
    }

    public void setCargo(Cargo cargo) {
        this.cargo = cargo;
    }

    public Cargo getReturnedCargo() {
        return returnedCargo;
    }

    public void setReturnedCargo(Cargo returnedCargo) {
        this.returnedCargo = returnedCargo;
    }

    public List<ShipmentTasksEntry> getShipmentTasks() {
        return shipmentTasks;
    }

    public void setShipmentTasks(List<ShipmentTasksEntry> shipmentTasks) {
        this.shipmentTasks = shipmentTasks;
    }

    public ShipmentTask getExternalShipmentTask() {
        return externalShipmentTask;
    }

    public void setExternalShipmentTask(ShipmentTask externalShipmentTask) {
        this.externalShipmentTask = externalShipmentTask;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public void setSender(Customer sender) {
        this.sender = sender;
    }

    public void setCashOnDelivery(float cashOnDelivery) {
        this.cashOnDelivery = cashOnDelivery;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isHomeDelivery() {
        return homeDelivery;
    }

    public void setHomeDelivery(boolean homeDelivery) {
        this.homeDelivery = homeDelivery;
    }

    public List<Picture> getPictureObjects() {
        return pictureObjects;
    }

    public void setPictureObjects(List<Picture> pictures) {
        this.pictureObjects = pictures;
    }

    /**
     * Builds a summary such as "2 <label of type A>, 1 <label of type B>" by counting pictures per
     * type and looking up each type's text resource by name. Entries come out in HashMap iteration
     * order, which is not sorted. Null or empty pictures give an empty string.
     */
    public String getPicturesAsString(Context context) {
        Map<String, Integer> result = new HashMap<>();
        if (pictureObjects != null) {
            for (Picture p : pictureObjects) {
                // The first picture of a type stores 1, and each later one adds 1 to the stored
                // count.
                Integer curr = result.get(p.getPictureType());
                result.put(p.getPictureType(), curr == null ? 1 : curr + 1);
            }
        }

        List<String> resultList = new ArrayList<>();
        for (Map.Entry<String, Integer> pair : result.entrySet()) {
            resultList.add(pair.getValue() + " " + Utils.getStringResourceByName(context, pair.getKey()));
        }

        return TextUtils.join(", ", resultList);
    }

    public boolean hasPictureWithType(String type) {
        if(pictureObjects != null) {
            // Case-insensitive match on picture type. The argument must be non-null, because
            // equalsIgnoreCase is called on it.
            return pictureObjects.stream().anyMatch(p -> type.equalsIgnoreCase(p.getPictureType()));
        } else {
            return false;
        }
    }

    public int getReceived() {
        return received;
    }

    public void setReceived(int received) {
        this.received = received;
    }

    /**
     * Delivery-type shipments use the customer window and others the sender window, each falling
     * back to the task's requested window when unset. Without a task the result is null.
     * FROM_SENDER_TO_CUSTOMER counts as delivery here, so it always uses the customer window.
     */
    public TimeWindow getActualTimeWindow() {
        if (externalShipmentTask == null) {
            return null;
        }

        return isDeliveryType() ?
                externalShipmentTask.getCustomerTimeWindow() == null
                        ? externalShipmentTask.getRequestedTimeWindow()
                        : externalShipmentTask.getCustomerTimeWindow()
                :
                externalShipmentTask.getSenderTimeWindow() == null
                        ? externalShipmentTask.getRequestedTimeWindow()
                        : externalShipmentTask.getSenderTimeWindow();
    }

    /**
     * Walks the status list from newest to oldest and stops at the first code starting with 's',
     * then reads that code's last character as a digit. A latest such code ending in 2 gives true,
     * one ending in 0 or 1 gives false, and no such code gives false. Each scanned code must be
     * non-empty and the chosen one must end in a digit; otherwise charAt or parseInt throws.
     */
    public boolean isAbPickedUp () {
        List<STStatus> statuses = getStatusChanges();
        String lastPickupTaskStatus = null;
        // The loop condition ends the scan as soon as a match is stored.
        for (int i = statuses.size() - 1; i >= 0 && lastPickupTaskStatus == null; i--) {
            String code = statuses.get(i).getCode();
            if (code.charAt(0) == 's') {
                lastPickupTaskStatus = code;
            }
        }

        return lastPickupTaskStatus != null && Integer.parseInt(String.valueOf(
                lastPickupTaskStatus.charAt(lastPickupTaskStatus.length() - 1)
        )) > 1;

    }

    /**
     * Get the last status or null if no shipment task is assigned or it has no status yet
     */
    public STStatus getLastStatus() {
        if (getExternalShipmentTask() == null)
            return null;
        List<STStatus> list = getExternalShipmentTask().getStatuses();
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /**
     * Partial overwrite from other. The target keeps its own cargos, task list, attached task,
     * homeDelivery, duty, pickup and product or document photo flags, ePodForSender, tailLift,
     * payment, driver, vehicle, responsible and collectionOfPrice values. deliveryNotes gets a
     * fresh list, as in the copy constructor.
     */
    public void assignFrom(Shipment other) {
        id = other.id;
        speditorName = other.speditorName;
        ekaer = other.ekaer;
        cashOnDelivery = other.cashOnDelivery;
        waybill = other.waybill;
        waybill2 = other.waybill2;
        note = other.note;
        customer = other.customer;
        sender = other.sender;
        type = other.type;
        pictureObjects = other.pictureObjects;
        received = other.received;
        mandatoryPhoto = other.mandatoryPhoto;
        ePod = other.ePod;
        identityDocumentIdRequired = other.identityDocumentIdRequired;
        accountingByWeight = other.accountingByWeight;
        documentAdministration = other.documentAdministration;
        mandatoryBarcode = other.mandatoryBarcode;
        deliveryNotes = (other.deliveryNotes != null) ? new ArrayList<>(other.deliveryNotes) : null;
    }

    /**
     * Reads the plain cargo, not getActualCargo, and needs it to be non-null. Entries whose
     * wrapper type matches, ignoring case, have their quantities summed, so matching entries of 4
     * and 1 give 5.
     */
    public int getWrapperQuantity(String wrapperType) {
        int sum = 0;
        for (PackageWrapperEntry pwe : cargo.getWrapperList()) {
            if (pwe.getType().equalsIgnoreCase(wrapperType)) {
                sum += pwe.getQuantity();
            }
        }
        return sum;
    }

    public List<PackageWrapperEntry> getReturnWrapperList () {
        // The attached task's cargo takes precedence. Only when there is no task, or it has no
        // task cargo, does the shipment cargo answer, and it must then be non-null.
        return (externalShipmentTask != null && externalShipmentTask.getTaskCargo() != null)
                ? externalShipmentTask.getTaskCargo().getReturnWrapperList()
                : cargo.getReturnWrapperList();
    }


    /**
     * Total to collect at this stop: cash on delivery, plus the task's sum price when that price
     * is due here.
     */
    public float getCODAndPrice() {
        float result;
        if (externalShipmentTask == null) {
            // With no task, the COD is returned unchanged and no price is added.
            result = cashOnDelivery;
        } else {
            String taskType = externalShipmentTask.getType();
            // Utils.canHaveCod decides from the task type whether COD applies at all.
            result = (Utils.canHaveCod(taskType) ? cashOnDelivery : 0);
            // Same before-delivery test as getClient: no status yet, or a latest code of st000.
            boolean notDelivered = (getLastStatus() == null || "st000".equalsIgnoreCase(getLastStatus().getCode()));
            boolean senderDelivery = TYPE_FROM_SENDER_TO_CUSTOMER.equals(taskType) && notDelivered;
            boolean customerDelivery = TYPE_FROM_SENDER_TO_CUSTOMER.equals(taskType) && !notDelivered;

            // The price goes to the sender side for FROM_SENDER tasks or a FROM_SENDER_TO_CUSTOMER
            // task before delivery. It goes to the customer side for TO_CUSTOMER tasks or a
            // FROM_SENDER_TO_CUSTOMER task after delivery. Example: COD 100, sum price 20,
            // collectionOfPrice "customer", task TO_CUSTOMER and canHaveCod true give 120; with
            // "sender" the same task gives 100.
            result += ("sender".equalsIgnoreCase(collectionOfPrice)
                    && (TYPE_FROM_SENDER.equals(taskType)
                    || senderDelivery))
                    ||
                    ("customer".equalsIgnoreCase(collectionOfPrice)
                            && (TYPE_TO_CUSTOMER.equals(taskType)
                            || customerDelivery))
                    ? externalShipmentTask.getSumPrice() : 0f;
        }

        return result;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies every field reference. The next steps replace the task and cargo with
        // their own copies so changes to them stay on the clone, while lists, parties and
        // returnedCargo remain shared.
        Shipment res = (Shipment) super.clone();
        if (externalShipmentTask != null) {
            res.externalShipmentTask = (ShipmentTask) externalShipmentTask.clone();
        }
        // Cargo is duplicated through its copy constructor rather than through clone.
        res.cargo = new Cargo(cargo);
        return res;
    }

    @Override
    public String toString() {
        // Goes through getClient, so the printed client depends on the attached task's type and
        // statuses.
        return "Shipment{" +
                "id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", Client=" + getClient() +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Shipment)) return false;
        // Entity's own equality check must pass before any Shipment field is compared.
        if (!super.equals(o)) return false;

        Shipment shipment = (Shipment) o;

        // Float.compare makes NaN equal to NaN and treats 0.0 and -0.0 as different, as a boxed
        // Float would.
        if (Float.compare(shipment.cashOnDelivery, cashOnDelivery) != 0) return false;
        if (homeDelivery != shipment.homeDelivery) return false;
        if (type != null ? !type.equals(shipment.type) : shipment.type != null) return false;
        if (sender != null ? !sender.equals(shipment.sender) : shipment.sender != null)
            return false;
        if (customer != null ? !customer.equals(shipment.customer) : shipment.customer != null)
            return false;
        if (speditorName != null ? !speditorName.equals(shipment.speditorName) : shipment.speditorName != null)
            return false;
        if (note != null ? !note.equals(shipment.note) : shipment.note != null) return false;
        if (cargo != null ? !cargo.equals(shipment.cargo) : shipment.cargo != null) return false;
        if (returnedCargo != null ? !returnedCargo.equals(shipment.returnedCargo) : shipment.returnedCargo != null)
            return false;
        if (ekaer != null ? !ekaer.equals(shipment.ekaer) : shipment.ekaer != null) return false;
        if (shipmentTasks != null ? !shipmentTasks.equals(shipment.shipmentTasks) : shipment.shipmentTasks != null)
            return false;
        if (waybill != null ? !waybill.equals(shipment.waybill) : shipment.waybill != null)
            return false;
        return externalShipmentTask != null ? externalShipmentTask.equals(shipment.externalShipmentTask) : shipment.externalShipmentTask == null;

    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, so equal shipments get equal hashes.
        // Changing the field list in one method needs the same change in the other.
        int result = super.hashCode();
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (sender != null ? sender.hashCode() : 0);
        result = 31 * result + (customer != null ? customer.hashCode() : 0);
        result = 31 * result + (speditorName != null ? speditorName.hashCode() : 0);
        result = 31 * result + (note != null ? note.hashCode() : 0);
        result = 31 * result + (cargo != null ? cargo.hashCode() : 0);
        result = 31 * result + (returnedCargo != null ? returnedCargo.hashCode() : 0);
        // Both +0.0 and -0.0 compare equal to +0.0f and hash to 0; other values use their bit
        // pattern.
        result = 31 * result + (cashOnDelivery != +0.0f ? Float.floatToIntBits(cashOnDelivery) : 0);
        result = 31 * result + (ekaer != null ? ekaer.hashCode() : 0);
        result = 31 * result + (shipmentTasks != null ? shipmentTasks.hashCode() : 0);
        result = 31 * result + (waybill != null ? waybill.hashCode() : 0);
        result = 31 * result + (homeDelivery ? 1 : 0);
        result = 31 * result + (externalShipmentTask != null ? externalShipmentTask.hashCode() : 0);
        return result;
    }
}
