/*
 * Recomputes a shipment's actual pallet space from its package entries and the wrapper types
 * listed in Data.wrappers.
 */
package hu.quavozo.ontrack.ontrackmobile.utils;

import android.util.Log;

import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.models.PackageWrapperEntry;
import hu.quavozo.ontrack.ontrackmobile.models.Shipment;
import hu.quavozo.ontrack.ontrackmobile.models.Wrapper;

public class PalletSpaceCalculator {
    private static final String TAG = "MINIMO_PALLET_SPACE";

    public static void reCalculatePalletSpace(Shipment shipment) {
        if (shipment.getCargo().getWrapperList() != null) {
            double sum = 0.0d;
            for (PackageWrapperEntry packageWrapperEntry : shipment.getCargo().getWrapperList()) {
                // Entries with a quantity of zero or less add nothing.
                if(packageWrapperEntry.getQuantity() > 0) {
                    Wrapper wrapper = null;
                    // The loop does not break, so if several wrappers share a name when case is
                    // ignored, the last one wins.
                    for (Wrapper w : Data.wrappers) {
                        if (w.getName().equalsIgnoreCase(packageWrapperEntry.getType())) {
                            wrapper = w;
                        }
                    }
                    // Unknown types and wrappers without a ratio add 0; e.g. 4 units at ratio 0.5
                    // plus 2 units at 1.0 give 4.0.
                    sum += (wrapper != null && wrapper.getPalletRatio() != null) ? packageWrapperEntry.getQuantity() * wrapper.getPalletRatio() : 0;
                }
            }
            // A total of zero leaves the previously stored pallet space unchanged.
            if (0.0d != sum) {
                Log.d(TAG, "PalletSpace: " + sum);
                shipment.getCargo().setActualPalletSpace(sum);
            }
        }
    }
}
