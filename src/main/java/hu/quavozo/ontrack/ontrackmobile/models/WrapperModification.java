/*
 * Records one wrapper change for a shipment as plain final values. The first constructor pulls the
 * shipment, task, waybill and client details out of a Shipment at construction time, so later
 * changes to that shipment do not show here. The second constructor builds a new record that keeps
 * every field of another one and changes only the quantity. toString gives a one-line dump for
 * logging.
 */
package hu.quavozo.ontrack.ontrackmobile.models;

public class WrapperModification {
    public final String groupId;
    public final String speditorName;
    public final String shipmentId;
    public final String shipmentTaskId;
    public final String clientName;
    public final String clientCity;
    public final String waybill;
    public final String type;
    public final String sizeName;
    public final Integer height;
    public final Double weight;
    public final int quantity;
    public final double palletSpace;
    public final String barcode;
    public final String ramp;


    /**
     * The shipment must be non-null. A missing client gives "" as clientName and clientCity, and a
     * missing external task gives "" as shipmentTaskId, never null.
     */
    public WrapperModification(String groupId, Shipment shipment, String type, String sizeName, Integer height, Double weight, int quantity, double palletSpace, String ramp, String barcode) {
        this.groupId = groupId;
        // speditorName and waybill are taken as the getters return them, without the "" default
        // used for the client and task fields.
        this.speditorName = shipment.getSpeditorName();
        this.shipmentId = shipment.getId();
        this.shipmentTaskId = shipment.getExternalShipmentTask() == null ? "" : shipment.getExternalShipmentTask().getId();
        this.waybill = shipment.getWaybill();
        this.clientName = shipment.getClient() == null ? "" : shipment.getClient().getName();
        this.clientCity = shipment.getClient() == null ? "" : shipment.getClient().getCity();
        this.type = type;
        this.sizeName = sizeName;
        this.height = height;
        this.weight = weight;
        this.quantity = quantity;
        this.palletSpace = palletSpace;
        this.ramp = ramp;
        this.barcode = barcode;
    }

    /**
     * Copies a wrapper modification with a different quantity.
     * @param m the original wrapper modification
     * @param count the quantity of the copy
     */
    public WrapperModification(WrapperModification m, int count) {
        this.groupId = m.groupId;
        this.speditorName = m.speditorName;
        this.shipmentId = m.shipmentId;
        this.shipmentTaskId = m.shipmentTaskId;
        this.waybill = m.waybill;
        this.clientName = m.clientName;
        this.clientCity = m.clientCity;
        this.type = m.type;
        this.sizeName = m.sizeName;
        this.height = m.height;
        this.weight = m.weight;
        this.palletSpace = m.palletSpace;
        this.ramp = m.ramp;
        this.barcode = m.barcode;
        // Example: copying a record that has quantity 5 with count 2 gives the same record with
        // quantity 2. Fields are assigned one by one, so any new field has to be added here as
        // well.
        this.quantity = count;
    }

    @Override
    public String toString() {
        // clientCity and waybill are not printed, and height and weight are shown in quotes.
        return "WrapperModification{" +
                "groupId='" + groupId + '\'' +
                ", speditorName='" + speditorName + '\'' +
                ", shipmentId='" + shipmentId + '\'' +
                ", shipmentTaskId='" + shipmentTaskId + '\'' +
                ", clientName='" + clientName + '\'' +
                ", type='" + type + '\'' +
                ", sizeName='" + sizeName + '\'' +
                ", height='" + height + '\'' +
                ", weight='" + weight + '\'' +
                ", quantity=" + quantity +
                ", palletSpace=" + palletSpace +
                ", ramp=" + ramp +
                ", barcode=" + barcode +
                '}';
    }
}
