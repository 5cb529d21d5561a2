package hu.quavozo.ontrack.ontrackmobile.models;

/**
 * An entry of a shipment's task list as the server sends it; the tasks themselves come in the
 * separate shipmentTasks list.
 */
public class ShipmentTasksEntry extends Entity {
}
