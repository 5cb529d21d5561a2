/*
 * Holds the app's working state in static fields shared by every caller: vehicles, trailers,
 * vehicle shipments with their shipments, takeover goods, statuses, cargo items, scanned barcodes,
 * and photo and payment marks. Server data comes in through the refresh methods, which replace
 * each list wholesale, and refreshVehicleShipment fills each VehicleShipment against the current
 * vehicles and trailers, so those two lists must be refreshed first. Most lookups walk
 * vehicleShipments while holding that list's own lock. Choosing a vehicle shipment starts or stops
 * a periodic TimeWindowCheckerTimer and announces the change through CommunicationService.
 * checkForCompletion combines account settings, task counts and the device location to offer
 * closing a finished vehicle shipment in a dialog.
 */
package hu.quavozo.ontrack.ontrackmobile.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import hu.quavozo.ontrack.ontrackmobile.Common;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.activities.TimeWindowCheckerTimer;
import hu.quavozo.ontrack.ontrackmobile.models.AccountSettings;
import hu.quavozo.ontrack.ontrackmobile.models.CargoItem;
import hu.quavozo.ontrack.ontrackmobile.models.LoginData;
import hu.quavozo.ontrack.ontrackmobile.models.MobileRefreshData;
import hu.quavozo.ontrack.ontrackmobile.models.PackageType;
import hu.quavozo.ontrack.ontrackmobile.models.STStatus;
import hu.quavozo.ontrack.ontrackmobile.models.Shipment;
import hu.quavozo.ontrack.ontrackmobile.models.ShipmentTask;
import hu.quavozo.ontrack.ontrackmobile.models.Status;
import hu.quavozo.ontrack.ontrackmobile.models.Time;
import hu.quavozo.ontrack.ontrackmobile.models.Trailer;
import hu.quavozo.ontrack.ontrackmobile.models.Vehicle;
import hu.quavozo.ontrack.ontrackmobile.models.VehicleShipment;
import hu.quavozo.ontrack.ontrackmobile.models.Wrapper;
import hu.quavozo.ontrack.ontrackmobile.services.CommunicationService;
import hu.quavozo.ontrack.ontrackmobile.services.managers.CommunicationServiceManager;
import hu.quavozo.ontrack.ontrackmobile.utils.SPUtils;
import hu.quavozo.ontrack.ontrackmobile.utils.ShipmentCounter;
import hu.quavozo.ontrack.ontrackmobile.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Every member is static, so this state lasts as long as the process and is shared by all code
 * that touches it.
 */
public class Data {
    private static final String TAG = "MINIMO_DATA";
    /**
     * Broadcast by refreshVehicles each time it replaces the vehicle list with a non-null one.
     */
    public static final String ACTION_VEHICLE_REFRESHED = "ACTION_VEHICLE_REFRESHED";

    /**
     * Read by isVehicleShipmentVisibleNow to get the user's subcontractor id; null is treated as
     * having no subcontractor.
     */
    public static LoginData loginData = null;

    /**
     * refreshWrappers keeps this list and wrapperNames in the same order, so index i of
     * wrapperNames is the name of wrapper i.
     */
    public static final List<Wrapper> wrappers = new ArrayList<>();
    public static final List<String> wrapperNames = new ArrayList<>();

    /**
     * refreshPackageTypes keeps this list and packageTypesNames in the same order, so the two can
     * be indexed together.
     */
    public static final List<PackageType> packageTypes = new ArrayList<>();
    public static final List<String> packageTypesNames = new ArrayList<>();

    /**
     * Calls such as size or get are each atomic on their own, but iteration must hold this list's
     * lock, which most methods here take with synchronized (vehicleShipments).
     */
    public static final List<VehicleShipment> vehicleShipments = Collections.synchronizedList(new ArrayList<>());

    /**
     * Kept sorted by plate number and passed to VehicleShipment.fill during
     * refreshVehicleShipment.
     */
    private static final List<Vehicle> vehicles = new ArrayList<>();
    /**
     * The distinct speditor names of the current takeover goods, sorted and rebuilt by
     * reloadShipmentsForGoods.
     */
    public static final List<String> speditors = new ArrayList<>();

    private static final List<Trailer> trailers = new ArrayList<>();

    /**
     * Its order is set by sortGoods, and applyShipmentsForGoods swaps entries in place without
     * reordering.
     */
    public static final List<Shipment> shipmentsForGoods = new ArrayList<>();
    public static final Map<String, Shipment> localShipmentsForGoods = new HashMap<>();

    /**
     * The Finishing sets are only cleared here, while the Finished lists are replaced through
     * their setters; getTakeOverColor checks speditorTakeOverFinished.
     */
    public static final Set<String> speditorTakeOverFinishing = new HashSet<>();
    public static final Set<String> groupTakeOverFinishing = new HashSet<>();
    private static final List<String> speditorTakeOverFinished = new ArrayList<>();
    private static final List<String> groupTakeOverFinished = new ArrayList<>();

    /**
     * Searched by waybill plus stack id or article id in getItemsByStackIds and
     * getItemsByArticleIds.
     */
    private static final List<CargoItem> itemList = new ArrayList<>();


    /**
     * allStatuses maps each status code to its Status; errors and successBut hold the subsets
     * picked by code prefix in refreshStatuses.
     */
    public static final Map<String, Status> allStatuses = new HashMap<>();
    public static final List<Status> successBut = new ArrayList<>();
    public static final List<Status> errors = new ArrayList<>();

    /**
     * Both barcode lists are created with a limit of 1000 and are reached only through the barcode
     * methods near the end.
     */
    private static final SizeLimitedList<String> scannedBarcodes = new SizeLimitedList<>(1000);
    private static final SizeLimitedList<String> driverScannedBarcodes = new SizeLimitedList<>(1000);

    /**
     * Created by setChosenVehicleShipment when a shipment is chosen and no timer exists, and
     * cancelled there when null is passed.
     */
    private static Timer timer;
    /**
     * Read by checkForCompletion and isVisible; it starts as the moment the class is loaded.
     */
    private static Date chosenVehicleShipmentDate = new Date(); //default MAI
    private static VehicleShipment chosenVehicleShipment = null;
    private static AccountSettings accountSettings;
    /**
     * The last refresh accepted by refreshVehicleShipment; null means the next refresh is treated
     * as the first one, and setEkaer writes into its shipments.
     */
    private static MobileRefreshData previousMobileRefreshData = null;

    /**
     * The close dialog currently on screen; while it is non-null, lockRoutingGuide shows no other
     * dialog.
     */
    private static AlertDialog alert = null;
    private static boolean inTakeoverMode = false;

    /**
     * Task ids marked by paid and checked by isPaid.
     */
    private static final Set<String> paid = new HashSet<>();

    private static String dateChosenAt;
    private static Date shipmentTakeoverDate;
    private static String shipmentTakeOverType1;
    private static String shipmentTakeOverType2;
    private static Date lastUpdate = null;
    private static int delay = 0;
    /**
     * Keys have the form taskId_photoType_photoIndex and are written by photoTaken.
     */
    private static final Map<String, Boolean> photoTaken = new HashMap<>();


    /**
     * The match is by reference, so this finds the chosen shipment only while that exact object is
     * in the list, and -1 otherwise; it runs without taking the list lock.
     */
    public static int getChosenVehicleShipmentIndex() {
        for (int i = 0; i < vehicleShipments.size(); i++) {
            if(chosenVehicleShipment == vehicleShipments.get(i)) return i;
        }

        return -1;
    }
    public static VehicleShipment getChosenVehicleShipment() {
        return chosenVehicleShipment;
    }

    /**
     * The timer is created only once, bound to the first activity passed; choosing another
     * shipment while it runs keeps the existing timer.
     */
    public static void setChosenVehicleShipment(Activity a, VehicleShipment chosenVehicleShipment) {
        if(timer == null && chosenVehicleShipment != null) {
            timer = new Timer();
            // The first run is after 100 ms, then every 3600000 / 6 = 600000 ms, which is every
            // ten minutes.
            timer.schedule(new TimeWindowCheckerTimer(a), 100, 3600000 / 6);
        } else if(chosenVehicleShipment == null && timer != null) {
            timer.cancel();
            timer = null;
        }

        Log.d(TAG, "chosenVehicleShipment: " + (chosenVehicleShipment == null ? "null" : chosenVehicleShipment.getName()));
        // The field is set before the action is sent, so listeners reading
        // getChosenVehicleShipment see the new value; the action is sent even when the value is
        // null or unchanged.
        Data.chosenVehicleShipment = chosenVehicleShipment;
        CommunicationService.onAction("ACTION_VEHICLE_SHIPMENT_REFRESHED", new Bundle());
    }

    /**
     * Resets vehicle, trailer, shipment and takeover state but leaves wrappers, package types,
     * statuses, goods, cargo items, account settings, barcodes and photo marks as they are.
     */
    public static void clear() {
        refreshVehicles(new ArrayList<>());
        refreshTrailers(new ArrayList<>());

        vehicleShipments.clear();
        // Assigned directly rather than through setChosenVehicleShipment, so no timer change and
        // no ACTION_VEHICLE_SHIPMENT_REFRESHED happen here.
        chosenVehicleShipment = null;

        speditors.clear();
        speditorTakeOverFinishing.clear();
        speditorTakeOverFinished.clear();
        groupTakeOverFinishing.clear();
        groupTakeOverFinished.clear();

        localShipmentsForGoods.clear();
    }

    /**
     * A null list is ignored entirely, with no clearing and no broadcast. The caller's list is
     * sorted in place by plate number, ignoring case.
     */
    public static void refreshVehicles(List<Vehicle> newVehicleList) {
        if(newVehicleList != null) {
            Collections.sort(newVehicleList, (v1, v2) -> String.CASE_INSENSITIVE_ORDER.compare(v1.getPlateNumber(), v2.getPlateNumber()));

            vehicles.clear();
            vehicles.addAll(newVehicleList);

            // The broadcast is sent only when Common.context is set; the list is replaced either
            // way.
            if(Common.context != null) {
                Common.context.sendBroadcast(new Intent(ACTION_VEHICLE_REFRESHED));
            }
        }
    }

    /**
     * Keeps the given order and sends no broadcast; unlike refreshVehicles, the list is not
     * checked for null.
     */
    public static void refreshTrailers(List<Trailer> newTrailerList) {
        trailers.clear();
        trailers.addAll(newTrailerList);
    }

    /**
     * Returns the first wrapper whose name equals the argument exactly, or null when there is
     * none.
     */
    public static Wrapper getWrapperByName(String wrapperName) {
        for (Wrapper w : wrappers) {
            if (w.getName().equals(wrapperName)) {
                return w;
            }
        }

        return null;
    }

    /**
     * Sorts the caller's list in place with null names last; for example, names [null, "B", "A"]
     * become ["A", "B", null], and packageTypesNames then holds null in the last position.
     */
    public static void refreshPackageTypes(List<PackageType> newTypes) {
        Collections.sort(newTypes,
                (o1, o2) -> {
                    if (o1.getName() == null && o2.getName() == null) {
                        return 0;
                    }

                    if (o1.getName() == null) {
                        return 1;
                    }

                    if (o2.getName() == null) {
                        return -1;
                    }
                    
                    return o1.getName().compareTo(o2.getName());
                }
        );

        packageTypes.clear();
        packageTypes.addAll(newTypes);

        packageTypesNames.clear();
        for (PackageType type : newTypes) {
            packageTypesNames.add(type.getName());
        }
    }

    /**
     * Sorts in place by ordinal with null ordinals last, then rebuilds wrapperNames in that same
     * order.
     */
    public static void refreshWrappers(List<Wrapper> newWrappers) {
        Collections.sort(newWrappers,
                (w1, w2) -> {
                    if (w1.getOrdinal() == null && w2.getOrdinal() == null) {
                        return 0;
                    }

                    if (w1.getOrdinal() == null) {
                        return 1;
                    }

                    if (w2.getOrdinal() == null) {
                        return -1;
                    }

                    return w1.getOrdinal().compareTo(w2.getOrdinal());
                }
        );

        wrappers.clear();
        wrappers.addAll(newWrappers);

        wrapperNames.clear();
        for (Wrapper w : newWrappers) {
            wrapperNames.add(w.getName());
        }
    }

    /**
     * Returns the names of the actions the caller should announce, or an empty list if the
     * refresh, or its vehicle shipment, shipment or task lists, are missing, in which case no
     * state changes.
     */
    public static List<String> refreshVehicleShipment(MobileRefreshData newMobileRefreshData) {
        if (newMobileRefreshData == null || newMobileRefreshData.getVehicleShipments() == null || newMobileRefreshData.getShipments() == null || newMobileRefreshData.getShipmentTasks() == null) {
            return new ArrayList<>();
        }

        List<VehicleShipment> newVehicleShipments = new ArrayList<>();

        for (VehicleShipment vs : newMobileRefreshData.getVehicleShipments()) {
            // fill must run before the emptiness check because it supplies each vehicle shipment's
            // shipments; vehicle shipments left with none are dropped.
            vs.fill(newMobileRefreshData, vehicles, trailers);
            if(!vs.getShipments().isEmpty()) {
                newVehicleShipments.add(vs);
            }
        }

        // Non-depot vehicle shipments come first, then depot ones, and each group is ordered by
        // name through ShipmentCounter.compareToIgnoreCase.
        Collections.sort(newVehicleShipments,
                (v1, v2) -> {
                    if (v1.isDepot() && !v2.isDepot()) {
                        return 1;
                    }

                    if (!v1.isDepot() && v2.isDepot()) {
                        return -1;
                    }

                    return ShipmentCounter.compareToIgnoreCase(v1.getName(), v2.getName());
                }
        );

        // Clearing and refilling under the lock keeps readers from seeing a half-replaced list.
        synchronized (vehicleShipments) {
            vehicleShipments.clear();
            vehicleShipments.addAll(newVehicleShipments);

            // The chosen shipment is rebound to the fresh object with the same id, so that
            // reference checks such as getChosenVehicleShipmentIndex keep working. If it has no
            // vehicle, it keeps pointing at the old object.
            if (chosenVehicleShipment != null && chosenVehicleShipment.getVehicle() != null) {
                VehicleShipment freshVS = null;

                for (VehicleShipment newVS : vehicleShipments) {
                    if (chosenVehicleShipment.getId().equals(newVS.getId())) {
                        freshVS = newVS;
                        break;
                    }
                }

                // Becomes null when the chosen id is no longer present; the timer is not touched
                // here.
                chosenVehicleShipment = freshVS;
            }
        }

        List<String> actions = new ArrayList<>();

        // Only the first refresh after start-up announces all five list and status actions; every
        // later refresh returns just ACTION_SYNC_COMPLETE.
        if (previousMobileRefreshData == null) {
            actions.add("ACTION_VEHICLE_LIST_REFRESHED");
            actions.add("ACTION_VEHICLE_SHIPMENT_REFRESHED");
            actions.add("ACTION_SHIPMENT_LIST_CHANGED");
            actions.add("ACTION_SHIPMENT_STATUS_UPDATED");
            actions.add("ACTION_DEPOT_NOTE_CHANGED");
        }

        actions.add("ACTION_SYNC_COMPLETE");

        previousMobileRefreshData = newMobileRefreshData;

        return actions;
    }

    /**
     * Each shipment's received value comes from its cargo count. Speditor names are collected in a
     * set to remove duplicates, then sorted case-sensitively, and the goods are sorted with
     * received-first ordering.
     */
    public static void reloadShipmentsForGoods(List<Shipment> takeOverShipments) {
        Set<String> speditors = new HashSet<>();

        for (Shipment sh : takeOverShipments) {
            sh.setReceived(sh.getCargo().isReceivedByCount());
            speditors.add(sh.getSpeditorName());
        }

        Data.speditors.clear();
        Data.speditors.addAll(speditors);

        Collections.sort(Data.speditors);

        shipmentsForGoods.clear();
        shipmentsForGoods.addAll(takeOverShipments);

        sortGoods(true);
    }

    /**
     * Replaces each current goods entry with the new shipment that has the same id, carrying over
     * the old entry's external shipment task. New shipments with no current match are not added,
     * and the order is not resorted.
     */
    public static void applyShipmentsForGoods(List<Shipment> takeOverShipments) {
        for (int i = 0; i < Data.shipmentsForGoods.size(); i++) {
            Shipment currentShipment = Data.shipmentsForGoods.get(i);

            for (Shipment newShipment : takeOverShipments) {
                if (newShipment.getId().equals(currentShipment.getId())) {
                    newShipment.setExternalShipmentTask(currentShipment.getExternalShipmentTask());
                    Data.shipmentsForGoods.set(i, newShipment);

                    break;
                }
            }
        }
    }

    /**
     * Matches speditor names exactly; the result is a new list in the current goods order.
     */
    public static List<Shipment> getGoodsBySpeditor(String speditor) {
        List<Shipment> shipments = new ArrayList<>();

        for (Shipment sh : shipmentsForGoods) {
            if (sh.getSpeditorName().equals(speditor)) {
                shipments.add(sh);
            }
        }

        return shipments;
    }

    /**
     * Matches on the group id of each shipment's external shipment task, so every goods entry
     * needs a task.
     */
    public static List<Shipment> getGoodsByGroupId(String groupId) {
        List<Shipment> shipments = new ArrayList<>();

        for (Shipment sh : shipmentsForGoods) {
            if (sh.getExternalShipmentTask().getGroupId().equals(groupId)) {
                shipments.add(sh);
            }
        }

        return shipments;
    }



    /**
     * Null sorts before any string, and two nulls are equal; for example, (null, "a") gives -1 and
     * ("B", "a") gives a positive value.
     */
    public static int caseInsensitiveCompare(String str1, String str2) {
        if (str1 == null) {
            if (str2 == null) {
                return 0;
            }

            return -1;
        }

        if (str2 == null) {
            return 1;
        }

        return str1.compareToIgnoreCase(str2);
    }

    /**
     * The comparison is exact and case-sensitive, and null equals only null; for example, ("A",
     * "a") gives false.
     */
    public static boolean ciEquals(String str1, String str2) {
        if (str1 == null) {
            return str2 == null;
        }

        return str1.equals(str2);
    }

    /**
     * Order: null entries first; then, when receivedFirst is set, shipments with a negative
     * received value before the others; then client city, client name, shipments without a
     * non-client first, non-client name, non-client city and waybill, all ignoring case with nulls
     * first.
     */
    public static void sortGoods(boolean receivedFirst) {
        Collections.sort(shipmentsForGoods, (sh1, sh2) -> {
            if (sh1 == null && sh2 == null) {
                return 0;
            }

            if (sh1 == null) {
                return -1;
            }

            if (sh2 == null) {
                return 1;
            }

            // For example, a shipment with received -1 sorts ahead of one with 0 when
            // receivedFirst is true; with false, only the text keys decide.
            if (receivedFirst && sh1.getReceived() < 0 && sh2.getReceived() >= 0) {
                return -1;
            }

            if (receivedFirst && sh1.getReceived() >= 0 && sh2.getReceived() < 0) {
                return 1;
            }

            int compareResult = caseInsensitiveCompare(sh1.getClient().getCity(), sh2.getClient().getCity());
            if (compareResult != 0) {
                return compareResult;
            }

            compareResult = caseInsensitiveCompare(sh1.getClient().getName(), sh2.getClient().getName());
            if (compareResult != 0) {
                return compareResult;
            }

            if (sh1.getNonClient() == null && sh2.getNonClient() == null) {
                return 0;
            }

            if (sh1.getNonClient() == null) {
                return -1;
            }

            if (sh2.getNonClient() == null) {
                return 1;
            }

            compareResult = caseInsensitiveCompare(sh1.getNonClient().getName(), sh2.getNonClient().getName());
            if (compareResult != 0) {
                return compareResult;
            }

            compareResult = caseInsensitiveCompare(sh1.getNonClient().getCity(), sh2.getNonClient().getCity());
            if (compareResult != 0) {
                return compareResult;
            }

            return caseInsensitiveCompare(sh1.getWaybill(), sh2.getWaybill());
        });
    }

    /**
     * Offers to close each non-depot, unlocked vehicle shipment whose up and down tasks are all
     * completed. Only one dialog can be open at a time, so later candidates in the same pass are
     * skipped while one is showing.
     */
    public static void checkForCompletion(final Activity activity) {
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // Stops when there are more than 9 vehicle shipments, when there are no account settings,
        // or when the account does not require closing.
        if (vehicleShipments.size() > 9 || Data.getAccountSettings() == null || !Data.getAccountSettings().isMandatoryCloseOfVS()) {
            return;
        }

        // Stops when the chosen date is before today's midnight, so only today or a later date is
        // checked; a null date does not stop the check.
        if (chosenVehicleShipmentDate != null && cal.getTimeInMillis() > chosenVehicleShipmentDate.getTime()) {
            return;
        }

        synchronized (vehicleShipments) {
            for (VehicleShipment vehicleShipment : vehicleShipments) {
                if (vehicleShipment.isDepot() || vehicleShipment.isLocked()) {
                    continue;
                }

                // A shipment still counts as unfinished if either its down count or its up count
                // differs from the completed count.
                if (vehicleShipment.getDownCount() != vehicleShipment.getCompletedDownCount()
                        || vehicleShipment.getUpCount() != vehicleShipment.getCompletedUpCount()) {
                    continue;
                }

                // Stays true when no location is known, so the dialog then shows the cannot-lock
                // message.
                boolean cannotLockYet = true;

                if (Common.location != null) {
                    double lat = Common.location.getLatitude();
                    double lon = Common.location.getLongitude();

                    double distanceFromDepot = Utils.getSphericalDistance(lat, lon, accountSettings.getLat(), accountSettings.getLon());

                    // MAX_VALUE means a vehicle shipment with no depot can never count as near its
                    // own point.
                    double distanceFromAvailabilityPoint = Double.MAX_VALUE;
                    if (vehicleShipment.getDepot() != null) {
                        distanceFromAvailabilityPoint = Utils.getSphericalDistance(lat, lon, vehicleShipment.getDepot().getLat(), vehicleShipment.getDepot().getLon());
                    }

                    // within 1000 of the account's or the shipment's depot
                    if (distanceFromDepot < 1000 || distanceFromAvailabilityPoint < 1000) {
                        cannotLockYet = false;
                    }
                }

                // Called in both cases; only the message differs, and the positive button locks
                // the shipment either way.
                lockRoutingGuide(cannotLockYet, vehicleShipment, activity);
            }
        }
    }

    /**
     * Returns true as soon as any non-depot shipment's last status is not an end state, and false
     * for an empty list or when only depot shipments exist.
     */
    public static boolean hasTasksWithoutEndState() {
        synchronized (vehicleShipments) {
            for (VehicleShipment vehicleShipment : vehicleShipments) {
                for (Shipment shipment : vehicleShipment.getShipments()) {
                    if (vehicleShipment.isDepot()) {
                        continue;
                    }

                    if (!STStatus.isEndState(shipment.getLastStatus())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Nothing is shown without an activity or while a dialog is already open. The dialog is posted
     * 20 ms later on a Handler tied to the calling thread's Looper.
     */
    private static void lockRoutingGuide(final boolean cannotLockYet, final VehicleShipment vehicleShipment, final Activity activity) {
        if (activity == null || alert != null) {
            return;
        }

        new Handler()
                .postDelayed(
                        () -> {
                            // An earlier post of the same check may have shown its dialog already.
                            if (alert != null) {
                                return;
                            }
                            try {
                                // cannotLockYet chooses between the cannot-lock text and the close
                                // question; any shortage warnings are appended after the shipment
                                // name.
                                String s = cannotLockYet ? activity.getString(R.string.canNotLockYet) : activity.getString(R.string.closeRoutingGuide);
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setMessage(s + " (" + vehicleShipment.getName() + ")" + getVehicleShipmentWarnings(vehicleShipment, activity))
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.yes, (dialog, id) -> {
                                            alert = null;

                                            // Marks the shipment locked locally before asking the
                                            // server to close it, so later checks skip it straight
                                            // away.
                                            vehicleShipment.setLocked(true);

                                            CommunicationServiceManager
                                                    .getInstance()
                                                    .closeRoutingGuide(
                                                            vehicleShipment.getShippingDate().getTime(),
                                                            vehicleShipment.getId()
                                                    );
                                        })
                                        .setNegativeButton(R.string.no, (dialog, id) -> {
                                            alert = null;

                                            dialog.cancel();
                                        });
                                alert = builder.create();
                                // Sets the window type to an application panel before show; any
                                // failure in building or showing resets alert below.
                                alert.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
                                alert.show();
                            } catch (Exception e) {
                                alert = null;
                                e.printStackTrace();
                            }
                        },
                        20
                );
    }

    /**
     * Returns an empty string, or two newlines followed by an upper-case shortages heading and the
     * client names, one per line. It lists names only when the account checks vehicle shipments
     * before closing.
     */
    private static String getVehicleShipmentWarnings(final VehicleShipment vs, final Activity activity) {
        String warnings = "";
        String shortages = "";

        if (Data.getAccountSettings().isCheckVSBeforeClosing()) {
            for (Shipment shipment : vs.getShipments()) {
                String senderPersonForAB = shipment.getExternalShipmentTask().getSenderPersonForAB();
                String recipientPerson = shipment.getExternalShipmentTask().getRecipient();

                // A person value counts as missing when it is null or shorter than 2 characters;
                // for example, a sender of "X" with a null recipient lists that shipment's client.
                boolean senderPersonShortage = senderPersonForAB == null || senderPersonForAB.length() < 2;
                boolean recipientPersonShortage = recipientPerson == null || recipientPerson.length() < 2;

                if (senderPersonShortage && recipientPersonShortage) {
                    if (shortages.length() > 0) {
                        shortages += "\n";
                    }

                    shortages += shipment.getClient().getName();
                }
            }
        }

        if (shortages.length() > 0) {
            warnings = "\n\n" + activity.getString(R.string.shortages).toUpperCase() + ":\n" + shortages;
        }

        return warnings;
    }


    /**
     * Adds to the shipments of the vehicle shipment with that id and reports whether it was found;
     * an empty list gives false. No lock is held during the scan.
     */
    public static boolean addShipment(String vehicleShipmentId, Shipment shipment) {
        int size = vehicleShipments.size();

        if (size > 0) {
            int i;
            boolean found;

            // The loop stops at the first id match or at the last index, and found keeps the
            // result of the last comparison. For example, with size 3 and a match at index 1, it
            // stops with i = 1 and found true; with no match, it ends at i = 2 with found false.
            for (i = 0; (found = vehicleShipments.get(i).getId().equals(vehicleShipmentId)) == false && i < (size - 1); i++);

            if (found) {
                vehicleShipments.get(i).getShipments().add(shipment);

                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * Copies the new data into the existing object via assignFrom, so code holding that object
     * sees the change; returns false for null or when no task id matches.
     */
    public static boolean modifiedShipment(Shipment shipment) {
        Shipment s = getShipmentByTaskId(shipment);
        if(s != null) {
            s.assignFrom(shipment);

            return true;
        }

        return false;
    }

    /**
     * Removes at most one shipment, from the first vehicle shipment that holds the id; within that
     * vehicle shipment, the last match is the one removed.
     */
    public static boolean deletedShipment(String shipmentId) {
        synchronized (vehicleShipments) {
            for (VehicleShipment vs : vehicleShipments) {
                Shipment foundShipment = null;
                for (Shipment invalidShipment : vs.getShipments()) {
                    if(invalidShipment.getId().equals(shipmentId)) {
                        foundShipment = invalidShipment;
                    }
                }

                if(foundShipment != null) {
                    // Removal happens after the inner loop ends, so the list is not changed while
                    // it is being iterated.
                    vs.getShipments().remove(foundShipment);

                    return true;
                }
            }

            return false;
        }
    }

    /**
     * taskId must be non-null because equals is called on it; each shipment needs an external
     * shipment task.
     */
    public static Shipment getShipmentByTaskId(String taskId) {
        synchronized (vehicleShipments) {
            for (VehicleShipment vs : vehicleShipments) {
                List<Shipment> shipments = vs.getShipments();

                for (Shipment shipment : shipments) {
                    if (taskId.equals(shipment.getExternalShipmentTask().getId())) {
                        return shipment;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Returns null for a null argument. Entries without a task are skipped, but the argument
     * itself must have a task.
     */
    public static Shipment getShipmentByTaskId(Shipment shipment) {
        if (shipment != null) {
            synchronized (vehicleShipments) {
                for (VehicleShipment vs : vehicleShipments) {
                    List<Shipment> shipments = vs.getShipments();

                    for (Shipment s : shipments) {
                        ShipmentTask st = s.getExternalShipmentTask();

                        if (st != null && st.getId().equals(shipment.getExternalShipmentTask().getId())) {
                            return s;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the first vehicle shipment with exactly that id, or null.
     */
    public static VehicleShipment getVehicleShipmentById(String vehicleShipmentId) {
        synchronized (vehicleShipments) {
            for (VehicleShipment vs : vehicleShipments) {
                if (vs.getId().equals(vehicleShipmentId)) {
                    return vs;
                }
            }

            return null;
        }
    }

    /**
     * allStatuses is merged, not cleared, so codes from earlier calls stay; errors and successBut
     * are rebuilt and then sorted by Status's natural order.
     */
    public static void refreshStatuses(List<Status> statusList) {
        errors.clear();
        successBut.clear();

        for (Status st : statusList) {
            allStatuses.put(st.getCode(), st);

            // Prefixes are checked in lower case, so a code such as "RE12" goes to errors and
            // "No3" goes to successBut.
            if (st.getCode().toLowerCase().startsWith("re")) {
                errors.add(st);
            }

            if (st.getCode().toLowerCase().startsWith("no")) {
                successBut.add(st);
            }
        }

        Collections.sort(errors);
        Collections.sort(successBut);
    }

    /**
     * A missing code is logged to standard error and returns null.
     */
    public static Status getStatusByCode(String code) {
        Status s = allStatuses.get(code);
        if(s == null) {
            System.err.println("Status is not found for: " + code);
        }

        return s;
    }

    /**
     * data holds vehicle shipment ids as strings; the first one present returns true. The lock is
     * taken once per id, and JSONException from getString is passed on.
     */
    public static boolean hasVehicleShipment(JSONArray data) throws JSONException {
        for (int i = 0; i < data.length(); i++) {
            String vehicleShipmentId = data.getString(i);

            synchronized (vehicleShipments) {
                for (VehicleShipment vs : vehicleShipments) {
                    if (vs.getId().equals(vehicleShipmentId)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public static boolean hasShipment(JSONArray data) throws JSONException {
        for (int i = 0; i < data.length(); i++) {
            String shipmentId = data.getString(i);

            synchronized (vehicleShipments) {
                for (VehicleShipment vs : vehicleShipments) {
                    List<Shipment> ss = vs.getShipments();

                    for (Shipment shipment : ss) {
                        // "NEW_ID" matches as soon as any shipment exists anywhere; with no
                        // shipments at all, even "NEW_ID" gives false.
                        if (shipment.getId().equals(shipmentId) || "NEW_ID".equals(shipmentId)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Matches ids against each shipment's external shipment task, so every shipment needs one.
     */
    public static boolean hasShipmentTask(JSONArray data) throws JSONException {
        for (int i = 0; i < data.length(); i++) {
            String taskId = data.getString(i);

            synchronized (vehicleShipments) {
                for (VehicleShipment vs : vehicleShipments) {
                    List<Shipment> ss = vs.getShipments();

                    for (Shipment shipment : ss) {
                        if (shipment.getExternalShipmentTask().getId().equals(taskId)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Vehicle shipments without a driver id are skipped.
     */
    public static boolean hasDriver(JSONArray data) throws JSONException {
        for (int i = 0; i < data.length(); i++) {
            String driverId = data.getString(i);

            synchronized (vehicleShipments) {
                for (VehicleShipment vs : vehicleShipments) {
                    if (vs.getDriverId() != null && vs.getDriverId().equals(driverId)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }



    /**
     * An empty list counts as visible; otherwise at least one vehicle shipment must be visible.
     */
    public static boolean isAnyVehicleShipmentsVisibleNow() {
        if (vehicleShipments.isEmpty()) {
            return true;
        }

        synchronized (vehicleShipments) {
            for (VehicleShipment vs : vehicleShipments) {
                if (isVehicleShipmentVisibleNow(vs)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Depot shipments and shipments with ekaer sent are always visible. Otherwise, a user with a
     * non-empty subcontractor id uses the subcontractor setting and any other user uses the
     * general one, and a missing setting leaves the shipment visible.
     */
    public static boolean isVehicleShipmentVisibleNow(VehicleShipment vs) {
        String subcontractorId = null;
        if (loginData != null && loginData.getUser() != null) {
            subcontractorId = loginData.getUser().getSubcontractorId();
        }

        boolean result = true;

        if (!(vs != null && vs.isDepot()) && !(vs != null && vs.isEkaerSent())) {
            if (subcontractorId != null && !subcontractorId.equals("")) {
                if (accountSettings != null && accountSettings.getSubcontractorRouteVisibleFrom() != null) {
                    result = isVisible(accountSettings.getSubcontractorRouteVisibleFrom());
                }
            } else {
                if (accountSettings != null && accountSettings.getRouteVisibleFrom() != null) {
                    result = isVisible(accountSettings.getRouteVisibleFrom());
                }
            }
        }

        return result;
    }

    /**
     * Applies only when the chosen date is null or not in the future; a future chosen date gives
     * false.
     */
    private static boolean isVisible(Time routeVisibleFrom) {
        if (chosenVehicleShipmentDate == null || chosenVehicleShipmentDate.getTime() <= new Date().getTime()) {
            Calendar cal = new GregorianCalendar();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            long visibleFrom = cal.getTimeInMillis();
            // For example, a setting of 06:30 puts visibleTo at midnight + 6*3600000 + 30*60000 =
            // midnight + 23400000 ms. At 05:00 this returns false, and at 07:00 it returns true.
            long visibleTo = visibleFrom + routeVisibleFrom.getHour() * 3600 * 1000 + routeVisibleFrom.getMinute() * 60 * 1000;
            long now = new Date().getTime();

            if (visibleFrom <= now && now <= visibleTo) {
                return false;
            }

            return true;
        }
        return  false;
    }


    public static AccountSettings getAccountSettings() {
        return accountSettings;
    }

    public static void setAccountSettings(AccountSettings newAccountSettings) {
        Data.accountSettings = newAccountSettings;
    }

    /**
     * Writes into the shipments of the last accepted refresh, so a refresh must have happened
     * first; only the first matching id is changed.
     */
    public static void setEkaer(String shipmentId, String ekaer) {
        for (Shipment s : previousMobileRefreshData.getShipments()) {
            if (shipmentId.equals(s.getId())) {
                s.setEkaer(ekaer);
                break;
            }
        }
    }

    /**
     * A null list leaves the items empty.
     */
    public static void setItemList(List<CargoItem> items) {
        itemList.clear();

        if (items != null) {
            itemList.addAll(items);
        }
    }

    /**
     * Returns the live list, so changes made through it affect later lookups.
     */
    public static List<CargoItem> getItemList() {
        return itemList;
    }

    /**
     * The caller's stackIds list is changed: each matched id is removed, so one id matches at most
     * one item and the ids left over are the unmatched ones. For example, ids ["s1", "s2"] against
     * items s1, s1, s2 on the same waybill return the first s1 item and the s2 item, and leave the
     * list empty.
     */
    public static List<CargoItem> getItemsByStackIds(String waybill, List<String> stackIds) {
        List<CargoItem> items = new ArrayList<>();

        for (CargoItem item : itemList) {
            if (ShipmentCounter.compareToIgnoreCase(waybill, item.getWaybill()) == 0) {
                Iterator<String> stackIdsIterator = stackIds.iterator();

                while (stackIdsIterator.hasNext()) {
                    String stackId = stackIdsIterator.next();

                    if (stackId.equalsIgnoreCase(item.getStackId())) {
                        items.add(item);
                        stackIdsIterator.remove();
                        break;
                    }
                }
            }
        }

        return items;
    }

    public static List<CargoItem> getItemsByArticleIds(String waybill, List<String> articleIds) {
        // Works on a copy, so the caller's list is unchanged; otherwise it matches like
        // getItemsByStackIds, with each article id used at most once.
        List<String> remainingIds = new ArrayList<>(articleIds);
        List<CargoItem> items = new ArrayList<>();

        for (CargoItem item : itemList) {
            if (ShipmentCounter.compareToIgnoreCase(waybill, item.getWaybill()) == 0) {
                Iterator<String> articleIdsIterator = remainingIds.iterator();

                while (articleIdsIterator.hasNext()) {
                    String articleId = articleIdsIterator.next();

                    if (articleId.equalsIgnoreCase(item.getArticleId())) {
                        items.add(item);
                        articleIdsIterator.remove();
                        break;
                    }
                }
            }
        }

        return items;
    }

    /**
     * Returns the live list, which getTakeOverColor searches for speditor names.
     */
    public static List<String> getSpeditorTakeOverFinished() {
        return speditorTakeOverFinished;
    }

    /**
     * A null list leaves the finished set empty.
     */
    public static void setSpeditorTakeOverFinished(List<String> speditors) {
        speditorTakeOverFinished.clear();

        if (speditors != null) {
            speditorTakeOverFinished.addAll(speditors);
        }
    }

    public static List<String> getGroupTakeOverFinished() {
        return groupTakeOverFinished;
    }

    public static void setGroupTakeOverFinished(List<String> groups) {
        groupTakeOverFinished.clear();

        if (groups != null) {
            groupTakeOverFinished.addAll(groups);
        }
    }

    public static Date getChosenVehicleShipmentDate() {
        return chosenVehicleShipmentDate;
    }

    public static void setChosenVehicleShipmentDate(Date chosenVehicleShipmentDate) {
        Data.chosenVehicleShipmentDate = chosenVehicleShipmentDate;
    }

    public static String getDateChosenAt() {
        return dateChosenAt;
    }

    public static void setDateChosenAt(String newDateChosenAt) {
        dateChosenAt = newDateChosenAt;
    }

    public static Date getShipmentTakeoverDate() {
        return shipmentTakeoverDate;
    }

    public static void setShipmentTakeoverDate(Date newShipmentTakeoverDate) {
        shipmentTakeoverDate = newShipmentTakeoverDate;
    }

    public static String getShipmentTakeOverType1() {
        return shipmentTakeOverType1;
    }

    public static void setShipmentTakeOverType1(String newShipmentTakeOverType1) {
        shipmentTakeOverType1 = newShipmentTakeOverType1;
    }

    public static String getShipmentTakeOverType2() {
        return shipmentTakeOverType2;
    }

    public static void setShipmentTakeOverType2(String newShipmentTakeOverType2) {
        shipmentTakeOverType2 = newShipmentTakeOverType2;
    }

    public static boolean isInTakeoverMode() {
        return inTakeoverMode;
    }

    public static void setInTakeoverMode(boolean newInTakeoverMode) {
        inTakeoverMode = newInTakeoverMode;
    }

    /**
     * String concatenation turns a null index into the text "null" inside the key.
     */
    public static void photoTaken(String taskId, String photoType, String photoIndex) {
        String key = taskId + "_" + photoType + "_" + photoIndex;
        photoTaken.put(key, true);
    }

    /**
     * A null or empty index matches any photo of that task and type by key prefix; otherwise the
     * exact key taskId_photoType_photoIndex must exist.
     */
    public static boolean hasPhoto(String taskId, String photoType, String photoIndex) {
        String key = taskId + "_" + photoType;

        if (photoIndex == null || "".equals(photoIndex)) {
            for (String k : photoTaken.keySet()) {
                if (k.startsWith(key)) {
                    return true;
                }
            }

            return false;
        }

        key += "_" + photoIndex;

        return photoTaken.containsKey(key);
    }

    public static Date getLastUpdate() {
        return lastUpdate;
    }

    /**
     * Stamps the current time; nothing is recorded until this is called.
     */
    public static void setLastUpdate() {
        lastUpdate = new Date();
    }

    public static void setDelay(int newDelay) {
        delay = newDelay;
    }

    public static int getDelay() {
        return delay;
    }

    /**
     * Checks in order: a retrial gets the retrialOf color; manual wrapper confirmation gets index
     * 0 if the task confirms and index 4 if not; received 0 gets index 0; received above 0 gets
     * index 1; a problem status, or -2 with the speditor finished, gets index 2; -1 with the
     * speditor finished gets index 3; anything else gets index 4.
     */
    public static int getTakeOverColor(Context context, final Shipment shipment, boolean isDarkTheme, final int receivedValue) {
        boolean hasProblem = false;
        if (shipment.getExternalShipmentTask() != null && shipment.getExternalShipmentTask().getStatuses() != null &&
                !shipment.getExternalShipmentTask().getStatuses().isEmpty()) {
            String statusCode = shipment.getExternalShipmentTask().getStatuses().get(shipment.getExternalShipmentTask().getStatuses().size() - 1).getCode();
            // A problem is a last status code starting with "re", or exactly st300 or st301; only
            // the newest status is examined.
            if (statusCode.startsWith("re") || "st300".equals(statusCode) || "st301".equals(statusCode)) {
                hasProblem = true;
            }
        }
        // Both arrays share the same index meanings; isDarkTheme true selects takeOverColors and
        // false selects darkTakeOverColors.
        int[] takeOverColors = { R.color.darkGreen, R.color.darkYellow, R.color.darkRed2, R.color.darkBlue, R.color.darkGray };
        int[] darkTakeOverColors = { R.color.lightGreen, R.color.lightYellow, R.color.lightRed, R.color.lightBlue, R.color.transparent };
        // True when the shipment's speditor name is in the finished-speditor list.
        boolean hasSpeditorProblem = Data.getSpeditorTakeOverFinished() != null && Data.getSpeditorTakeOverFinished().indexOf(shipment.getSpeditorName()) >= 0;
        return shipment.getExternalShipmentTask() != null && shipment.getExternalShipmentTask().getRetrialOf() != null ?
                ContextCompat.getColor(context, R.color.retrialOf) :
                isManualConfirmOfWrappers(shipment) ? (shipment.getExternalShipmentTask().isManualConfirmOfWrappers() ?
                        ContextCompat.getColor(context, (isDarkTheme ? takeOverColors : darkTakeOverColors)[0]) :
                        ContextCompat.getColor(context, (isDarkTheme ? takeOverColors : darkTakeOverColors)[4])
                ) :
                        receivedValue == 0 ? ContextCompat.getColor(context, (isDarkTheme ? takeOverColors : darkTakeOverColors)[0]) :
                                receivedValue > 0 ? ContextCompat.getColor(context, (isDarkTheme ? takeOverColors : darkTakeOverColors)[1]) :
                                        hasProblem || receivedValue == -2 && hasSpeditorProblem ? ContextCompat.getColor(context, (isDarkTheme ? takeOverColors : darkTakeOverColors)[2]) :
                                                receivedValue == -1 &&  hasSpeditorProblem ? ContextCompat.getColor(context, (isDarkTheme ? takeOverColors : darkTakeOverColors)[3]) :
                                                        ContextCompat.getColor(context, (isDarkTheme ? takeOverColors : darkTakeOverColors)[4]);

    }

    /**
     * Requires the account option, a task, a shipment type other than "Delivery" and the task type
     * "TO_CUSTOMER", with both type checks ignoring case.
     */
    public static boolean isManualConfirmOfWrappers(Shipment sh) {
        return accountSettings != null && accountSettings.isManualConfirmOfWrappers() && sh.getExternalShipmentTask() != null
                && !"Delivery".equalsIgnoreCase(sh.getType()) && "TO_CUSTOMER".equalsIgnoreCase(sh.getExternalShipmentTask().getType());
    }

    /**
     * These login values are read and written through SPUtils under fixed keys rather than held in
     * fields, so clear does not reset them.
     */
    public static boolean isIsGoogleLogin() {
        return SPUtils.getBooleanFromSP("KEY_IS_GOOGLE_LOGIN", false);
    }

    public static void setIsGoogleLogin(boolean isGoogleLogin) {
        SPUtils.refreshVariableInSP("KEY_IS_GOOGLE_LOGIN", isGoogleLogin);
    }

    public static String getSelectedAccount() {
        return SPUtils.getStringFromSP("KEY_SELECTED_ACCOUNT", null);
    }

    public static void setSelectedAccount(String newSelectedAccount) {
        SPUtils.refreshVariableInSP("KEY_SELECTED_ACCOUNT", newSelectedAccount);
    }

    public static String getEmail() {
        return SPUtils.getStringFromSP("KEY_EMAIL", null);
    }

    public static void setEmail(String email) {
        SPUtils.refreshVariableInSP("KEY_EMAIL", email);
    }

    public static String getPassword() {
        return SPUtils.getStringFromSP("KEY_PASSWORD", null);
    }

    public static void setPassword(String password) {
        SPUtils.refreshVariableInSP("KEY_PASSWORD", password);
    }

    /**
     * The scanned lists are used for duplicate checks; only scannedBarcodes has a remove method.
     */
    public static boolean containsScannedBarcodes(String barcode) {
        return scannedBarcodes.contains(barcode);
    }

    public static void addScannedBarcode(String barcode) {
        scannedBarcodes.add(barcode);
    }

    public static void removeScannedBarcode(String barcode) {
        scannedBarcodes.remove(barcode);
    }

    public static boolean containsDriverScannedBarcodes(String barcode) {
        return driverScannedBarcodes.contains(barcode);
    }

    public static void addDriverScannedBarcode(String barcode) {
        driverScannedBarcodes.add(barcode);
    }

    public static void paid(String taskId) {
        paid.add(taskId);

        Log.d(TAG, "PAID: " + taskId);
    }

    /**
     * A null or empty task id never counts as paid.
     */
    public static boolean isPaid(String taskId) {
        return taskId != null && !"".equals(taskId) && paid.contains(taskId);
    }
}
