package hu.quavozo.ontrack.ontrackmobile.models;

import java.util.Date;
import java.util.List;

/**
 * The day's runs as the server sends them on refresh; the date is the day that was asked for and
 * is set by the client.
 */
public class MobileRefreshData {
    private List<VehicleShipment> vehicleShipments;
    private List<Shipment> shipments;
    private List<ShipmentTask> shipmentTasks;
    private List<String> speditorTakeOverFinished;
    private List<String> groupTakeOverFinished;
    private List<CargoItem> itemList;
    private transient Date date;

    public List<VehicleShipment> getVehicleShipments() {
        return vehicleShipments;
    }

    public List<Shipment> getShipments() {
        return shipments;
    }

    public List<ShipmentTask> getShipmentTasks() {
        return shipmentTasks;
    }

    public List<String> getSpeditorTakeOverFinished() {
        return speditorTakeOverFinished;
    }

    public List<String> getGroupTakeOverFinished() {
        return groupTakeOverFinished;
    }

    public List<CargoItem> getItemList() {
        return itemList;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
