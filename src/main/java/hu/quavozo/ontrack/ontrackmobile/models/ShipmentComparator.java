package hu.quavozo.ontrack.ontrackmobile.models;

import java.util.Comparator;

/**
 * The default order of a run: by the ordinal of each shipment's task, as the dispatcher or a
 * reorder set it. A shipment without a task goes last.
 */
public class ShipmentComparator implements Comparator<Shipment> {
    @Override
    public int compare(Shipment s1, Shipment s2) {
        ShipmentTask t1 = s1.getExternalShipmentTask();
        ShipmentTask t2 = s2.getExternalShipmentTask();
        if (t1 == null || t2 == null) {
            return t1 == null ? (t2 == null ? 0 : 1) : -1;
        }
        return Integer.compare(t1.getOrdinal(), t2.getOrdinal());
    }
}
