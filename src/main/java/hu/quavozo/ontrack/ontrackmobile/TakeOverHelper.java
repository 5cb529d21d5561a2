/*
 * Applies a change to a shipment's wrapper counts during take-over and passes it on: the
 * shipment's cargo entry is updated, pallet space is recalculated, the change is recorded in
 * WrapperModificationStore and sent through CommunicationServiceManager, and the screen captions
 * are refreshed. setSerialId sends a serial id for a stack to the server the same way. Both
 * methods stamp the shipment's modification time and put it into Data.localShipmentsForGoods under
 * its id, replacing any earlier copy.
 */
package hu.quavozo.ontrack.ontrackmobile;

import android.util.Log;
import android.widget.Button;

import hu.quavozo.ontrack.ontrackmobile.activities.ShipmentTakeOverActivity;
import hu.quavozo.ontrack.ontrackmobile.adapters.ShipmentTakeOverAdapter;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.models.PackageWrapperEntry;
import hu.quavozo.ontrack.ontrackmobile.models.Shipment;
import hu.quavozo.ontrack.ontrackmobile.models.WrapperModification;
import hu.quavozo.ontrack.ontrackmobile.services.WrapperModificationStore;
import hu.quavozo.ontrack.ontrackmobile.services.managers.CommunicationServiceManager;
import hu.quavozo.ontrack.ontrackmobile.utils.PalletSpaceCalculator;

import java.util.Date;

public class TakeOverHelper {
    private final static String TAG = "FLEETAPP_TAKE_OVER_H";

    public static void addWrapperModification(ShipmentTakeOverActivity shipmentTakeOverActivity,
                                              String groupId,
                                              Shipment shipment,
                                              String wrapperTypeCode,
                                              Button wrapperButton,
                                              String wrapperSize,
                                              Integer height,
                                              Double weight,
                                              int changedQuantity,
                                              double volume,
                                              String ramp,
                                              String wrapperSerialId) {
        // Looks up the cargo entry for this wrapper type and size (the change is passed along
        // too); null means the shipment has no such entry yet.
        PackageWrapperEntry packageWrapperEntry = ShipmentTakeOverAdapter.getPackageWrapperEntry(shipment,
                                                                                                 wrapperTypeCode,
                                                                                                 wrapperSize,
                                                                                                 changedQuantity);

        // Rejects changes that would make the count negative: with 2 wrappers of the entry's type,
        // -3 gives -1 and nothing happens, while -2 gives 0 and is applied. Without an entry, the
        // count is looked up under an empty type.
        if (shipment.getWrapperQuantity((packageWrapperEntry == null ? "" : packageWrapperEntry.getType())) + changedQuantity >= 0) {
            // A zero change passes the check but has nothing to apply, so it returns before any
            // logging, storing or sending.
            if (changedQuantity == 0) {
                return;
            }

            // The client may be missing, so an empty name is used in both the log line and the
            // server message; the city is defaulted the same way below.
            String clientName = shipment.getClient() == null ? "" : shipment.getClient().getName();
            // Logs the client name, then the change and the wrapper code; only positive changes
            // get a "+" prefix, because negative ones already carry their minus sign.
            Log.d(TAG, String.format("%s: %s",
                                     clientName,
                                     (changedQuantity > 0 ? "+" + changedQuantity : changedQuantity) + " " + wrapperTypeCode));
            // A new entry takes the change as its quantity and is appended to the shipment's cargo
            // wrapper list.
            if (packageWrapperEntry == null) {
                packageWrapperEntry = new PackageWrapperEntry(wrapperTypeCode,
                                                              wrapperSize,
                                                              height,
                                                              null,
                                                              changedQuantity);

                shipment.getCargo().getWrapperList().add(packageWrapperEntry);
            }
            else {
                // An existing entry is adjusted in place, so the shipment object itself holds the
                // new count.
                packageWrapperEntry.setQuantity(packageWrapperEntry.getQuantity() + changedQuantity);
            }

            // Raklap újraszámolás
            PalletSpaceCalculator.reCalculatePalletSpace(shipment);

            // Store the modification locally
            WrapperModificationStore.getInstance()
                                    .add(new WrapperModification(groupId, shipment, wrapperTypeCode, wrapperSize, height, weight, changedQuantity, volume, ramp, wrapperSerialId));

            // Falls back to the screen registered in Common when no activity is passed; the
            // modification is already in the store when the undo caption is refreshed.
            ShipmentTakeOverActivity activity = (shipmentTakeOverActivity == null ? Common.shipmentTakeOverActivity : shipmentTakeOverActivity);

            activity.updateUndoMenuCaption();

            // A módosítás küldése a szerver felé
            CommunicationServiceManager.getInstance()
                                       .addWrapperModification(Data.getShipmentTakeoverDate(),
                                                               shipment.getId(),
                                                               shipment.getExternalShipmentTask()
                                                                       .getId(),
                                                               shipment.getWaybill(),
                                                               clientName,
                                                               shipment.getClient() == null ? "" : shipment.getClient()
                                                                       .getCity(),
                                                               shipment.getSpeditorName(),
                                                               wrapperTypeCode,
                                                               wrapperSize,
                                                               height,
                                                               weight,
                                                               changedQuantity,
                                                               volume,
                                                               ramp,
                                                               wrapperSerialId);

            // Módosítás dátum frissítése
            shipment.setModifiedAt(new Date());

            // The modification date is set just before this, so the cached copy carries the new
            // time.
            Data.localShipmentsForGoods.put(shipment.getId(),
                                            shipment);

            // Feliratok frissítése
            ShipmentTakeOverAdapter.formatButtonCaption(wrapperButton,
                                                        wrapperTypeCode,
                                                        false,
                                                        shipment);
        }
    }

    /**
     * isRemove is passed to the server call together with the stack id and serial id; the client's
     * name and city are read directly from the shipment.
     */
    public static void setSerialId(boolean isRemove,
                                   Shipment shipment,
                                   String stackId,
                                   String wrapperSerialId) {
        CommunicationServiceManager.getInstance()
                                   .setSerialId(isRemove,
                                                Data.getShipmentTakeoverDate(),
                                                shipment.getId(),
                                                shipment.getExternalShipmentTask()
                                                        .getId(),
                                                shipment.getWaybill(),
                                                shipment.getClient()
                                                        .getName(),
                                                shipment.getClient()
                                                        .getCity(),
                                                shipment.getSpeditorName(),
                                                stackId,
                                                wrapperSerialId);

        // Módosítás dátum frissítése
        shipment.setModifiedAt(new Date());

        // Replaces the cached shipment under its id, just as addWrapperModification does.
        Data.localShipmentsForGoods.put(shipment.getId(),
                                        shipment);
    }
}
