/*
 * A process-wide singleton binds to CommunicationService over AIDL through the app-wide
 * Common.context and forwards the app's requests through the ICommunicationServiceRemote proxy.
 * Binding starts when the single instance is built at class load. Until onServiceConnected stores
 * the proxy, each forwarding method skips the call and returns its fallback: false, null, the
 * logged-out status, or nothing for void methods. Date arguments are sent as epoch milliseconds. A
 * RemoteException is caught, its stack trace is printed, and the method takes the same fallback.
 * getAnotherRun works differently: it never uses the proxy, searches the cached
 * Data.vehicleShipments list instead, and answers through CommunicationService.onAction.
 */
package hu.quavozo.ontrack.ontrackmobile.services.managers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;

import hu.quavozo.ontrack.ontrackmobile.Common;
import hu.quavozo.ontrack.ontrackmobile.ICommunicationServiceRemote;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.models.Customer;
import hu.quavozo.ontrack.ontrackmobile.models.PackageWrapperEntry;
import hu.quavozo.ontrack.ontrackmobile.models.Shipment;
import hu.quavozo.ontrack.ontrackmobile.models.VehicleShipment;
import hu.quavozo.ontrack.ontrackmobile.models.WrapperData;
import hu.quavozo.ontrack.ontrackmobile.services.CommunicationService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Callers reach the class only through getInstance, because the constructor is private and the one
 * instance is created eagerly.
 */
public class CommunicationServiceManager {

    private final static String TAG = "MINIMO_COMM_MGR";

    /**
     * Built during class initialisation, so startup runs the first time any code touches this
     * class. If Common.context is still null then, bindService throws a NullPointerException,
     * which surfaces as an ExceptionInInitializerError.
     */
    private static final CommunicationServiceManager instance = new CommunicationServiceManager();
    /**
     * Lock held while the ServiceConnection is created and while the disconnect callback clears
     * isServiceBounded.
     */
    private final Object synchronisationObject = new Object();

    /**
     * Stays null until the first onServiceConnected. A disconnect does not clear it, so later
     * calls still go to the old proxy. A call on a dead binder raises DeadObjectException, which
     * is a RemoteException, so it lands in the method's catch and fallback.
     */
    private ICommunicationServiceRemote iCommunicationServiceRemote;
    private ServiceConnection serviceConnection;
    /**
     * Set by the connection callbacks and read only in startup. startup runs once from the
     * constructor, so at that point the check always sees false.
     */
    private boolean isServiceBounded = false;

    private CommunicationServiceManager() {
        startup();
    }

    public static CommunicationServiceManager getInstance() {
        return instance;
    }

    /**
     * bindService returns at once. The connection callback arrives later on the main thread, so
     * for a while after construction every forwarding method sees a null proxy. BIND_AUTO_CREATE
     * creates the service if it is not already running.
     */
    private void startup() {
        if (!isServiceBounded) {
            synchronized (synchronisationObject) {

                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        Log.d(TAG, "CommunicationService: CONNECTED");

                        // asInterface wraps the binder in a proxy for the remote process, or
                        // returns the service object itself when both run in the same process.
                        iCommunicationServiceRemote = ICommunicationServiceRemote.Stub.asInterface(service);
                        isServiceBounded = true;
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        synchronized (synchronisationObject) {
                            Log.d(TAG, "CommunicationService: DISCONNECTED");

                            // Only the flag is reset here; the stale proxy in
                            // iCommunicationServiceRemote is kept.
                            isServiceBounded = false;
                        }
                    }
                };
            }
        }

        Intent service = new Intent(Common.context, CommunicationService.class);
        Common.context.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // region Communication
    public int getConnectionStatus() {
        if (iCommunicationServiceRemote != null) {
            try {
                return iCommunicationServiceRemote.getConnectionStatus();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Logged out also stands for "not bound" and "call failed", and callers cannot tell these
        // apart from a real logged-out status.
        return CommunicationService.CONNECTION_STATUS_LOGGED_OUT;
    }

    /**
     * Returns false both when the service reports no connection and when the service is unbound or
     * the call failed.
     */
    public boolean isConnected() {
        if (iCommunicationServiceRemote != null) {
            try {
                return iCommunicationServiceRemote.isConnected();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean connectionIsAllowed() {
        if (iCommunicationServiceRemote != null) {
            try {
                return iCommunicationServiceRemote.connectionIsAllowed();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Makes two remote calls in order. If connectionIsAllowed answers false, login is never sent
     * and the method returns false. A true result means only that login was handed to the service;
     * no outcome of the login itself is read here.
     */
    public boolean login(String username, String password) {
        if (iCommunicationServiceRemote != null) {
            try {
                if (iCommunicationServiceRemote.connectionIsAllowed()) {
                    iCommunicationServiceRemote.login(username, password);
                    return true;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * True means the logout call reached the service, not that a session existed.
     */
    public boolean logout() {
        if (iCommunicationServiceRemote != null) {
            try {
                iCommunicationServiceRemote.logout();
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * day must be non-null: day.getTime() on null throws a NullPointerException, which is not a
     * RemoteException and is not caught. For example, midnight of a day becomes its epoch
     * milliseconds before the call.
     */
    public boolean refreshVehicles(Date day) {
        if (iCommunicationServiceRemote != null) {
            try {
                iCommunicationServiceRemote.refreshVehicles(day.getTime());
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Fire-and-forget: there is no result, and an unbound service or a failed call is silent apart
     * from the printed stack trace.
     */
    public void sendLocation() {
        if (iCommunicationServiceRemote != null) {
            try {
                iCommunicationServiceRemote.sendLocation();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True means only that the request was passed on. This method does not return the data; the
     * two task-type strings are forwarded unchanged.
     */
    public boolean getMobileReceiptOfGoodsData(Date day, String shipmentTaskType1, String shipmentTaskType2) {
        if (iCommunicationServiceRemote != null) {
            try {
                iCommunicationServiceRemote.getMobileReceiptOfGoodsData(day.getTime(), shipmentTaskType1, shipmentTaskType2);
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Reads the date chosen in Data instead of taking it as a parameter, and returns false without
     * a remote call when none is chosen.
     */
    public boolean refreshVehicleShipment() {
        if (iCommunicationServiceRemote != null) {
            try {
                if (Data.getChosenVehicleShipmentDate() == null) {
                    return false;
                }
                iCommunicationServiceRemote.refreshVehicleShipment(Data.getChosenVehicleShipmentDate().getTime());
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Unlike login and logout, this returns the remote's own boolean. A false can therefore come
     * from the service as well as from the unbound or failed cases.
     */
    public boolean updateShipmentStatus(long date, String shipmentId, String shipmentTaskId, String repShipmentId, String vehicleShipmentId, String statusCode, String subCode, String sender, String customer, String speditorName, String waybill, boolean isBarcodeScanningSkipped, List<String> serialIds, List<String> returnedSerialIds, String paymentType) {
        if (iCommunicationServiceRemote != null) {
            try {
                return iCommunicationServiceRemote.updateStatus(date, shipmentId, shipmentTaskId, repShipmentId, vehicleShipmentId, statusCode, subCode, sender, customer, speditorName, waybill, isBarcodeScanningSkipped, serialIds, returnedSerialIds, paymentType);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean setDepotNoteAndRecipient(Date date, String shipmentTaskId, String note, String senderPersonForAB, String recipient) {
        if (iCommunicationServiceRemote != null) {
            try {
                return iCommunicationServiceRemote.setDepotNoteAndRecipient(date.getTime(), shipmentTaskId, note, senderPersonForAB, recipient);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * weight and quantity go out as doubles exactly as given; day must be non-null, as in
     * refreshVehicles.
     */
    public boolean createReturnShipment(Date day, String shipmentTaskId, String shipmentId, double weight, double quantity, String type, String barcode) {
        if (iCommunicationServiceRemote != null) {
            try {
                return iCommunicationServiceRemote.createReturnShipment(day.getTime(), shipmentTaskId, shipmentId, weight, quantity, type, barcode);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean setEkaer(Date date, String shipmentId, String ekaer) {
        if (iCommunicationServiceRemote != null) {
            try {
                return iCommunicationServiceRemote.setEkaer(date.getTime(), shipmentId, ekaer);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * date is already in epoch milliseconds here and is passed through untouched.
     */
    public boolean confirmMobileChanges(long date, List<String> vehicleShipmentIds) {
        if (iCommunicationServiceRemote != null) {
            try {
                return iCommunicationServiceRemote.confirmMobileChanges(date, vehicleShipmentIds);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * All three image slots and their file names are forwarded as given, together with the GPS
     * position and gpsTime, in one remote call.
     */
    public boolean sendImage(long dateMillis, String depotId, long imageDatabaseId, String shipmentId, String shipmentTaskId, String pictureType, String image1, String image2, String image3, String filename1, String filename2, String filename3, String statusCode, String subCode, String identityDocumentId, double lat, double lon, long gpsTime) {
        if (iCommunicationServiceRemote != null) {
            try {
                return iCommunicationServiceRemote.sendImage(dateMillis, depotId, imageDatabaseId, shipmentId, shipmentTaskId, pictureType, image1, image2, image3, filename1, filename2, filename3, statusCode, subCode, identityDocumentId, lat, lon, gpsTime);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean closeRoutingGuide(long date, String vehicleShipmentId) {
        if (iCommunicationServiceRemote != null) {
            try {
                return iCommunicationServiceRemote.closeRoutingGuide(date, vehicleShipmentId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean reorderRunWithTimeWindows(Date day, String vehicleShipmentId, String vehicleShipmentName, List<String> taskIds) {
        if (iCommunicationServiceRemote != null) {
            try {
                return iCommunicationServiceRemote.reorderRunWithTimeWindows(day.getTime(), vehicleShipmentId, vehicleShipmentName, taskIds);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Void: the summary is not returned to the caller, and an unbound service or missing chosen
     * date ends the call silently.
     */
    public void getWrappersSummary(String vsId) {
        if (iCommunicationServiceRemote != null) {
            try {
                // As in refreshVehicleShipment, nothing is asked without a chosen date.
                if (Data.getChosenVehicleShipmentDate() == null) {
                    return;
                }
                iCommunicationServiceRemote.getWrappersSummary(Data.getChosenVehicleShipmentDate().getTime(), vsId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null wrapperData returns false without any remote call. The pairs are flattened into two
     * parallel lists: counters gets String.valueOf(first) and ids gets second, cast to String. A
     * second value that is not a String throws a ClassCastException, which is not caught. A null
     * first becomes the text "null".
     */
    public boolean setWrappers(Date day, String vehicleShipmentId, String shipmentId, String waybill, String speditorName, WrapperData wrapperData) {
        if (iCommunicationServiceRemote != null && wrapperData != null) {
            try {
                List<String> counters = new ArrayList<>();
                List<String> ids = new ArrayList<>();
                for (Pair pair : wrapperData.wrappersList) {
                    counters.add(String.valueOf(pair.first));
                    ids.add((String) pair.second);
                }
                return iCommunicationServiceRemote.setWrappers(day.getTime(), vehicleShipmentId, shipmentId, wrapperData.shipmentTaskId, waybill, speditorName, wrapperData.customerName, wrapperData.shipmentTaskType, wrapperData.isCargo, wrapperData.isReturnWrapper, counters, ids, wrapperData.palletSpace, wrapperData.kg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Same flattening as setWrappers. For example, pairs (3.0, "A") and (1.5, "B") give counters
     * ["3.0", "1.5"] and ids ["A", "B"]. A null wrappersList throws a NullPointerException outside
     * the catch.
     */
    public boolean setVehicleShipmentReturnWrapperList(Date day, String vsId, String vsName, List<Pair<Double, String>> wrappersList) {
        if (iCommunicationServiceRemote != null) {
            try {
                List<String> counters = new ArrayList<>();
                List<String> ids = new ArrayList<>();
                for (Pair<Double, String> pair : wrappersList) {
                    counters.add(String.valueOf(pair.first));
                    ids.add(pair.second);
                }
                return iCommunicationServiceRemote.setVehicleShipmentReturnWrapperList(day.getTime(), vsId, vsName, counters, ids);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * height is a nullable Integer and weight a nullable Double, while quantity and pal are
     * primitives and cannot be null.
     */
    public boolean addWrapperModification(Date date, String shipmentId, String shipmentTaskId, String waybill, String clientName, String clientCity, String speditorName, String wrapperName, String sizeName, Integer height, Double weight, int quantity, double pal, String ramp, String barcode) {
        if (iCommunicationServiceRemote != null) {
            try {
                // A null height or weight is sent as 0. For example, height null and weight
                // 12.5 go out as 0 and 12.5.
                return iCommunicationServiceRemote.addWrapperModification(date.getTime(), shipmentId, shipmentTaskId, waybill, clientName, clientCity, speditorName, wrapperName, sizeName, (height == null ? 0 : height), (weight == null ? 0 : weight), quantity, pal, ramp, barcode);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * isRemove is forwarded as the first remote argument; both ids and the stack and serial ids
     * are passed unchanged.
     */
    public boolean setSerialId(boolean isRemove, Date date, String shipmentId, String shipmentTaskId, String waybill, String clientName, String clientCity, String speditorName, String stackId, String serialId) {
        if (iCommunicationServiceRemote != null) {
            try {
                return iCommunicationServiceRemote.setSerialId(isRemove, date.getTime(), shipmentId, shipmentTaskId, waybill, clientName, clientCity, speditorName, stackId, serialId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean takeOverFinished(Date date, String shipmentTaskType, boolean isAll, String speditorName, String groupId) {
        if (iCommunicationServiceRemote != null) {
            try {
                // The remote signature takes isAll before shipmentTaskType, the reverse of
                // this method's parameter order. Keep the call matching the remote interface.
                return iCommunicationServiceRemote.takeOverFinished(date.getTime(), isAll, shipmentTaskType, speditorName, groupId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Reads exactly the first three entries of the cargo package list, casts each to
     * PackageWrapperEntry and ignores any further entries. A list with fewer than three entries
     * throws IndexOutOfBoundsException, and another entry type throws ClassCastException. Neither
     * is caught, so both reach the caller.
     */
    public boolean createShipment(Date date, Shipment shipment) {
        if (iCommunicationServiceRemote != null) {
            try {
                Customer customer = shipment.getCustomer();
                PackageWrapperEntry wrapperEntry1 = (PackageWrapperEntry) shipment.getCargo().getPackageList().get(0);
                PackageWrapperEntry wrapperEntry2 = (PackageWrapperEntry) shipment.getCargo().getPackageList().get(1);
                PackageWrapperEntry wrapperEntry3 = (PackageWrapperEntry) shipment.getCargo().getPackageList().get(2);
                return iCommunicationServiceRemote.createShipment(date.getTime(), shipment.getSpeditorName(), shipment.getType(), shipment.getExternalShipmentTask().getType(), customer.getName(), customer.getCountry(), customer.getZip(), customer.getCity(), customer.getAddress(), wrapperEntry1.getQuantity(), wrapperEntry1.getType(), wrapperEntry2.getQuantity(), wrapperEntry2.getType(), wrapperEntry3.getQuantity(), wrapperEntry3.getType(), shipment.getCargo().getKg());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean updateLoadingAddress(String id, double lat, double lng) {
        if (iCommunicationServiceRemote != null) {
            try {
                return iCommunicationServiceRemote.updateLoadingAddress(id, lat, lng);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * A vehicle-shipment without a vehicle is sent with an empty plate number instead of failing.
     * Its shipping date must be non-null.
     */
    public boolean startRun(VehicleShipment vs) {
        if (iCommunicationServiceRemote != null) {
            try {
                return iCommunicationServiceRemote.startRun(vs.getShippingDate().getTime(), vs.getId(), vs.getVehicle() == null ? "" : vs.getVehicle().getPlateNumber(), vs.getName());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    /**
     * Void: the caller cannot tell whether the update was delivered.
     */
    public void setPalletSpace(Date date, String shipmentId, double palletSpace) {
        if (iCommunicationServiceRemote != null) {
            try {
                iCommunicationServiceRemote.setPalletSpace(date.getTime(), shipmentId, palletSpace);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Void like setPalletSpace; isConfirmed is forwarded with the task id, waybill and client
     * name.
     */
    public void setManualConfirmOfWrappers(Date date, String shipmentTaskId, String waybill, String clientName, boolean isConfirmed) {
        if (iCommunicationServiceRemote != null) {
            try {
                iCommunicationServiceRemote.setManualConfirmOfWrappers(date.getTime(), shipmentTaskId, waybill, clientName, isConfirmed);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * The password is passed to the service together with the confirmation flag; the remote's
     * boolean is returned.
     */
    public boolean setIsAdrConfirmed(Date date, String vehicleShipmentId, String vehicleShipmentName, boolean isAdrConfirmed, String password) {
        if (iCommunicationServiceRemote != null) {
            try {
                return iCommunicationServiceRemote.setIsAdrConfirmed(date.getTime(), vehicleShipmentId, vehicleShipmentName, isAdrConfirmed, password);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean updateShipment(Date date, String id, String note) {
        if (iCommunicationServiceRemote != null) {
            try {
                return iCommunicationServiceRemote.updateShipment(date.getTime(), id, note);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean updateShipmentTask(Date date, String id, String note) {
        if (iCommunicationServiceRemote != null) {
            try {
                return iCommunicationServiceRemote.updateShipmentTask(date.getTime(), id, note);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean setWrapperCounter(String shipmentId, String shipmentTaskId, int counter) {
        if (iCommunicationServiceRemote != null) {
            try {
                return iCommunicationServiceRemote.setWrapperCounter(shipmentId, shipmentTaskId, counter);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Null stands for an unbound service or a failed call, so callers must handle null before
     * using the cookie.
     */
    public String getCookie() {
        if (iCommunicationServiceRemote != null) {
            try {
                return iCommunicationServiceRemote.getCookie();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Answers with ACTION_ANOTHER_RUN the other phase of the shipment that the given task belongs
     * to, as the shipment carries it: for a pickup task the delivery's driver and plate numbers,
     * for a delivery task the pickup's, as JSON; or an error when the other phase has no driver.
     */
    public void getAnotherRun(String shipmentId, String shipmentTaskId) {
        // The reply starts as an error and is switched to success only when a matching shipment
        // has a driver for the other phase.
        Bundle bundle = new Bundle();
        bundle.putBoolean(CommunicationService.EXTRA_ERROR, true);
        // Holding the list's lock keeps the cached shipments from being changed by other code that
        // locks on the same list while it is read.
        synchronized (Data.vehicleShipments) {
            for (VehicleShipment vs : Data.vehicleShipments) {
                for (Shipment shipment : vs.getShipments()) {
                    // The loops never break, so if several shipments match and have a driver, the
                    // last one visited sets the reply. A shipment with a null id throws a
                    // NullPointerException here.
                    if (shipment.getId().equals(shipmentId) && shipment.getExternalShipmentTask() != null
                            && shipment.getExternalShipmentTask().getId().equals(shipmentTaskId)) {
                        boolean pickup = shipment.isPickupType();
                        String driver = pickup ? shipment.getDeliveryDriver() : shipment.getPickupDriver();
                        // A match whose other-phase driver is null leaves the reply as it was. For
                        // example, a pickup task with no delivery driver keeps the error flag
                        // true.
                        if (driver == null) {
                            continue;
                        }
                        Map<String, String> anotherRun = new HashMap<>();
                        anotherRun.put("driverName", driver);
                        anotherRun.put("plateNumber", pickup ? shipment.getDeliveryPlateNumber() : shipment.getPickupPlateNumber());
                        anotherRun.put("trailerPlateNumber", pickup ? shipment.getDeliveryTrailerPlateNumber() : shipment.getPickupTrailerPlateNumber());
                        bundle.putBoolean(CommunicationService.EXTRA_ERROR, false);
                        // The JSON object has the keys driverName, plateNumber and
                        // trailerPlateNumber; plate numbers may be null values.
                        bundle.putString(CommunicationService.EXTRA_ANOTHER_RUN, new Gson().toJson(anotherRun));
                    }
                }
            }
        }
        // Sent after the search whether or not a match was found, so listeners receive one reply
        // for each call that completes.
        CommunicationService.onAction("ACTION_ANOTHER_RUN", bundle);
    }

    // endregion

}
