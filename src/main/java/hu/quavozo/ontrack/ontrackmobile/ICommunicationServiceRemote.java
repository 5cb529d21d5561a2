/*
 * Declares the calls a caller can make on the communication service through a Binder: connection
 * state, login and logout, refreshes of runs and shipments, and many updates for one shipment,
 * task or run. Most updates take a date plus the ids they act on and return a boolean. Stub is the
 * Binder that an implementation extends. Its constructor registers the Stub under DESCRIPTOR, and
 * asInterface looks it up under that same key. Because the lookup goes only through
 * queryLocalInterface, a caller receives an instance only when it lives in the same process as the
 * Stub.
 */
package hu.quavozo.ontrack.ontrackmobile;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder contract of CommunicationService. The service runs in the app's process, so callers get
 * the service's own Stub back from asInterface.
 */
public interface ICommunicationServiceRemote extends IInterface {
  /**
   * The key that the Stub constructor attaches and that asInterface queries; both must use this
   * exact string, or the lookup finds nothing.
   */
  String DESCRIPTOR = "hu.quavozo.ontrack.ontrackmobile.ICommunicationServiceRemote";

  int getConnectionStatus() throws RemoteException;

  boolean isConnected() throws RemoteException;

  boolean connectionIsAllowed() throws RemoteException;

  void login(String email, String passwordIn) throws RemoteException;

  void logout() throws RemoteException;

  void refreshVehicles(long date) throws RemoteException;

  void refreshVehicleShipment(long date) throws RemoteException;

  void sendLocation() throws RemoteException;

  /**
   * Besides the status code, this call carries the outcome of barcode scanning: whether scanning
   * was skipped, the serial ids that were delivered and those that were returned, and the chosen
   * payment type.
   */
  boolean updateStatus(long date, String shipmentId, String shipmentTaskId, String repShipmentId,
      String vehicleShipmentId, String statusCode, String subCode, String sender, String customer,
      String speditorName, String waybill, boolean isBarcodeScanningSkipped, List<String> serialIds,
      List<String> returnedSerialIds, String paymentType) throws RemoteException;

  boolean setDepotNoteAndRecipient(long date, String shipmentTaskId, String note, String senderPersonForAB,
      String recipient) throws RemoteException;

  boolean createReturnShipment(long date, String shipmentTaskId, String shipmentId, double weight,
      double quantity, String type, String barcode) throws RemoteException;

  boolean setEkaer(long date, String id, String ekaer) throws RemoteException;

  boolean confirmMobileChanges(long date, List<String> vehicleShipmentIds) throws RemoteException;

  /**
   * Carries up to three images, each paired with its file name in one numbered slot. It also
   * carries the status and substatus they belong to, an identity document id, and the position
   * (latitude, longitude and its GPS time).
   */
  boolean sendImage(long dateMillis, String depotId, long imageDatabaseId, String shipmentId,
      String taskId, String pictureType, String image1, String image2, String image3, String filename1,
      String filename2, String filename3, String statusCode, String substatusCode, String identityDocumentId,
      double lat, double lon, long gpsTime) throws RemoteException;

  boolean closeRoutingGuide(long date, String vehicleShipmentId) throws RemoteException;

  boolean reorderRunWithTimeWindows(long date, String vehicleShipmentId, String vehicleShipmentName,
      List<String> taskIds) throws RemoteException;

  void getWrappersSummary(long date, String vsId) throws RemoteException;

  boolean setWrappers(long date, String vehicleShipmentId, String shipmentId, String shipmentTaskId,
      String waybill, String speditorName, String clientName, String shipmentTaskType, boolean isCargo,
      boolean isReturnWrapper, List<String> quantities, List<String> wrappers, double pal,
      double weight) throws RemoteException;

  boolean setVehicleShipmentReturnWrapperList(long date, String vsId, String vsName,
      List<String> quantities, List<String> wrappers) throws RemoteException;

  boolean getMobileReceiptOfGoodsData(long day, String shipmentTaskType1, String shipmentTaskType2) throws RemoteException;

  boolean addWrapperModification(long date, String shipmentId, String shipmentTaskId, String waybill,
      String clientName, String clientCity, String speditorName, String wrapperName, String sizeName,
      int height, double weight, int quantity, double pal, String ramp,
      String barcode) throws RemoteException;

  boolean setSerialId(boolean isRemove, long date, String shipmentId, String shipmentTaskId,
      String waybill, String clientName, String clientCity, String speditorName, String stackId,
      String serialId) throws RemoteException;

  boolean takeOverFinished(long date, boolean isAll, String shipmentTaskType, String speditorName,
      String groupId) throws RemoteException;

  boolean createShipment(long date, String speditorName, String type, String taskType, String name,
      String country, String zip, String city, String address, double quantity1, String type1,
      double quantity2, String type2, double quantity3, String type3, double kg) throws RemoteException;

  boolean updateLoadingAddress(String id, double lat, double lng) throws RemoteException;

  boolean startRun(long date, String vehicleShipmentId, String plate, String vehicleShipmentName) throws RemoteException;

  boolean setPalletSpace(long date, String shipmentId, double palletSpace) throws RemoteException;

  boolean setManualConfirmOfWrappers(long date, String shipmentTaskId, String waybill, String clientName,
      boolean isConfirmed) throws RemoteException;

  boolean setIsAdrConfirmed(long date, String vehicleShipmentId, String vehicleShipmentName,
      boolean isAdrConfirmed, String password) throws RemoteException;

  boolean updateShipment(long date, String id, String note) throws RemoteException;

  boolean updateShipmentTask(long date, String id, String note) throws RemoteException;

  boolean setWrapperCounter(String shipmentId, String shipmentTaskId, int counter) throws RemoteException;

  String getCookie() throws RemoteException;

  /**
   * Binder side of the contract. Subclasses provide every method of the interface.
   */
  abstract class Stub extends Binder implements ICommunicationServiceRemote {
    public Stub() {
      // After this, queryLocalInterface on this Binder returns the Stub itself, which is what
      // asInterface depends on.
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * A null binder, or one from another process, gives null.
     */
    public static ICommunicationServiceRemote asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      // Returns the interface attached in this process. For a binder from another process this
      // gives null, so asInterface returns null too.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // The instanceof test also turns away an object attached under the same descriptor that does
      // not implement this interface.
      return iin instanceof ICommunicationServiceRemote ? (ICommunicationServiceRemote) iin : null;
    }

    @Override
    public IBinder asBinder() {
      // The Stub is itself the Binder, so it hands itself out.
      return this;
    }
  }
}
