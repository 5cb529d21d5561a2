package hu.quavozo.ontrack.ontrackmobile.models;

import java.util.List;

/**
 * The goods to receive on a day, with the speditors and groups whose take-over is finished.
 */
public class MobileReceiptOfGoodsData {
    private List<Shipment> shipments;
    private List<String> speditorTakeOverFinished;
    private List<String> groupTakeOverFinished;

    public List<Shipment> getShipments() {
        return shipments;
    }

    public List<String> getSpeditorTakeOverFinished() {
        return speditorTakeOverFinished;
    }

    public List<String> getGroupTakeOverFinished() {
        return groupTakeOverFinished;
    }
}
