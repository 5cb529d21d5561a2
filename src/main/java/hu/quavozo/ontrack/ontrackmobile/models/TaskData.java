package hu.quavozo.ontrack.ontrackmobile.models;

/**
 * What RecipientAndWrappersDialog collects for a task: the depot note and who handed over or
 * received the goods.
 */
public class TaskData {
    private final String shipmentTaskId;
    private final String depotNote;
    private final String senderPersonForAB;
    private final String recipient;

    public TaskData(String shipmentTaskId, String depotNote, String senderPersonForAB, String recipient) {
        this.shipmentTaskId = shipmentTaskId;
        this.depotNote = depotNote;
        this.senderPersonForAB = senderPersonForAB;
        this.recipient = recipient;
    }

    public String getShipmentTaskId() {
        return shipmentTaskId;
    }

    public String getDepotNote() {
        return depotNote;
    }

    public String getSenderPersonForAB() {
        return senderPersonForAB;
    }

    public String getRecipient() {
        return recipient;
    }
}
