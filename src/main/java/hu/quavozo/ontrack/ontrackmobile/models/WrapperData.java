/*
 * Immutable carrier of one task's wrapper figures: amount and name pairs, pallet space, weight,
 * and customer and task labels, all fixed at construction.
 */
package hu.quavozo.ontrack.ontrackmobile.models;

import android.util.Pair;

import java.util.List;

public class WrapperData {
    public final List<Pair<Double, String>> wrappersList;
    public final double palletSpace;
    public final double kg;
    public final boolean isCargo;
    public final boolean isReturnWrapper;
    public final String customerName;
    public final String shipmentTaskType;
    public final String shipmentTaskId;

    /**
     * The parameter order differs from the field order, with palletSpace before kg. The list is
     * stored by reference, not copied.
     */
    public WrapperData(String shipmentTaskId, boolean isCargo, boolean isReturnWrapper, List<Pair<Double, String>> wrappersList, double palletSpace, double kg, String customerName, String shipmentTaskType) {
        this.shipmentTaskId = shipmentTaskId;
        this.isCargo = isCargo;
        this.isReturnWrapper = isReturnWrapper;
        this.wrappersList = wrappersList;
        this.kg = kg;
        this.palletSpace = palletSpace;
        this.customerName = customerName;
        this.shipmentTaskType = shipmentTaskType;
    }
}
