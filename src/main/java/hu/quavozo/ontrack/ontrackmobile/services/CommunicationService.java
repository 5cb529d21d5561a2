/*
 * Runs as an Android service that logs a user in over HTTP, keeps a socket.io connection to a
 * per-account namespace, and exposes its operations to clients through the
 * ICommunicationServiceRemote binder. Data pulls go through a lazily started Volley queue and feed
 * the shared Data store. Each pull ends in action names that onAction hands to the static listener
 * map. Changes made by the user become client events that are saved through SPUtils and flushed by
 * a background thread whenever the socket is connected. Login runs tryToLogin, then an optional
 * account selection, then loggedIn, which loads init data before it opens the socket.
 * setConnectionStatus tracks four ordered connection states and schedules automatic re-logins.
 */
package hu.quavozo.ontrack.ontrackmobile.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.UserRecoverableNotifiedException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import hu.quavozo.ontrack.ontrackmobile.Common;
import hu.quavozo.ontrack.ontrackmobile.ICommunicationServiceRemote;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.activities.CustomDialog;
import hu.quavozo.ontrack.ontrackmobile.activities.NotificationActivity;
import hu.quavozo.ontrack.ontrackmobile.activities.NotificationActivity2;
import hu.quavozo.ontrack.ontrackmobile.authentication.AbstractGetNameTask;
import hu.quavozo.ontrack.ontrackmobile.authentication.GetNameInBackgroundWithSync;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.database.ImageCache;
import hu.quavozo.ontrack.ontrackmobile.models.Account;
import hu.quavozo.ontrack.ontrackmobile.models.GetMobileInitData;
import hu.quavozo.ontrack.ontrackmobile.models.GetMobileRefreshData;
import hu.quavozo.ontrack.ontrackmobile.models.LoginData;
import hu.quavozo.ontrack.ontrackmobile.models.MobileInitData;
import hu.quavozo.ontrack.ontrackmobile.models.MobileReceiptOfGoodsData;
import hu.quavozo.ontrack.ontrackmobile.models.MobileRefreshData;
import hu.quavozo.ontrack.ontrackmobile.models.Shipment;
import hu.quavozo.ontrack.ontrackmobile.models.VehicleShipment;
import hu.quavozo.ontrack.ontrackmobile.utils.AccountSelector;
import hu.quavozo.ontrack.ontrackmobile.utils.SPUtils;
import hu.quavozo.ontrack.ontrackmobile.utils.Utils;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;
import io.socket.engineio.client.transports.Polling;
import io.socket.engineio.client.transports.WebSocket;
import io.socket.engineio.parser.Packet;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunicationService extends Service {
    private static final String TAG = "MINIMO_COMMSER";
    private static final String SOCKET_IO_TAG = "MINIMO_COMMSER_SOCKETIO";
    /**
     * Result bundles always carry EXTRA_ERROR. onSuccess sets it to false. onError sets it to true
     * and adds EXTRA_ERROR_MESSAGE, which may be null or empty.
     */
    public static final String EXTRA_ERROR = "error", EXTRA_ERROR_MESSAGE = "error_message";
    /**
     * The ACTION_ names are the keys of actionListeners, and each one is also the actionName
     * passed back to the listener. The names returned by Data.refreshVehicleShipment are broadcast
     * through the same path by onSuccess.
     */
    public static final String ACTION_GOODS_REFRESHED = "ACTION_GOODS_REFRESHED";
    public static final String ACTION_STOP_TIMER = "ACTION_STOP_TIMER";
    public static final String ACTION_SHIPMENT_STATUS_UPDATED = "ACTION_SHIPMENT_STATUS_UPDATED";
    public static final String ACTION_DEPOT_NOTE_CHANGED = "ACTION_DEPOT_NOTE_CHANGED";
    public static final String ACTION_GOODS_TOOK_OVER = "ACTION_GOODS_TOOK_OVER";
    public static final String ACTION_GOODS_TOOK_OVER_2 = "ACTION_GOODS_TOOK_OVER_2";
    public static final String ACTION_VEHICLE_LIST_REFRESHED = "ACTION_VEHICLE_LIST_REFRESHED";
    public static final String ACTION_LOGGING_IN = "ACTION_LOGGING_IN";
    public static final String ACTION_LOGGED_IN = "ACTION_LOGGED_IN";
    public static final String ACTION_SYNC_COMPLETE = "ACTION_SYNC_COMPLETE";
    public static final String ACTION_CONNECTION_STATE_CHANGED = "ACTION_CONNECTION_STATE_CHANGED";
    public static final String EXTRA_CONNECTED = "connected";
    public static final String ACTION_SHIPMENT_LIST_CHANGED = "ACTION_SHIPMENT_LIST_CHANGED";
    public static final String EXTRA_SHIPMENT_ID = "shipment_id";
    public static final String ACTION_WRAPPERS = "ACTION_WRAPPERS";
    public static final String EXTRA_WRAPPER = "EXTRA_WRAPPER";
    public static final String ACTION_VEHICLE_SHIPMENT_REFRESHED = "ACTION_VEHICLE_SHIPMENT_REFRESHED";
    public static final String ACTION_GOODS_SHIPMENT_REFRESHED = "ACTION_GOODS_SHIPMENT_REFRESHED";
    public static final String EXTRA_MESSAGE = "message";
    public static final String ACTION_CHANGE_NOTIFICATION = "ACTION_CHANGE_NOTIFICATION";
    public static final String EXTRA_ANOTHER_RUN = "EXTRA_ANOTHER_RUN";
    public static final String EXTRA_NEED_TO_CHOOSE_EMAIL = "need_an_email";
    public static final String ACTION_RETURN_SHIPMENT_CREATED = "ACTION_RETURN_SHIPMENT_CREATED";

    /**
     * The EVENT_ names are socket.io event names that initEmitters registers and on() dispatches.
     * Several of them share one branch there: EVENT_SET_DEPOT_NOTE with EVENT_GET_ALL_STATUS, and
     * the three status or vehicle events with each other.
     */
    public static final String EVENT_GET_SHIPMENT_BY_ID = "getShipmentByTaskId";
    public static final String EVENT_VEHICLE_SHIPMENT = "getVehicleShipmentByDateAndId";
    public static final String EVENT_UPDATE_SHIPMENT_STATUS = "updateShipmentsStatuses";
    public static final String EVENT_VEHICLE = "findAllVehicle";
    public static final String EVENT_SET_DEPOT_NOTE = "setDepotNote";
    public static final String EVENT_ADD_SHIPMENT = "addShipment";
    public static final String EVENT_DELETED_SHIPMENT = "deleteShipment";
    public static final String EVENT_MODIFIED_SHIPMENT = "modifiedShipment";
    public static final String EVENT_GET_ALL_STATUS = "getAllStatus";
    public static final String EVENT_CREATE_RETURN_SHIPMENT = "createReturnShipment";

    /**
     * These are the three automatic re-login delays in milliseconds: one second, one minute and
     * five minutes. RE_LOGIN_DELAY_3 also acts as a stop marker, because setConnectionStatus
     * schedules nothing while reLoginDelay holds it.
     */
    public static final int RE_LOGIN_DELAY_1 = 1000;
    public static final int RE_LOGIN_DELAY_2 = 60000;
    public static final int RE_LOGIN_DELAY_3 = 300000;

    /**
     * Maps an action name to its listeners and is static, so it is shared by every service
     * instance and every client in the process. Each list is a CopyOnWriteArrayList, so onAction
     * iterates a snapshot while listeners are being added or removed. The constructor arguments
     * are the initial capacity, the load factor and a concurrency level of 2.
     */
    private static final Map<String,List<ActionListener>> actionListeners = new ConcurrentHashMap<>(64, 0.75f, 2);

    private Socket socket = null;
    /**
     * Holds the session cookie from the last Set-Cookie header of a login response. The socket's
     * "io=<sid>" pair is prepended to it. Every Volley request, the image upload, the logout
     * request and the socket handshake send this value as the Cookie header.
     */
    private String cookie;
    private ConnectivityManager cm;
    /**
     * Created once, on the first initSocket call, and cancelled only in onDestroy. A re-login
     * therefore keeps the existing minute-by-minute flush schedule.
     */
    private Timer timer;
    private RequestQueue queue;

    /**
     * Sets the timeout of every Volley request, which is built with zero retries, so a request
     * fails after one 30-second attempt. The field is public, static and not final, so a change
     * here affects requests created afterwards in every instance.
     */
    public static int SOCKET_TIMEOUT_MS = 30 * 1000;

    /**
     * Static, so it outlives a service instance. It is true after class load and after a completed
     * LogoutTask, and the first onConnected call clears it. While it is true the connect skips the
     * refresh, because loggedIn has already requested the init data.
     */
    private static boolean firstConnection = true;
    private static boolean isRefreshPending = false;  // We have a refresh pending, we don't want to queue two


    /**
     * Runs on the Timer's own thread, first one second after scheduling and then every 60 seconds.
     * It retries flushing the saved client events that could not be sent while the socket was
     * down.
     */
    private class NetworkTimer extends TimerTask {
        @Override
        public void run() {
            Log.i(TAG, "NetworkTimer event");
            sendPendingClientEvents();
        }
    }

    /**
     * The states are ordered by number, and setConnectionStatus compares them numerically. A jump
     * of more than one step upward, for example from 0 straight to 3, is logged as invalid but
     * still applied.
     */
    public  static final int CONNECTION_STATUS_LOGGED_OUT = 0;
    public  static final int CONNECTION_STATUS_LOGGING_IN = 1;
    public  static final int CONNECTION_STATUS_LOGGED_IN = 2;
    public  static final int CONNECTION_STATUS_SOCKET_IO_CONNECTED = 3;

    /**
     * Passed as the scope to the name task in getUsername.
     */
    private static final String SCOPE = "oauth2: https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile ";

    /**
     * Listeners run synchronously on the thread that calls onAction. That is the main thread for
     * Volley responses and the socket.io event thread for socket events. Every call made inside
     * this class passes a non-null bundle.
     */
    public interface ActionListener {
        void onAction(String action, Bundle data);
    }

    /**
     * Set by updateStatus just before it queues the event. on() compares it with the arrival time
     * of the status and vehicle echo events to decide whether ACTION_SHIPMENT_STATUS_UPDATED is
     * broadcast. It starts at 0, so an echo arriving before any updateStatus call broadcasts
     * nothing.
     */
    private long statusChangeStartTime;

    /**
     * Creates the list the first time an action is used. The same listener can be added more than
     * once, and it is then called once for each registration.
     */
    public static void addListener(String action, ActionListener listener){
        List<ActionListener> list = actionListeners.get(action);
        if(list == null){
            list = new CopyOnWriteArrayList<>();
            actionListeners.put(action, list);
        }
        list.add(listener);
    }

    /**
     * Compares the exact runtime class, so instances of subclasses or of other anonymous classes
     * stay registered. After each removal, i is stepped back so that the element moved into index
     * i is checked too. For example, with [A1, B, A2] and the class of A, both A1 and A2 are
     * removed.
     */
    public static void clearListeners(String action, Class<?> clazz){
        List<ActionListener> list = actionListeners.get(action);
        if(list != null){
            for(int i=0; i<list.size(); i++){
                // clear ALL listeners of this class
                if(clazz == list.get(i).getClass()) {
                    list.remove(i);
                    i--;
                }
            }
        }
    }

    /**
     * Removes only the first entry equal to the listener, so a listener added twice needs two
     * calls. An unknown action or listener is ignored.
     */
    public static void removeListener(String action, ActionListener listener){
        List<ActionListener> list = actionListeners.get(action);
        if(list != null){
            int i = list.indexOf(listener);
            if(i != -1){
                list.remove(i);
            }
        }
    }

    /**
     * Static, so the backoff step is shared across service instances. Successful refresh and
     * receipt responses reset it to RE_LOGIN_DELAY_1. logout and LogoutTask set it to
     * RE_LOGIN_DELAY_3 to stop re-logins.
     */
    private static int reLoginDelay = RE_LOGIN_DELAY_1;

    public static int getReLoginDelay() {
        return reLoginDelay;
    }

    /**
     * Steps 1000 to 60000 and then 60000 to 300000. At 300000 it stays, and setConnectionStatus
     * then stops scheduling re-logins. For example, three failed sessions in a row are retried
     * after 1 s and 1 min, and then not retried at all until a successful refresh resets the
     * delay.
     */
    public static void incrementReLoginDelay() {
        if(RE_LOGIN_DELAY_1 == reLoginDelay) {
            reLoginDelay = RE_LOGIN_DELAY_2;
        }
        else if(RE_LOGIN_DELAY_2 == reLoginDelay) {
            reLoginDelay = RE_LOGIN_DELAY_3;
        }
    }

    /**
     * Builds the queue on first use with no response cache and a HurlStack network, and starts its
     * dispatcher threads once. The default delivery posts the response and error callbacks to the
     * main thread.
     */
    private RequestQueue getVolleyQueue() {
        if(queue == null) {
            queue = new RequestQueue(
                    new NoCache(), new BasicNetwork(new HurlStack()));
            queue.start();
        }
        return queue;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new stub is returned for each bind, but every stub forwards to the same service
        // instance and its shared state. Dates cross the binder as epoch milliseconds and are
        // turned back into Date objects here, or in the callee for the methods that take a long.
        return new ICommunicationServiceRemote.Stub() {

            @Override
            public int getConnectionStatus() {
                return connectionStatus;
            }

            @Override
            public boolean isConnected() {
                return CommunicationService.this.isConnected();
            }

            @Override
            public boolean connectionIsAllowed() {
                // Reports whether the device has an active connected network. It does not report
                // whether the socket is connected, which is what isConnected returns.
                return isDeviceOnline();
            }

            @Override
            public void login(String email, String passwordIn) {
                // Returns at once. The outcome arrives later through ACTION_LOGGING_IN,
                // ACTION_LOGGED_IN or an ACTION_STOP_TIMER error.
                tryToLogin(email, passwordIn);
            }

            @Override
            public void logout() {
                CommunicationService.this.logout();
            }

            @Override
            public void refreshVehicles(long date) {
                refreshVehicleList(new Date(date));
            }

            @Override
            public void refreshVehicleShipment(long date) {
                CommunicationService.this.refreshVehicleShipment(new Date(date));
            }

            @Override
            public void sendLocation() {
                CommunicationService.this.sendLocation();
            }

            @Override
            public boolean updateStatus(
                    long date, String shipmentId, String shipmentTaskId, String repShipmentId,
                    String vehicleShipmentId, String statusCode, String subCode, String sender,
                    String customer, String speditorName, String waybill,
                    boolean isBarcodeScanningSkipped, List<String> serialIds,
                    List<String> returnedSerialIds, String paymentType) {
                // The boolean result only tells whether the event was built and queued. Delivery
                // to the server happens later through sendPendingClientEvents.
                return CommunicationService.this.updateStatus(
                        new Date(date), shipmentId, shipmentTaskId, repShipmentId, vehicleShipmentId,
                        statusCode, subCode, sender, customer, speditorName, waybill,
                        isBarcodeScanningSkipped, serialIds, returnedSerialIds, paymentType);
            }

            @Override
            public boolean setDepotNoteAndRecipient(
                    long date, String shipmentTaskId, String note, String senderPersonForAB, String recipient) {
                return CommunicationService.this.setDepotNoteAndRecipient(
                        new Date(date), shipmentTaskId, note, senderPersonForAB, recipient);
            }

            @Override
            public boolean createReturnShipment(
                    long date, String shipmentTaskId, String shipmentId, double weight, double quantity,
                    String type, String barcode) {
                return CommunicationService.this.createReturnShipment(
                        new Date(date), shipmentTaskId, shipmentId, weight, quantity, type, barcode);
            }

            @Override
            public boolean setEkaer(long date, String id, String ekaer) {
                return CommunicationService.this.setEkaer(new Date(date), id, ekaer);
            }

            @Override
            public boolean confirmMobileChanges(long date, List<String> vehicleShipmentIds) {
                return CommunicationService.this.confirmMobileChanges(date, vehicleShipmentIds);
            }

            @Override
            public boolean sendImage(
                    long dateMillis, String depotId, long imageDatabaseId, String shipmentId,
                    String taskId, String pictureType, String image1, String image2,
                    String image3, String filename1, String filename2,
                    String filename3, String statusCode, String substatusCode,
                    String identityDocumentId, double lat, double lon, long gpsTime) {
                // The upload runs synchronously on the calling thread and blocks that thread until
                // the HTTP response has been read.
                return CommunicationService.this.sendImage(
                        dateMillis, depotId, imageDatabaseId, shipmentId, taskId, pictureType, image1, image2,
                        image3, filename1, filename2, filename3, statusCode, substatusCode,
                        identityDocumentId, lat, lon, gpsTime);
            }

            @Override
            public boolean closeRoutingGuide(long date, String vehicleShipmentId) {
                return CommunicationService.this.closeRoutingGuide(date, vehicleShipmentId);
            }

            @Override
            public boolean reorderRunWithTimeWindows(long date, String vehicleShipmentId,
                                                     String vehicleShipmentName, List<String> taskIds) {
                return CommunicationService.this.reorderRunWithTimeWindows(
                        date, vehicleShipmentId, vehicleShipmentName, taskIds);
            }

            @Override
            public void getWrappersSummary(long date, String vsId) throws RemoteException {
                CommunicationService.this.getWrappersSummary(new Date(date), vsId);
            }

            @Override
            public boolean setWrappers(
                    long date, String vehicleShipmentId, String shipmentId, String shipmentTaskId,
                    String waybill, String speditorName, String clientName, String shipmentTaskType,
                    boolean isCargo, boolean isReturnWrapper,
                    List<String> quantities, List<String> wrappers, double pal, double weight) {
                // quantities and wrappers are parallel lists that are joined position by position.
                // For example, ["2", "1.5"] with ["A", "B"] gives (2.0, "A") and (1.5, "B"). Lists
                // of different sizes return false before anything is parsed. A quantity that is
                // not a number throws NumberFormatException out of the call.
                List<Pair<Double, String>> wrapperPairs = new ArrayList<>();
                if(quantities.size() != wrappers.size()) {
                    Log.e(SOCKET_IO_TAG, "quantities.size() != wrappers.size()");
                    return false;
                }
                for(int i=0; i < quantities.size(); i++) {
                    wrapperPairs.add(Pair.create(Double.parseDouble(quantities.get(i)), wrappers.get(i)));
                }
                return CommunicationService.this.setWrappers(
                        new Date(date), vehicleShipmentId, shipmentId, shipmentTaskId, waybill,
                        speditorName, clientName, shipmentTaskType, isCargo, isReturnWrapper,
                        wrapperPairs, pal, weight);
            }

            @Override
            public boolean setVehicleShipmentReturnWrapperList(long date, String vsId, String vsName,
                                                               List<String> quantities, List<String> wrappers) {
                // Uses the same pairing rule as setWrappers: equal sizes are required, and each
                // quantity string is parsed to a double.
                List<Pair<Double, String>> wrapperPairs = new ArrayList<>();
                if(quantities.size() != wrappers.size()) {
                    Log.e(SOCKET_IO_TAG, "quantities.size() != wrappers.size()");
                    return false;
                }
                for(int i=0; i < quantities.size(); i++) {
                    wrapperPairs.add(Pair.create(Double.parseDouble(quantities.get(i)), wrappers.get(i)));
                }
                return CommunicationService.this.setVehicleShipmentReturnWrapperList(
                        new Date(date), vsId, vsName, wrapperPairs);
            }

            @Override
            public boolean getMobileReceiptOfGoodsData(long day, String shipmentTaskType1, String shipmentTaskType2)  {
                return CommunicationService.this.getMobileReceiptOfGoodsData(new Date(day), shipmentTaskType1, shipmentTaskType2);
            }

            @Override
            public boolean addWrapperModification(long date, String shipmentId,
                    String shipmentTaskId, String waybill, String clientName, String clientCity,
                    String speditorName, String wrapperName, String sizeName, int height,
                    double weight, int quantity, double pal, String ramp, String barcode) {
                return CommunicationService.this.addWrapperModification(
                        new Date(date), shipmentId, shipmentTaskId, waybill, clientName, clientCity,
                        speditorName, wrapperName, sizeName, height, weight, quantity, pal, ramp, barcode);
            }

            @Override
            public boolean setSerialId(boolean isRemove, long date, String shipmentId,
                    String shipmentTaskId, String waybill, String clientName, String clientCity,
                    String speditorName, String stackId, String serialId) {
                return CommunicationService.this.setSerialId(
                        isRemove, new Date(date), shipmentId, shipmentTaskId, waybill,
                        clientName, clientCity, speditorName, stackId, serialId);
            }

            @Override
            public boolean takeOverFinished(long date, boolean isAll, String shipmentTaskType,
                   String speditorName, String groupId) {
                return CommunicationService.this
                        .takeOverFinished(new Date(date), isAll, shipmentTaskType, speditorName, groupId);
            }

            @Override
            public boolean createShipment(
                    long date, String speditorName, String type, String taskType, String name,
                    String country, String zip, String city, String address,
                    double quantity1, String type1, double quantity2,
                    String type2, double quantity3, String type3, double kg) {
                return CommunicationService.this.createShipment(
                        new Date(date), speditorName, type, taskType, name, country,
                        zip, city, address, quantity1, type1, quantity2,
                        type2, quantity3, type3, kg);
            }

            @Override
            public boolean updateLoadingAddress(String id, double lat, double lng) {
                return CommunicationService.this.updateLoadingAddress(id, lat, lng);
            }

            @Override
            public boolean startRun(long date, String vehicleShipmentId, String plate, String vehicleShipmentName) {
                return CommunicationService.this.startRun(new Date(date), vehicleShipmentId, plate, vehicleShipmentName);
            }

            @Override
            public boolean setPalletSpace(long date, String shipmentId, double palletSpace) {
                return CommunicationService.this.setPalletSpace(new Date(date), shipmentId, palletSpace);
            }

            @Override
            public boolean setManualConfirmOfWrappers(
                    long date, String shipmentTaskId, String waybill, String clientName,
                    boolean isConfirmed) {
                return CommunicationService.this.setManualConfirmOfWrappers(
                        new Date(date), shipmentTaskId, waybill, clientName, isConfirmed);
            }

            @Override
            public boolean setIsAdrConfirmed(
                    long date, String vehicleShipmentId, String vehicleShipmentName,
                    boolean isAdrConfirmed, String password) {
                return CommunicationService.this.setIsAdrConfirmed(
                        new Date(date), vehicleShipmentId, vehicleShipmentName, isAdrConfirmed, password);
            }

            @Override
            public boolean updateShipment(long date, String id, String note) throws RemoteException {
                return CommunicationService.this.updateShipment(new Date(date), id, note);
            }

            @Override
            public boolean updateShipmentTask(long date, String id, String note) throws RemoteException {
                return CommunicationService.this.updateShipmentTask(new Date(date), id, note);
            }

            @Override
            public boolean setWrapperCounter(String shipmentId, String shipmentTaskId, int counter)
                    throws RemoteException {
                return CommunicationService.this.setWrapperCounter(shipmentId, shipmentTaskId, counter);
            }

            // Returns the current cookie, including any "io=" pair that was prepended after the
            // socket opened.
            @Override
            public String getCookie() {
                return cookie;
            }
        };
    }

    /**
     * Static, so it holds no reference to the service. It runs the logout request on the AsyncTask
     * executor. It only needs the server to accept the request, and the response body is closed
     * unread.
     */
    static class LogoutTask extends AsyncTask<Object, Object, Object> {
        private final String cookie;

        /**
         * The cookie is captured when the task is created, so a later change to the service field
         * does not affect this request.
         */
        public LogoutTask(String cookie){
            this.cookie = cookie;
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                URL url = new URL(SPUtils.getServerAddress() + "/auth/logout");
                Log.d(TAG, "Sending logout request to: " + url);
                URLConnection hc = url.openConnection();
                hc.setRequestProperty("cookie", cookie);
                InputStream s = hc.getInputStream();
                s.close();
                firstConnection = true;
                // Setting the last delay step means setConnectionStatus schedules no automatic
                // re-login. Resetting firstConnection makes the next socket connect count as the
                // first again. Both are skipped when the request throws; logout() has already
                // set the delay.
                reLoginDelay = RE_LOGIN_DELAY_3;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * The listener store is cleared at once, without waiting for the server to confirm the logout.
     */
    private void logout() {
        // The last delay step comes first, so the drop to LOGGED_OUT schedules no re-login.
        // The status drops before the socket disconnects. The disconnect handler only acts from
        // SOCKET_IO_CONNECTED, so it cannot move the status back to LOGGED_IN.
        reLoginDelay = RE_LOGIN_DELAY_3;
        setConnectionStatus(CONNECTION_STATUS_LOGGED_OUT);
        if (socket != null) {
            socket.disconnect();
        }
        new LogoutTask(cookie).execute();
        WrapperModificationStore.getInstance().clear();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Records that the service runs and registers the location receiver.
        // START_STICKY_COMPATIBILITY asks the system to recreate the service after it is killed.
        Common.isCommunicationServiceRunning = true;
        initBroadcast();
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            clearBroadcast();
            // The flush timer and the socket's reconnection end with the service.
            if (timer != null) {
                timer.cancel();
            }
            if (socket != null) {
                socket.disconnect();
            }
            Common.isCommunicationServiceRunning = false;
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private int connectionStatus = CONNECTION_STATUS_LOGGED_OUT;

    /**
     * Reads the stored login data to build the namespace, replaces any earlier socket, installs
     * the transport hooks and event handlers, and starts the flush timer. It does not connect.
     * loggedIn calls socket.connect() right after this method returns.
     */
    private void initSocket() {
        String uri = SPUtils.getServerAddress();
        IO.Options opts = new IO.Options();
        // WebSocket is tried first and long polling second.
        opts.transports = new String[]{
                WebSocket.NAME,
                Polling.NAME
        };
        // Reconnection retries up to 1,000,000 times at a fixed 5-second interval, because the
        // minimum and maximum delay are equal. forceNew with multiplex off gives each socket its
        // own manager, so an older connection is never reused.
        opts.reconnection = true;
        opts.forceNew = true;
        opts.reconnectionAttempts = 1000000;
        opts.reconnectionDelay = 5000;
        opts.reconnectionDelayMax = 5000;
        opts.multiplex = false;
        // Without stored login data the method returns before any socket or timer is created, and
        // the old socket, if any, is kept.
        String loginDataStr = SPUtils.getStringFromSP("loginData", null);
        if(loginDataStr == null) { return; }
        LoginData loginData = new Gson().fromJson(loginDataStr, LoginData.class);
        String userId = String.valueOf(loginData.getAccount().getUniqueNum());
        // The namespace is the account's unique number. For example, account 42 connects to the
        // server address followed by "/42".
        String namespace = "/" + userId;
        try {
            Log.d(SOCKET_IO_TAG, "connecting to socket.io server: " + uri + namespace);
            // Disconnecting the previous socket first stops two sockets from reconnecting and
            // delivering events in parallel.
            if(socket != null) {
                socket.disconnect();
            }
            socket = IO.socket(uri + namespace, opts);
            // A new transport is created for the first connection, for each reconnection and for
            // each upgrade, so the hooks below are attached to every transport.
            socket.io()
                .on(io.socket.client.Manager.EVENT_TRANSPORT, (args) -> {
                    Transport transport = (Transport) args[0];
                    // Each handshake and polling request carries the current cookie. This is how
                    // the server ties the socket to the HTTP login session.
                    transport.on(io.socket.engineio.client.Transport.EVENT_REQUEST_HEADERS, (dd) -> {
                        @SuppressWarnings("unchecked")
                        Map<String,List<String>> headers = (Map<String,List<String>>)dd[0];
                        headers.put("Cookie", Collections.singletonList(cookie));
                    })
                    .on(io.socket.engineio.client.Transport.EVENT_ERROR, (dd) -> {
                        // The message of the wrapped cause is preferred over the outer exception's
                        // message when a cause exists.
                        String msg;
                        if(dd.length > 0 && dd[0] instanceof Exception) {
                            Throwable cause = ((Exception)dd[0]).getCause();
                            msg = (cause != null ? cause : (Exception)dd[0]).getMessage();
                        } else {
                            msg = dd.toString();
                        }
                        Log.d(SOCKET_IO_TAG, "socket.io ERROR: " + msg);
                    })

                    .on(Transport.EVENT_PACKET, (dd) -> {
                        // Engine.io sends the session id in the data of its "open" packet. The
                        // data is parsed as a JSON object to read "sid".
                        if(dd.length > 0) {
                            Packet packet = (Packet)dd[0];
                            if("open".equals(packet.type)) {
                                Gson g = new Gson();
                                Map map =
                                        g.fromJson(packet.data.toString(), Map.class);
                                String sid = (String) map.get("sid");
                                Log.d(SOCKET_IO_TAG, "sid: " + sid);
                                // The pair is prepended only when the sid is not already in the
                                // cookie. For example, with cookie "a=b" and sid "X" the result is
                                // "io=X; a=b". An open packet with the same sid again leaves the
                                // cookie as it is.
                                if(!cookie.contains(sid)) {
                                    cookie = "io=" + sid + "; " + cookie;
                                }
                            }
                        }
                    });
                });
        } catch (Exception e) {
            e.printStackTrace();
        }

        initEmitters();

        // The timer is started only once for the life of the service.
        if(timer == null) {
            timer = new Timer();
            long delay = 1000; // In ms
            timer.schedule(new NetworkTimer(), delay, 60000); // Every minute
            Log.i(SOCKET_IO_TAG, "NetworkTimer scheduled");
        }
    }

    /**
     * Each handler forwards to on() with its own name, so all socket events share one dispatch
     * switch. These handlers run on the socket.io event thread. Nothing is registered when
     * initSocket did not create a socket.
     */
    private void initEmitters() {
        if(socket != null){
            socket
                    .on(Socket.EVENT_CONNECT, (args)-> on(Socket.EVENT_CONNECT, args))
                    .on(Socket.EVENT_DISCONNECT, (args)-> on(Socket.EVENT_DISCONNECT, args))
                    .on("error", (args)-> on("error", args))

                    .on(EVENT_VEHICLE, (args)-> on(EVENT_VEHICLE, args))
                    .on(EVENT_VEHICLE_SHIPMENT, (args)-> on(EVENT_VEHICLE_SHIPMENT, args))
                    .on(EVENT_UPDATE_SHIPMENT_STATUS, (args)-> on(EVENT_UPDATE_SHIPMENT_STATUS, args))
                    .on(EVENT_GET_SHIPMENT_BY_ID, (args)-> on(EVENT_GET_SHIPMENT_BY_ID, args))
                    .on(EVENT_GET_ALL_STATUS, (args) -> on(EVENT_GET_ALL_STATUS, args))
                    .on(EVENT_SET_DEPOT_NOTE, (args)-> on(EVENT_SET_DEPOT_NOTE, args))
                    .on(EVENT_CREATE_RETURN_SHIPMENT, (args)-> on(EVENT_CREATE_RETURN_SHIPMENT, args))
                    .on(EVENT_ADD_SHIPMENT, (args)-> on(EVENT_ADD_SHIPMENT, args))
                    .on(EVENT_MODIFIED_SHIPMENT, (args)-> on(EVENT_MODIFIED_SHIPMENT, args))
                    .on(EVENT_DELETED_SHIPMENT, (args)-> on(EVENT_DELETED_SHIPMENT, args))

                    .on("serverEvent", (args)-> on("serverEvent", args));
        }
    }

    /**
     * Dispatches socket events by name on the socket.io event thread. Any blocking work in a
     * branch delays the events that follow it.
     */
    private void on(String event, Object... data) {
        switch(event) {
            case Socket.EVENT_CONNECT:
                onConnected();
                break;
            case Socket.EVENT_DISCONNECT:
                Log.d(SOCKET_IO_TAG, "DISCONNECTED");
                // Only a connected socket drops back to LOGGED_IN. The new state is not
                // LOGGED_OUT, so setConnectionStatus schedules no re-login, and the socket's own
                // reconnection restores the connection.
                if(connectionStatus == CONNECTION_STATUS_SOCKET_IO_CONNECTED) {
                    setConnectionStatus(CONNECTION_STATUS_LOGGED_IN);
                    onConnectionStateChanged();
                }
                break;
            case "response":
                Log.w(SOCKET_IO_TAG, "Response should catch in RequestResponseBroker, or use HTTP GET or POST queries");
                break;
            case EVENT_SET_DEPOT_NOTE:
            case EVENT_GET_ALL_STATUS:
                // Both events are reported as ACTION_DEPOT_NOTE_CHANGED. The first argument must
                // be a JSONObject, otherwise a ClassCastException escapes.
                JSONObject response = (JSONObject)data[0];
                onDepotNoteChanged(response);
                break;
            case EVENT_CREATE_RETURN_SHIPMENT:
                response = (JSONObject)data[0];
                onCreateReturnShipment(response);
                break;
            case EVENT_UPDATE_SHIPMENT_STATUS:
            case EVENT_VEHICLE:
            case EVENT_VEHICLE_SHIPMENT:
                // The broadcast happens only when the echo arrives less than a second after the
                // last updateStatus call. It is then delayed so that a full second has passed
                // since that call, which blocks the socket.io thread meanwhile. For example, an
                // echo 300 ms after the call sleeps 700 ms and then broadcasts. An echo after 1200
                // ms broadcasts nothing.
                long delta = System.currentTimeMillis() - statusChangeStartTime;
                if(delta < 1000) {
                    Utils.sleep(1000 - delta);
                    onSuccess(ACTION_SHIPMENT_STATUS_UPDATED);
                }
                break;
            case EVENT_ADD_SHIPMENT:
                String shipmentId = (String)data[0];
                Shipment shipment = new Shipment();
                onAddShipment(shipmentId, shipment);
                break;
            case EVENT_MODIFIED_SHIPMENT:
                shipment = new Shipment();
                onModifiedShipment(shipment);
                break;
            case EVENT_DELETED_SHIPMENT:
                shipmentId = (String)data[0];
                onDeletedShipment(shipmentId);
                break;
            // The event's date is the vehicle shipment date chosen in Data, and every refresh
            // triggered from this branch loads that date. Refreshes from this branch go through
            // the debounced path, so a burst of server events inside one second causes a single
            // fetch.
            case "serverEvent":
                Date date = Data.getChosenVehicleShipmentDate();
                if(data instanceof Object[]){
                    if(data.length > 0){
                        Log.d(SOCKET_IO_TAG, "serverEvent");
                        Object payload = data[0];
                        if (payload instanceof JSONObject) {
                            JSONObject jsonObject = (JSONObject) payload;
                            try{
                                // The permission toast is independent of the checks below. The
                                // same object then goes through the ID and type checks, where this
                                // type matches none of the handled types, so no refresh follows
                                // unless the object also carries all four ID arrays.
                                if(jsonObject.has("type") && jsonObject.get("type").equals("driverDontHavePermissionForChangeStatus")){
                                    if(Common.currentActivity != null){
                                        Common.currentActivity.runOnUiThread(() -> Toast.makeText(
                                                Common.currentActivity.getBaseContext(), R.string.dontHavePermission, Toast.LENGTH_LONG).show());
                                    }
                                }
                            }catch (JSONException jsonException){
                                jsonException.printStackTrace();
                            }
                            try {
                                final JSONArray taskIds, vhsIds, driverIds, shipmentIds;
                                // Protocol containing the affected IDs
                                if(jsonObject.has("taskIds") && jsonObject.has("vhsIds") && jsonObject.has("driverIds")
                                        && jsonObject.has("shipmentIds")) {
                                    // All four arrays must be present. A refresh runs only when at
                                    // least one listed ID is held locally, so changes made to
                                    // other drivers' data cost no request.
                                    vhsIds = jsonObject.getJSONArray("vhsIds");
                                    taskIds = jsonObject.getJSONArray("taskIds");
                                    driverIds = jsonObject.getJSONArray("driverIds");
                                    shipmentIds = jsonObject.getJSONArray("shipmentIds");
                                    // In takeover mode only the listed shipments are fetched
                                    // again, through getShipmentData. getMobileRefreshData would
                                    // return at once in this mode anyway.
                                    if(Data.isInTakeoverMode() && shipmentIds.length() > 0){
                                        List<String> shipmentIdsList = new ArrayList<>(shipmentIds.length());
                                        for (int i = 0; i < shipmentIds.length(); i++) {
                                            // Only the first 24 characters of each ID are kept,
                                            // which is the length of the literal string. An ID
                                            // shorter than 24 characters throws
                                            // StringIndexOutOfBoundsException, and the outer catch
                                            // does not handle that exception type.
                                            shipmentIdsList.add(shipmentIds.getString(i).substring(0, "123456781234567812345678".length()));
                                        }
                                        getShipmentData(shipmentIdsList);
                                    }else if(Data.hasVehicleShipment(vhsIds) || Data.hasShipmentTask(taskIds)
                                            || Data.hasDriver(driverIds) || Data.hasShipment(shipmentIds)) {
                                        getMobileRefreshData(date, false);
                                    }
                                }
                                // Typed events
                                else if(jsonObject.has("type")) {
                                    // getJSONObject and getString throw JSONException when a key
                                    // is missing. That exception is caught below and falls back to
                                    // a full refresh.
                                    if ("notify:message".equalsIgnoreCase(jsonObject.getString("type"))) {
                                        JSONObject responseObject = jsonObject.getJSONObject("payload");
                                        if (responseObject != null && responseObject.getString("msg") != null) {
                                            String message = responseObject.getString("msg");
                                            // A refresh runs only for messages containing one of
                                            // these two fixed phrases, compared against the
                                            // lower-cased text. Other notify messages are ignored.
                                            if (message.toLowerCase().contains("járat optimalizálása befejeződött")
                                                    || message.toLowerCase().contains("flotta optimalizálása befejeződött")) {
                                                getMobileRefreshData(date, false);
                                            }
                                        }
                                    } else if ("notify:mobileMessage".equalsIgnoreCase(jsonObject.getString("type"))){
                                        JSONObject responseObject = jsonObject.getJSONObject("payload");
                                        if (responseObject != null && responseObject.getString("msg") != null && responseObject.getString("driverId") != null) {
                                            // The message is shown only when the payload's
                                            // driverId matches the logged-in user from the stored
                                            // login data. Any earlier messages in the notification
                                            // screen are cleared first.
                                            String loginDataStr = SPUtils.getStringFromSP("loginData", null);
                                            LoginData loginData;
                                            if (loginDataStr != null) {
                                                Gson g = new Gson();
                                                loginData = g.fromJson(loginDataStr, LoginData.class);
                                                if (responseObject.getString("driverId").equals(loginData.getUser().getId())) {
                                                    NotificationActivity.clearAllAndAddMessage(responseObject.getString("msg"));
                                                    startActivity(new Intent(getApplicationContext(), NotificationActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                                }
                                            }
                                        }
                                    } else if ("update:speditorTakeOver".equalsIgnoreCase(jsonObject.getString("type"))) {
                                        try {
                                            JSONObject responseObject = jsonObject.getJSONObject("payload");
                                            if (responseObject != null && responseObject.getString("date") != null
                                                    && responseObject.getString("update") != null) {
                                                // The trailing Z in the pattern is a literal, so the
                                                // timestamp is read in the device's default time
                                                // zone rather than as UTC.
                                                Date actDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                                                        Locale.US).parse(responseObject.getString("date"));
                                                // Only the "$merge" object of the update is read.
                                                // Each of its two lists is optional.
                                                JSONObject update = responseObject.getJSONObject("update"),
                                                        mergeElement = update.getJSONObject("$merge");
                                                JSONArray speditorList = null;
                                                JSONArray groupList = null;
                                                if (mergeElement.has("speditorTakeOverFinished")) {
                                                    speditorList = mergeElement.getJSONArray("speditorTakeOverFinished");
                                                }
                                                if (mergeElement.has("groupTakeOverFinished")) {
                                                    groupList = mergeElement.getJSONArray("groupTakeOverFinished");
                                                }
                                                // The update is applied only when a takeover date is
                                                // chosen and the update falls on the same day of the
                                                // same year in the device calendar.
                                                if (Data.getShipmentTakeoverDate() != null) {
                                                    Calendar modifiedDate = Calendar.getInstance();
                                                    Calendar chosenDate = Calendar.getInstance();
                                                    modifiedDate.setTime(actDate);
                                                    chosenDate.setTime(Data.getShipmentTakeoverDate());
                                                    if ((modifiedDate.get(Calendar.DAY_OF_YEAR) == chosenDate.get(Calendar.DAY_OF_YEAR)) &&
                                                            (modifiedDate.get(Calendar.YEAR) == chosenDate.get(Calendar.YEAR))) {
                                                        // The takeover list in Data is replaced, and
                                                        // listeners receive the same list under a bundle key
                                                        // equal to the action name.
                                                        if (speditorList != null) {
                                                            ArrayList<String> tookOverSpeditorList =
                                                                    new ArrayList<>(speditorList.length());
                                                            for (int i = 0; i < speditorList.length(); i++) {
                                                                tookOverSpeditorList.add(speditorList.getString(i));
                                                            }
                                                            Data.setSpeditorTakeOverFinished(tookOverSpeditorList);
                                                            Bundle bundle = new Bundle();
                                                            bundle.putStringArrayList(ACTION_GOODS_TOOK_OVER, tookOverSpeditorList);
                                                            onAction(ACTION_GOODS_TOOK_OVER, bundle);
                                                        }

                                                        // Group takeovers follow the same path as speditor
                                                        // takeovers, under the second action name.
                                                        if (groupList != null) {
                                                            ArrayList<String> tookOverGroupList =
                                                                    new ArrayList<>(groupList.length());
                                                            for (int i = 0; i < groupList.length(); i++) {
                                                                tookOverGroupList.add(groupList.getString(i));
                                                            }
                                                            Data.setGroupTakeOverFinished(tookOverGroupList);
                                                            Bundle bundle = new Bundle();
                                                            bundle.putStringArrayList(ACTION_GOODS_TOOK_OVER_2, tookOverGroupList);
                                                            onAction(ACTION_GOODS_TOOK_OVER_2, bundle);
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            // Any failure in this branch, including a date that
                                            // does not parse, is only logged, and no refresh runs.
                                            e.printStackTrace();
                                        }
                                    }
                                }else{
                                    // An object that has neither the four ID arrays nor a type is
                                    // treated as a generic change and refreshes the chosen date.
                                    getMobileRefreshData(date, false);
                                }
                            } catch (JSONException e) {
                                // A payload that cannot be read as expected still triggers a
                                // refresh, so the local data is not left stale.
                                e.printStackTrace();
                                getMobileRefreshData(date, false);
                            }
                        }else {
                            // Payloads that are not JSON objects, such as strings or arrays, also
                            // refresh.
                            getMobileRefreshData(date, false);
                        }
                    }else {
                        getMobileRefreshData(date, false);
                    }
                }else {
                    Log.d(SOCKET_IO_TAG, "serverEvent: " + data.toString());
                    getMobileRefreshData(date, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Listeners hear about the change only when Data reports that the shipment was actually added.
     */
    private void onAddShipment(String id, Shipment shipment){
        if(Data.addShipment(id, shipment)){
            onShipmentChanged(shipment.getId());
        }
    }

    private void onModifiedShipment(Shipment shipment){
        if(Data.modifiedShipment(shipment)){
            onShipmentChanged(shipment.getId());
        }
    }

    /**
     * The change is broadcast only when Data reports that the shipment was removed, so deleting an
     * unknown ID stays silent.
     */
    private void onDeletedShipment(String shipmentId){
        if(Data.deletedShipment(shipmentId)){
            onShipmentChanged(shipmentId);
        }
    }

    /**
     * A response counts as failed only when it has "error" set to true, so a missing key means
     * success. If the key holds a value that is not a boolean, the error carries the parse
     * message.
     */
    private void onDepotNoteChanged(JSONObject response) {
        try {
            if (response.has(EXTRA_ERROR) && response.getBoolean(EXTRA_ERROR)) {
                onError(ACTION_DEPOT_NOTE_CHANGED, null);
            }
            else {
                onSuccess(ACTION_DEPOT_NOTE_CHANGED);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onError(ACTION_DEPOT_NOTE_CHANGED, e.getMessage());
        }
    }

    /**
     * Follows the same rules as onDepotNoteChanged, for ACTION_RETURN_SHIPMENT_CREATED.
     */
    private void onCreateReturnShipment(JSONObject response) {
        try {
            if (response.has(EXTRA_ERROR) && response.getBoolean(EXTRA_ERROR)) {
                onError(ACTION_RETURN_SHIPMENT_CREATED, null);
            }
            else {
                onSuccess(ACTION_RETURN_SHIPMENT_CREATED);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onError(ACTION_RETURN_SHIPMENT_CREATED, e.getMessage());
        }
    }

    /**
     * Holds the thread started by sendPendingClientEvents. A thread that has finished is replaced
     * on the next flush.
     */
    private Thread sendMessagesThread = null;

    /**
     * The status becomes SOCKET_IO_CONNECTED before the queued events are flushed, and the flush
     * requires isConnected to be true. On reconnections the refresh runs at once, without the
     * debounce, because events may have been missed while the socket was down.
     */
    private void onConnected() {
        Log.d(SOCKET_IO_TAG, "CONNECTED");
        setConnectionStatus(CONNECTION_STATUS_SOCKET_IO_CONNECTED);
        onConnectionStateChanged();
        sendPendingClientEvents();
        if (firstConnection){
            firstConnection = false;
        }
        else {
            getMobileRefreshData(Data.getChosenVehicleShipmentDate(), true);
        }
    }

    /**
     * The message may be null, and listeners must handle that.
     */
    private void onError(String actionName, String errorMsg) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_ERROR, true);
        bundle.putString(EXTRA_ERROR_MESSAGE, errorMsg);
        onAction(actionName, bundle);
    }

    private void onSuccess(String actionName) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_ERROR, false);
        onAction(actionName, bundle);
    }

    /**
     * Reads the live socket state when it is called. It needs a non-null socket, which holds on
     * both of its call paths because they are socket events.
     */
    private void onConnectionStateChanged() {
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_CONNECTED, socket.connected());
        onAction(ACTION_CONNECTION_STATE_CHANGED, bundle);
    }

    private void onShipmentChanged(String id) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_SHIPMENT_ID, id);
        onAction(ACTION_SHIPMENT_LIST_CHANGED, bundle);
    }

    /**
     * Public and static, so any code in the process can broadcast an action. An action with no
     * listeners is dropped, and nothing is stored for listeners that register later.
     */
    public static void onAction(String actionName, Bundle bundle){
        Log.d(TAG, "onAction: " + actionName+", "+bundle);
        List<ActionListener> actionListener = actionListeners.get(actionName);
        if(actionListener != null) {
            for( ActionListener listener : actionListener) {
                listener.onAction(actionName, bundle);
            }
        }
    }

    /**
     * The connectivity manager is fetched on the first call and reused after that.
     */
    private boolean isDeviceOnline() {
        initConnectivityManager();
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        boolean isOnline = (networkInfo != null && networkInfo.isConnected());
        return isOnline;
    }

    private void initConnectivityManager(){
        if (cm == null) {
            cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        }
    }

    /**
     * Reflects the live socket, not connectionStatus. The status can read LOGGED_IN while this
     * returns false.
     */
    public boolean isConnected() {
        return socket != null && socket.connected();
    }

    /**
     * The socket.io client takes the arguments array before the acknowledgement, so the order here
     * differs from this method's parameters. ack may be null when no reply is wanted.
     */
    public Emitter emit(String event, Ack ack, Object... args) {
        return socket.emit(event, args, ack);
    }

    /**
     * loggedIn uses this overload, so the init data always loads for the current day.
     */
    private void getMobileInitData(){
        getMobileInitData(new Date());
    }

    /**
     * Does nothing when no login data is stored. The request runs asynchronously, and its response
     * handler runs on the main thread.
     */
    private void getMobileInitData(Date date) {
        String loginDataStr = SPUtils.getStringFromSP("loginData", null);
        if (loginDataStr != null) {
            Gson g = new Gson();
            LoginData loginData = g.fromJson(loginDataStr, LoginData.class);

            isoDateFormat.get().setTimeZone(TimeZone.getTimeZone("UTC"));
            String dateStr = isoDateFormat.get().format(date);

            String uri = SPUtils.getServerAddress();
            String id = loginData.getUser().getId();
            // Falls back to "en" when the default locale reports an empty language.
            String currentLang = Locale.getDefault().getLanguage();
            if(currentLang.equals("")) {
                currentLang = "en";
            }
            // The URL is built as "/api/get-mobile-init-data/<yyyy-MM-dd>T00:00Z/<user
            // id>/<language>/", with the date taken in UTC.
            uri = uri + "/api/get-mobile-init-data/" + dateStr + "/" + id
                    + "/" + currentLang + "/";

            Log.i(TAG, "getMobileInitData from " + uri);
            StringRequest sr = new StringRequest(Request.Method.GET, uri,
            response -> {
                // The body is first parsed as a generic map only to test for the "toMobile" key. A
                // body without it is treated as a lost session and moves the status to LOGGED_OUT.
                Map map = (Map) new Gson().fromJson(response, Object.class);
                Object obj = map.get("toMobile");
                if(obj != null) {
                    try {
                        MobileInitData mobileInitData =
                                new Gson().fromJson(response,
                                        GetMobileInitData.class).getMobileInitData();
                        mobileInitData.setDate(date);
                        Data.setAccountSettings(mobileInitData.getAccountSettings());
                        Data.refreshPackageTypes(mobileInitData.getPackageTypes());
                        Data.refreshWrappers(mobileInitData.getWrappers());
                        Data.refreshStatuses(mobileInitData.getStatuses());
                        Data.refreshVehicles(mobileInitData.getVehicles());
                        Data.refreshTrailers(mobileInitData.getTrailers());
                        // Data returns the action names whose data changed, and each one is
                        // broadcast as a success.
                        List<String> list = Data.refreshVehicleShipment(mobileInitData);
                        for (String s : list) {
                            onSuccess(s);
                        }
                        Data.setLastUpdate();
                    }catch (Exception e){
                        // The raw body is logged before the exception is thrown again from the
                        // response callback.
                        Log.e(TAG, response);
                        throw e;
                    }
                } else {
                    Log.e(TAG, "getMobileInitData error: " + response);
                    // Moving to LOGGED_OUT here can schedule an automatic re-login, subject to the
                    // rules in setConnectionStatus.
                    setConnectionStatus(CONNECTION_STATUS_LOGGED_OUT);
                    onError(ACTION_CONNECTION_STATE_CHANGED, response);
                }
            }, error -> {
                // Every Volley error, including a timeout, is treated as a lost session.
                Log.e(TAG, "getMobileInitData error: " + error);
                setConnectionStatus(CONNECTION_STATUS_LOGGED_OUT);
                onError(ACTION_CONNECTION_STATE_CHANGED, error.toString());
            }) {
                // The cookie is read when the request is sent, not when it is built, so a login
                // that finishes in between is picked up.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>(super.getHeaders());
                    params.put("Cookie", cookie);
                    return params;
                }
            };
            // Caching is off, and the retry policy gives one attempt of SOCKET_TIMEOUT_MS with no
            // retry and a backoff multiplier of 1.
            sr.setShouldCache(false);
            sr.setRetryPolicy(new DefaultRetryPolicy(CommunicationService.SOCKET_TIMEOUT_MS,
                    0,
                    1.0f));
            getVolleyQueue().add(sr);
        }
    }

    /**
     * Requests the goods receipt shipments for one UTC date and one or two task types. The result
     * arrives through ACTION_GOODS_REFRESHED, or through a connection-state error.
     */
    private boolean getMobileReceiptOfGoodsData(Date date, String shipmentTaskType1, String shipmentTaskType2){
        String loginDataStr = SPUtils.getStringFromSP("loginData", null);
        if (loginDataStr != null) {
            try {
                isoDateFormat.get().setTimeZone(TimeZone.getTimeZone("UTC"));
                String dateStr = isoDateFormat.get().format(date);
                String uri = SPUtils.getServerAddress();
                // The path is shipmentTaskType2|shipmentTaskType1 when a second type is given, and
                // the first type alone otherwise.
                // It is URL-encoded as a single segment, so '|' becomes %7C.
                String path = (shipmentTaskType2 == null || "".equals(shipmentTaskType2))? "": shipmentTaskType2 + "|";
                path += shipmentTaskType1;
                // From API 33 the Charset overload is used. Older levels use the encoding-name
                // overload, which declares UnsupportedEncodingException. For example, the path
                // "B|A" is sent as "B%7CA".
                String encodedPath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? URLEncoder.encode(path, StandardCharsets.UTF_8)
                        : URLEncoder.encode(path, StandardCharsets.UTF_8.toString());
                uri = uri + "/standalone-service/getMobileReceiptOfGoodsData/"
                        + dateStr + "/" +
                        encodedPath + "/";

                Log.i(TAG, "getMobileReceiptOfGoodsData from " + uri);
                StringRequest sr = new StringRequest(Request.Method.GET, uri,
                response -> {
                    Gson g = new Gson();
                    MobileReceiptOfGoodsData mobileReceiptOfGoodsData =
                        g.fromJson(response, MobileReceiptOfGoodsData.class);
                    Log.d(TAG, mobileReceiptOfGoodsData.toString());
                    // The shipments and both takeover lists are replaced together before listeners
                    // are told, so a listener reads a consistent Data.
                    Data.reloadShipmentsForGoods(mobileReceiptOfGoodsData.getShipments());
                    Data.setSpeditorTakeOverFinished(mobileReceiptOfGoodsData.getSpeditorTakeOverFinished());
                    Data.setGroupTakeOverFinished(mobileReceiptOfGoodsData.getGroupTakeOverFinished());
                    onSuccess(ACTION_GOODS_REFRESHED);
                    // A successful response resets the re-login backoff to its first step.
                    reLoginDelay = RE_LOGIN_DELAY_1;
                 }, error -> {
                    // Any error here also counts as a lost session and sets LOGGED_OUT.
                    Log.e(TAG, "dailyData:getMobileReceiptOfGoodsData error: " + error);
                    setConnectionStatus(CONNECTION_STATUS_LOGGED_OUT);
                    onError(ACTION_CONNECTION_STATE_CHANGED, error.toString());
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>(super.getHeaders());
                        params.put("Cookie", cookie);
                        return params;
                    }
                };
                sr.setShouldCache(false);
                sr.setRetryPolicy(new DefaultRetryPolicy(CommunicationService.SOCKET_TIMEOUT_MS,
                        0,
                        1.0f));
                getVolleyQueue().add(sr);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Returns true even when no login data was stored or encoding failed. Callers learn the
        // real outcome only from the broadcast actions.
        return true;
    }

    /**
     * Takeover mode suppresses every refresh, including instant ones. Otherwise instant calls
     * fetch at once. Other calls within the pending second are dropped, and the fetch uses the
     * date of the call that scheduled it.
     */
    private void getMobileRefreshData(Date date, boolean instant){
        if(Data.isInTakeoverMode()) {
            return;
        }
        if(instant){
            doGetMobileRefreshData(date);
        } else{
            if(isRefreshPending){
                // Ignored because we already has a pending refresh
            } else{
                Handler handler = new Handler(Looper.getMainLooper());
                // The runnable clears the pending flag before it fetches, so an event arriving
                // during the fetch schedules a new one. When the main looper refuses the post, the
                // fetch runs directly.
                if(handler.postDelayed(() -> {
                    isRefreshPending = false;
                    try{
                        doGetMobileRefreshData(date);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }, 1000)){
                    isRefreshPending = true;
                } else{
                    isRefreshPending = false;
                    doGetMobileRefreshData(date);
                }
            }
        }
    }

    /**
     * Uses the same URL scheme, cookie and failure handling as getMobileInitData, but calls the
     * refreshMobile endpoint, which takes no language segment.
     */
    private void doGetMobileRefreshData(Date date) {
        String loginDataStr = SPUtils.getStringFromSP("loginData", null);
        if (loginDataStr != null) {
            Gson g = new Gson();
            LoginData loginData = g.fromJson(loginDataStr, LoginData.class);

            isoDateFormat.get().setTimeZone(TimeZone.getTimeZone("UTC"));
            String dateStr = isoDateFormat.get().format(date);

            String uri = SPUtils.getServerAddress();
            String id = loginData.getUser().getId();
            uri = uri + "/standalone-service/refreshMobile/" + dateStr + "/" + id + "/";

            Log.i(TAG, "getMobileRefreshData from " + uri);
            StringRequest sr = new StringRequest(Request.Method.GET, uri,
            response -> {
                Map map = (Map) new Gson().fromJson(response, Object.class);
                Object obj = map.get("toMobile");
                if(obj != null) {
                    MobileRefreshData mobileRefreshData =
                            new Gson().fromJson(response, GetMobileRefreshData.class).getMobileRefreshData();
                    Log.d(TAG, mobileRefreshData.toString());
                    mobileRefreshData.setDate(date);
                    // The vehicle shipment data, both takeover lists and the item list are all
                    // stored before any action is broadcast.
                    List<String> list = Data.refreshVehicleShipment(mobileRefreshData);
                    Data.setSpeditorTakeOverFinished(mobileRefreshData.getSpeditorTakeOverFinished());
                    Data.setGroupTakeOverFinished(mobileRefreshData.getGroupTakeOverFinished());
                    Data.setItemList(mobileRefreshData.getItemList());
                    for(String s : list) {
                        onSuccess(s);
                    }
                    // Dispatcher changes are shown only for the chosen vehicle shipment and only
                    // after its EKAER data has been sent.
                    if(Data.getChosenVehicleShipment() != null && Data.getChosenVehicleShipment().isEkaerSent()){
                        createChangeNotifications(Data.getChosenVehicleShipment().getDispatcherChanges());
                    }
                    Data.setLastUpdate();
                    // A good refresh resets the re-login backoff, and so rearms automatic re-login
                    // after a logout or a series of failures.
                    reLoginDelay = RE_LOGIN_DELAY_1;
                } else {
                    Log.e(TAG, "getMobileRefreshData error: " + response);
                    setConnectionStatus(CONNECTION_STATUS_LOGGED_OUT);
                    onError(ACTION_CONNECTION_STATE_CHANGED, response);
                }
            }, error -> {
                Log.e(TAG, "doGetMobileRefreshData error: " + error);
                setConnectionStatus(CONNECTION_STATUS_LOGGED_OUT);
                onError(ACTION_CONNECTION_STATE_CHANGED, error.toString());
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>(super.getHeaders());
                    params.put("Cookie", cookie);
                    return params;
                }
            };
            sr.setShouldCache(false);
            sr.setRetryPolicy(new DefaultRetryPolicy(CommunicationService.SOCKET_TIMEOUT_MS,
                    0,
                    1.0f));
            getVolleyQueue().add(sr);
        }
    }

    /**
     * Fetches full shipments for the given IDs with a POST body of the form {"shipmentIds":[...]}.
     * Failures are only logged and never change the connection status.
     */
    private void getShipmentData(List<String> idList){
        String uri = SPUtils.getServerAddress();
        uri += "/standalone-service/get-shipments-for-goods/";

        Log.i(TAG, "getShipmentData from " + uri);
        StringRequest sr = new StringRequest(Request.Method.POST, uri,
                response -> {
                    try{
                        Gson g = new Gson();
                        Type collectionType = new TypeToken<Collection<Shipment>>(){}.getType();
                        Collection<Shipment> shipments = g.fromJson(response, collectionType);
                        // Gson builds a Collection as an ArrayList, so the cast to List succeeds.
                        // A malformed body is caught and logged, and then no broadcast happens.
                        Data.applyShipmentsForGoods(((List<Shipment>) shipments));
                        onSuccess(ACTION_GOODS_SHIPMENT_REFRESHED);
                    }catch (Exception e){
                        Log.e(TAG, "getShipmentData error: ", e);
                    }
                }, error -> Log.e(TAG, "getShipmentData error: " + error)) {
            // The body is sent as JSON instead of Volley's default form encoding.
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                try {
                    JSONObject param = new JSONObject();
                    JSONArray id = new JSONArray();
                    for (String s : idList){
                        id.put(s);
                    }
                    param.put("shipmentIds", id);
                    return param.toString().getBytes(StandardCharsets.UTF_8);
                } catch (Exception e){
                    Log.e(TAG, "getShipmentData error: ", e);
                }
                return null;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>(super.getHeaders());
                params.put("Cookie", cookie);
                return params;
            }
        };

        sr.setShouldCache(false);
        sr.setRetryPolicy(new DefaultRetryPolicy(CommunicationService.SOCKET_TIMEOUT_MS,
                0,
                1.0f));
        getVolleyQueue().add(sr);
    }

    /**
     * Only the calendar date is formatted, and the time is always written as 00:00Z. Callers set
     * UTC first, so this is the UTC date: an instant at 01:30 local time in UTC+2 is 23:30 UTC and
     * sends the previous day. Each thread has its own format, as SimpleDateFormat is not
     * thread-safe, and it starts in UTC, so the senders that set no zone also write the UTC date.
     */
    private static final ThreadLocal<DateFormat> isoDateFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'00:00'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format;
        }
    };

    /**
     * Vehicle lists come only with the init data, so this reloads all init data for the given
     * date.
     */
    private void refreshVehicleList(Date date) {
        getMobileInitData(date);
    }

    /**
     * Always instant, so a client's explicit refresh is never dropped by the debounce.
     */
    private void refreshVehicleShipment(Date date) {
        getMobileRefreshData(date, true);
    }

    /**
     * The summary is passed to listeners as the raw response string under EXTRA_WRAPPER, without
     * any parsing.
     */
    private void getWrappersSummary(Date date, String vsId) {
        try {
            isoDateFormat.get().setTimeZone(TimeZone.getTimeZone("UTC"));
            String dateStr = isoDateFormat.get().format(date);

            String uri = SPUtils.getServerAddress() +
                    "/standalone-service/get-wappers-summary/" +
                    dateStr + "/" + vsId + "/";

            Log.i(TAG, "getWrappersSummary from " + uri);
            StringRequest sr = new StringRequest(Request.Method.GET, uri,
            response -> {
                try {
                    Log.d(SOCKET_IO_TAG, response);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(EXTRA_ERROR, false);
                    bundle.putString(EXTRA_WRAPPER, response);
                    onAction(ACTION_WRAPPERS, bundle);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }, error -> {
                Log.e(TAG, "getWrappersSummary error: " + error);
                // Only an authentication failure logs out. Timeouts and server errors are logged
                // and nothing else happens, not even an error broadcast.
                if(error instanceof AuthFailureError) {
                    setConnectionStatus(CONNECTION_STATUS_LOGGED_OUT);
                    onError(ACTION_CONNECTION_STATE_CHANGED, error.toString());
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>(super.getHeaders());
                    params.put("Cookie", cookie);
                    return params;
                }
            };
            sr.setShouldCache(false);
            sr.setRetryPolicy(new DefaultRetryPolicy(CommunicationService.SOCKET_TIMEOUT_MS,
                    0,
                    1.0f));
            getVolleyQueue().add(sr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads up to three Base64 images as one multipart POST. It returns true only when the
     * server reports success or says not to retry, and in that case the cached image is deleted. A
     * false result leaves the cached image in place.
     */
    private boolean sendImage(
            long dateMillis, String depotId, long imageDatabaseId, String shipmentId,
            String taskId, String pictureType, String image1, String image2, String image3,
            String filename1, String filename2, String filename3,
            String statusCode, String substatusCode, String identityDocumentId,
            double lat, double lon, long gpsTime) {
        String uri = SPUtils.getServerAddress() + "/api/upload-image/";
        byte[] bitmapdata = null, bitmapdata2 = null, bitmapdata3 = null;
        boolean result = false;
        try {
            // null and empty strings are skipped. Base64.decode throws IllegalArgumentException on
            // bad input, which ends the method with false.
            if(image1 != null && !"".equals(image1)) {
                bitmapdata = Base64.decode(image1, Base64.DEFAULT);
            }
            if(image2 != null && !"".equals(image2)) {
                bitmapdata2 = Base64.decode(image2, Base64.DEFAULT);
            }
            if(image3 != null && !"".equals(image3)) {
                bitmapdata3 = Base64.decode(image3, Base64.DEFAULT);
            }
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // BROWSER_COMPATIBLE mode writes only the name and filename in each part header, as
            // browser form uploads do.
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            if(bitmapdata != null) {
                builder.addBinaryBody("imageToUpload", bitmapdata, ContentType.DEFAULT_BINARY, filename1);
            }
            if(bitmapdata2 != null) {
                builder.addBinaryBody("imageToUpload2", bitmapdata2,
                        ContentType.DEFAULT_BINARY, filename2);
            }
            if(bitmapdata3 != null) {
                builder.addBinaryBody("imageToUpload3", bitmapdata3,
                        ContentType.DEFAULT_BINARY, filename3);
            }
            if(statusCode != null && !"".equals(statusCode)) {
                builder.addTextBody("statusCode", statusCode);
            }
            if(substatusCode != null && !"".equals(substatusCode)) {
                builder.addTextBody("subCode", substatusCode);
            }
            if(identityDocumentId != null && !"".equals(identityDocumentId)) {
                builder.addTextBody("identityDocumentId", identityDocumentId);
            }
            builder.addTextBody("objectId", shipmentId);
            if(taskId == null) {
                return true;
            }
            builder.addTextBody("shipmentTaskId", taskId);
            // pictureType is sent as UTF-8 text, because the other text parts use the library's
            // default charset.
            builder.addTextBody("pictureType", pictureType, ContentType.TEXT_PLAIN.withCharset("UTF-8"));
            if(dateMillis > 0) {
                // This date uses the device's default time zone and a spaced layout, unlike the
                // UTC ISO dates sent in socket events.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy / MM / dd");
                String dateStr = sdf.format(new Date(dateMillis));
                builder.addTextBody("dailyDataDate", dateStr);
            }
            if(depotId != null && !"".equals(depotId)) {
                builder.addTextBody("depotId", depotId);
            }
            // The GPS fields are sent only when latitude, longitude and fix time are all non-zero,
            // so a fix lying exactly on the equator or on the prime meridian is left out.
            if(lat != 0 && lon != 0 && 0 != gpsTime) {
                builder.addTextBody("lat", Double.toString(lat));
                builder.addTextBody("lon", Double.toString(lon));
                builder.addTextBody("gpsDate", Long.toString(gpsTime));
            }
            HttpEntity reqEntity = builder.build();

            HttpPost httppost = new HttpPost(uri);
            httppost.setHeader("Cookie", cookie);
            httppost.setEntity(reqEntity);
            // Each upload creates its own HTTP client and sends the session cookie explicitly.
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httppost);
            // The body must be a JSON object. Other content throws JSONException and the method
            // returns false.
            String statusCodeString = EntityUtils.toString(response.getEntity());
            JSONObject jsonObject = new JSONObject(statusCodeString);
            boolean success = false;
            boolean doNotRetry = false;
            if(jsonObject.has("success") && jsonObject.getBoolean("success")) {
                success = true;
            }
            // A doNotRetry value that is not a boolean is read as false.
            try{
                if (jsonObject.has("doNotRetry") && jsonObject.getBoolean("doNotRetry")){
                    doNotRetry = true;
                }
            } catch (Exception e){
                doNotRetry = false;
            }
            Log.i(TAG, "Send image, success: " + success + ", doNotRetry: " + doNotRetry);
            // A rejected upload that must not be retried is shown to the user, with the identity
            // document ID added when one is given.
            if(!success && doNotRetry){
                NotificationActivity2.addMessage(getString(R.string.imageSendindFailed)
                        + (identityDocumentId != null && !"".equals(identityDocumentId)? (" " + identityDocumentId): ""));
                startActivity(new Intent(getApplicationContext(), NotificationActivity2.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            // Refreshing the vehicle shipment of the image's day lets the new picture show up in
            // the loaded data.
            if(success || doNotRetry) {
                if(dateMillis > 0) {
                    refreshVehicleShipment(new Date(dateMillis));
                }
                ImageCache.deleteImageById(imageDatabaseId);
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds the status change payload. Lists that are empty are left out, and optional string
     * fields that are null are dropped by JSONObject.put.
     */
    private boolean updateStatus(
            Date date, String shipmentId, String shipmentTaskId, String repShipmentId,
            String vehicleShipmentId, String statusCode, String subCode, String sender,
            String customer, String speditorName, String waybill,
            boolean isBarcodeScanningSkipped, List<String> serialIds,
            List<String> returnedSerialIds, String paymentType) {
        try {
            JSONObject payload = new JSONObject();
            isoDateFormat.get().setTimeZone(TimeZone.getTimeZone("UTC"));
            payload.put("date", isoDateFormat.get().format(date));
            payload.put("shipmentId", shipmentId);
            payload.put("shipmentTaskId", shipmentTaskId);
            payload.put("repShipmentId", repShipmentId);
            payload.put("vehicleShipmentId", vehicleShipmentId);
            payload.put("statusCode", statusCode);
            payload.put("subCode", subCode);
            // serialIds and returnedSerialIds must not be null, and empty lists are left out.
            payload.put("sender", sender);
            payload.put("customer", customer);
            payload.put("speditorName", speditorName);
            payload.put("waybill", waybill);
            payload.put("isBarcodeScanningSkipped", isBarcodeScanningSkipped);
            if(!serialIds.isEmpty()) {
                JSONArray serialIdArray = new JSONArray();
                for(String serialId: serialIds) {
                    serialIdArray.put(serialId);
                }
                payload.put("serialIds", serialIdArray);
            }
            if (!returnedSerialIds.isEmpty()) {
                JSONArray jsonArray = new JSONArray();
                for (String s : returnedSerialIds) {
                    jsonArray.put(s);
                }
                payload.put("returnedSerialIds", jsonArray);
            }
            payload.put("paymentType", paymentType);
            payload.put("isMobile", true);
            // Recorded before queuing so that the echo handler in on() can measure from the moment
            // of the request.
            statusChangeStartTime = System.currentTimeMillis();
            return sendClientRequest("status:changeStatus", payload);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The recipient fields are added only when non-null, so a null value leaves the server copy
     * unchanged rather than clearing it.
     */
    private boolean setDepotNoteAndRecipient(
            Date date, String shipmentTaskId, String note, String senderPersonForAB, String recipient) {
        try {
            JSONObject param = new JSONObject();
            isoDateFormat.get().setTimeZone(TimeZone.getTimeZone("UTC"));
            param.put("date", isoDateFormat.get().format(date));
            param.put("shipmentTaskId", shipmentTaskId);
            param.put("notes", note);
            if(senderPersonForAB != null) {
                param.put("senderPersonForAB", senderPersonForAB);
            }
            if(recipient != null) {
                param.put("recipient", recipient);
            }
            param.put("isMobile", true);
            return sendClientRequest("shipmentTask:editShipmentTask", param);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends one package entry of the given type and quantity. The weight goes both into that entry
     * and into the returned cargo as a whole.
     */
    private boolean createReturnShipment(
            Date date, String shipmentTaskId, String shipmentId, double weight, double quantity,
            String type, String barcode) {
        try {
            JSONObject param = new JSONObject();
            isoDateFormat.get().setTimeZone(TimeZone.getTimeZone("UTC"));
            param.put("date", isoDateFormat.get().format(date));
            param.put("shipmentId", shipmentId);
            param.put("shipmentTaskId", shipmentTaskId);

            JSONObject cargoBox = new JSONObject();
            cargoBox.put("type", type);
            cargoBox.put("quantity", quantity);
            cargoBox.put("kg", weight);
            JSONArray packageList = new JSONArray();
            packageList.put(cargoBox);

            JSONObject returnedCargo = new JSONObject();
            returnedCargo.put("packageList", packageList);
            returnedCargo.put("kg", weight);
            returnedCargo.put("barcode", barcode);

            param.put("returnedCargo", returnedCargo);
            param.put("isMobile", true);

            return sendClientRequest("shipment:return", param);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends the EKAER number for one shipment, stamped with the UTC date.
     */
    private boolean setEkaer(Date date, String id, String ekaer) {
        try {
            JSONObject param = new JSONObject();
            isoDateFormat.get().setTimeZone(TimeZone.getTimeZone("UTC"));
            param.put("date", isoDateFormat.get().format(date));
            param.put("shipmentId", id);
            param.put("ekaer", ekaer);
            param.put("isMobile", true);
            return sendClientRequest("shipment:setEkaer", param);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A negative date leaves out the date field. DateFormat.format accepts the long as epoch
     * milliseconds, so no Date object is needed.
     */
    private boolean confirmMobileChanges(long date, List<String> vehicleShipmentIds) {
        try {
            JSONObject param = new JSONObject();
            if(date >= 0) {
                isoDateFormat.get().setTimeZone(TimeZone.getTimeZone("UTC"));
                param.put("date", isoDateFormat.get().format(date));
            }
            JSONArray array = new JSONArray();
            for(String s: vehicleShipmentIds) {
                array.put(s);
            }
            param.put("vehicleShipmentIds", array);
            return sendClientRequest("dailyData:confirmMobileChanges", param);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The flush starts before this event is queued, so events saved earlier are handed to the
     * sender thread first.
     */
    private boolean closeRoutingGuide(long date, String vehicleShipmentId) {
        sendPendingClientEvents();
        try {
            JSONObject param = new JSONObject();
            isoDateFormat.get().setTimeZone(TimeZone.getTimeZone("UTC"));
            param.put("date", isoDateFormat.get().format(date));
            param.put("vehicleShipmentId", vehicleShipmentId);
            return sendClientRequest("vehicleShipment:closeRoutingGuide", param);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Positions are sent only while connected, only for a chosen vehicle without an external
     * tracking ID, and only with a non-zero location.
     */
    private void sendLocation() {
        VehicleShipment vs = Data.getChosenVehicleShipment();
        if (
            isConnected() && vs != null && vs.getVehicle() != null &&
            (vs.getVehicle().getExternalTrackingID() == null ||
            "".equals(vs.getVehicle().getExternalTrackingID()))
        ){
            if(Common.location != null &&
                    Common.location.getLatitude() != 0 && Common.location.getLongitude() != 0) {
            try {
                JSONObject param = new JSONObject();
                param.put("vehicleId", vs.getVehicle().getId());
                param.put("vehicleShipmentId", Data.getChosenVehicleShipment().getId());
                param.put("lat", Common.location.getLatitude());
                param.put("lon", Common.location.getLongitude());

                // Positions bypass the persistent queue, so a position taken while offline is
                // dropped rather than sent late.
                sendClientRequestImmediatelyOrLose("vehicle:updatePosition", param);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            }
        }
    }

    /**
     * The date arrives as epoch milliseconds. The task IDs are sent in the order of the list,
     * which gives the new run order.
     */
    private boolean reorderRunWithTimeWindows(
            long date, String vehicleShipmentId, String vehicleShipmentName, List<String> ids) {
        try {
            JSONObject param = new JSONObject();
            isoDateFormat.get().setTimeZone(TimeZone.getTimeZone("UTC"));
            param.put("date", isoDateFormat.get().format(new Date(date)));
            param.put("vehicleShipmentId", vehicleShipmentId);
            JSONObject vs = new JSONObject();
            vs.put("name", vehicleShipmentName);
            param.put("vehicleShipment", vs);
            JSONArray array = new JSONArray();
            for(String id: ids) {
                array.put(id);
            }
            param.put("shipmentTaskIds", array);
            return sendClientRequest("reorder:reorderRunWithTimeWindows", param);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The JSON keys follow the stub's argument order, not these parameter names. The parameter
     * name goes out as waybill, city as clientName, and contact as shipmentTaskType. Each wrapper
     * pair becomes {"quantity": first, "type": second}.
     */
    private boolean setWrappers(
            Date date, String vehicleShipmentId, String id, String taskId, String name,
            String speditorName, String city, String contact, boolean isCargo,
            boolean isReturnWrapper, List<Pair<Double, String>> wrappers, double pallets, double kg) {
        try {
            JSONObject param = new JSONObject();
            isoDateFormat.get().setTimeZone(TimeZone.getTimeZone("UTC"));
            param.put("date", isoDateFormat.get().format(date));
            param.put("vehicleShipmentId", vehicleShipmentId);
            param.put("shipmentId", id);
            param.put("shipmentTaskId", taskId);
            param.put("waybill", name);
            param.put("speditorName", speditorName);
            param.put("clientName", city);
            param.put("shipmentTaskType", contact);
            param.put("isCargo", isCargo);
            param.put("isReturnWrapper", isReturnWrapper);
            param.put("palletSpace", pallets);
            param.put("kg", kg);
            JSONArray array = new JSONArray();
            for(Pair<Double, String> pair: wrappers) {
                JSONObject p = new JSONObject();
                p.put("quantity", pair.first);
                p.put("type", pair.second);
                array.put(p);
            }
            param.put("wrappers", array);
            param.put("isMobile", true);
            return sendClientRequest("shipment:setWrappers", param);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends the vehicle shipment's return wrapper list under the shorter keys vsId and vsName.
     */
    private boolean setVehicleShipmentReturnWrapperList(
            Date date, String vehicleShipmentId, String vehicleShipmentName,
            List<Pair<Double, String>> wrappers) {
        try {
            JSONObject param = new JSONObject();
            isoDateFormat.get().setTimeZone(TimeZone.getTimeZone("UTC"));
            param.put("date", isoDateFormat.get().format(date));
            param.put("vsId", vehicleShipmentId);
            param.put("vsName", vehicleShipmentName);
            JSONArray array = new JSONArray();
            for(Pair<Double, String> pair: wrappers) {
                JSONObject p = new JSONObject();
                p.put("quantity", pair.first);
                p.put("type", pair.second);
                array.put(p);
            }
            param.put("wrappers", array);
            param.put("isMobile", true);
            return sendClientRequest("vehicleShipment:setVehicleShipmentReturnWrapperList", param);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends one wrapper modification. A height or weight of zero is written as null, and
     * JSONObject.put removes the key in that case, so zero means the value is not sent.
     */
    private boolean addWrapperModification(
            Date date, String shipmentId, String shipmentTaskId, String waybill,
            String clientName, String clientCity, String speditorName, String wrapperName, String sizeName,
            int height, double weight, int quantity, double pal, String ramp,
            String barcode) {
        try {
            JSONObject param = new JSONObject();
            // The zone is not set here. Each thread's formatter starts in UTC.
            param.put("date", isoDateFormat.get().format(date));
            param.put("speditorName", speditorName);
            param.put("shipmentId", shipmentId);
            param.put("shipmentTaskId", shipmentTaskId);
            param.put("waybill", waybill);
            param.put("clientName", clientName);
            param.put("clientCity", clientCity);
            param.put("wrapperName", wrapperName);
            param.put("sizeName", sizeName);
            param.put("height", height == 0 ? null : height);
            param.put("weight", weight == 0 ? null : weight);
            param.put("quantity", quantity);
            if(pal > 0) {
                param.put("palletSpace", pal);
                // Both pallet fields get the same value, and only when it is positive.
                param.put("actualPalletSpace", pal);
            }
            if(ramp != null && !"".equals(ramp)) {
                param.put("ramp", ramp);
            }
            if(barcode != null && !"".equals(barcode)) {
                param.put("barcode", barcode);
            }
            return sendClientRequest("shipment:addWrapperModification", param);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The event name depends on isRemove, while the payload is the same for adding and removing.
     */
    private boolean setSerialId(boolean isRemove, Date date, String shipmentId,
           String shipmentTaskId, String waybill, String clientName, String clientCity, String speditorName,
           String stackId, String serialId) {
        try {
            JSONObject param = new JSONObject();
            param.put("date", isoDateFormat.get().format(date));
            param.put("speditorName", speditorName);
            param.put("shipmentId", shipmentId);
            param.put("shipmentTaskId", shipmentTaskId);
            param.put("waybill", waybill);
            param.put("clientName", clientName);
            param.put("clientCity", clientCity);

            param.put("stackId", stackId);
            param.put("serialId", serialId);

            String emitName = isRemove? "shipmentCargo:removeSerialId" :
                    "shipmentCargo:addSerialId";
            return sendClientRequest(emitName, param);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns false only when the payload cannot be built. A queued event returns true.
     */
    private boolean takeOverFinished(Date date, boolean isAll, String shipmentTaskType, String speditorName,
                                     String groupId) {
        try {
            JSONObject param = new JSONObject();
            param.put("date", isoDateFormat.get().format(date));
            param.put("isAll", isAll);
            param.put("speditorName", speditorName);
            param.put("shipmentTaskType", shipmentTaskType);
            param.put("groupId", groupId);

            return sendClientRequest("shipment:takeOverFinished", param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds a new shipment with up to three cargo lines. Each line carries the total kg. For
     * example, quantities 2, 0 and 3 give two lines, and each of them shows the full weight.
     */
    public boolean createShipment (Date date, String speditorName, String type, String taskType,
                String name, String country, String zip, String city, String address,
                double quantity1, String type1, double quantity2, String type2,
                double quantity3, String type3, double kg) {
        try {
            JSONObject param = new JSONObject();
            String dateStr = isoDateFormat.get().format(date);
            param.put("date", dateStr);

            JSONObject shipment = new JSONObject();
            shipment.put("importDate", dateStr);
            shipment.put("speditorName", speditorName);
            // The type is normalized to capitalized form: "PALLET" becomes "Pallet". An empty type
            // throws StringIndexOutOfBoundsException, which the JSONException handler does not
            // catch.
            shipment.put("type", type.toLowerCase().substring(0,1).toUpperCase() +
                    type.toLowerCase().substring(1));
            JSONArray taskTypeArray = new JSONArray();
            taskTypeArray.put(taskType.toUpperCase());
            shipment.put("taskTypes", taskTypeArray);

            JSONObject client = new JSONObject();
            client.put("name", name);
            client.put("country", country);
            client.put("zip", zip);
            client.put("city", city);
            client.put("address", address);
            shipment.put("customer", client);

            JSONObject sender = new JSONObject();
            shipment.put("sender", sender);

            JSONObject cargo = new JSONObject();
            JSONArray array = new JSONArray();
            JSONObject item = new JSONObject();

            // A line is added only when its quantity is not exactly zero.
            if(0.0 != quantity1) {
                item.put("quantity", quantity1);
                item.put("type", type1);
                item.put("kg", kg);
                array.put(item);
            }
            if(0.0 != quantity2) {
                item = new JSONObject();
                item.put("quantity", quantity2);
                item.put("type", type2);
                item.put("kg", kg);
                array.put(item);
            }
            if(0.0 != quantity3) {
                item = new JSONObject();
                item.put("quantity", quantity3);
                item.put("type", type3);
                item.put("kg", kg);
                array.put(item);
            }
            // The same array object is stored as both the package list and the wrapper list.
            cargo.put("packageList", array);
            cargo.put("wrapperList", array);
            cargo.put("kg", kg);
            shipment.put("cargo", cargo);
            param.put("shipment", shipment);

            // The array variable is reused, and it now holds the fixed destination list
            // ["defaultDepot"].
            array = new JSONArray();
            array.put("defaultDepot");
            param.put("destinations", array);

            JSONObject taskData = new JSONObject();
            param.put("taskData", taskData);
            return sendClientRequest("shipment:create", param);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The longitude parameter is sent under the key "lon".
     */
    private boolean updateLoadingAddress(String id, double lat, double lng) {
        try {
            JSONObject param = new JSONObject();
            param.put("_id", id);
            param.put("lat", lat);
            param.put("lon", lng);
            return sendClientRequest("loadingAddress:updatePartial", param);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Uses the EKAER mail event. The vehicle shipment name is sent as "region".
     */
    private boolean startRun(Date date, String vehicleShipmentId, String plate, String vehicleShipmentName) {
        try {
            JSONObject param = new JSONObject();
            param.put("date", isoDateFormat.get().format(date));
            param.put("vehicle_shipment_id", vehicleShipmentId);
            param.put("plateNumber", plate);
            param.put("region", vehicleShipmentName);
            return sendClientRequest("email:sendEkaerMailByVehicleShipmentIdAndDate", param);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only the actual pallet space is set, keyed by the shipment's "_id".
     */
    private boolean setPalletSpace(Date date, String shipmentId, double palletSpace) {
        try {
            JSONObject param = new JSONObject();
            param.put("date", isoDateFormat.get().format(date));
            param.put("_id", shipmentId);
            param.put("actualPalletSpace", palletSpace);
            return sendClientRequest("shipment:setPalletSpace", param);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Records whether the wrappers of one shipment task were confirmed by hand.
     */
    boolean setManualConfirmOfWrappers(
            Date date, String shipmentTaskId, String waybill, String clientName,
            boolean isConfirmed) {
        try {
            JSONObject param = new JSONObject();
            param.put("date", isoDateFormat.get().format(date));
            param.put("shipmentTaskId", shipmentTaskId);
            param.put("waybill", waybill);
            param.put("clientName", clientName);
            param.put("isConfirmed", isConfirmed);
            return sendClientRequest("dailyData:setManualConfirmOfWrappers", param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The password is sent with the vehicle shipment's ADR flag in the same event, so it is also
     * saved in the persistent queue until the event is sent.
     */
    boolean setIsAdrConfirmed(
            Date date, String vehicleShipmentId, String vehicleShipmentName,
            boolean isAdrConfirmed, String password) {
        try {
            JSONObject param = new JSONObject();
            param.put("date", isoDateFormat.get().format(date));
            param.put("password", password);
            JSONObject vehicleShipment = new JSONObject();
            vehicleShipment.put("_id", vehicleShipmentId);
            vehicleShipment.put("name", vehicleShipmentName);
            vehicleShipment.put("isAdrConfirmed", isAdrConfirmed);
            param.put("vehicleShipment", vehicleShipment);
            return sendClientRequest("vehicleShipment:setIsAdrConfirmed", param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The note is nested in a "shipment" object with the shipment's "_id".
     */
    boolean updateShipment(Date date, String shipmentId, String note) {
        try {
            JSONObject param = new JSONObject();
            param.put("date", isoDateFormat.get().format(date));
            JSONObject payloadObject = new JSONObject();
            payloadObject.put("_id", shipmentId);
            payloadObject.put("note", note);
            param.put("shipment", payloadObject);
            return sendClientRequest("shipment:edit", param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses the same server event as setDepotNoteAndRecipient, but writes warehouseNote and asks
     * the server to log the change.
     */
    boolean updateShipmentTask(Date date, String shipmentTaskId, String note) {
        try {
            JSONObject param = new JSONObject();
            param.put("date", isoDateFormat.get().format(date));
            param.put("shipmentTaskId", shipmentTaskId);
            param.put("warehouseNote", note);
            param.put("log", true);
            param.put("isMobile", true);
            return sendClientRequest("shipmentTask:editShipmentTask", param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Called from loggedIn once Firebase returns a token. The queued result is ignored.
     */
    void sendFcmToken(String id, String token) {
        try {
            JSONObject param = new JSONObject();
            param.put("commonUserId", id);
            param.put("token", token);
            sendClientRequest("messages:sendFcmToken", param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This event carries no date.
     */
    boolean setWrapperCounter(String shipmentId, String shipmentTaskId, int counter) {
        try {
            JSONObject param = new JSONObject();
            param.put("shipmentId", shipmentId);
            param.put("shipmentTaskId", shipmentTaskId);
            param.put("wrapperCounter", counter);
            return sendClientRequest("shipmentTask:setWrapperCounter", param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }




    /**
     * Every event is saved first, and the saved copy is the one that will be delivered. A true
     * result means the event was saved, not that the server received it.
     */
    private boolean sendClientRequest(String type, JSONObject payload) {
        try {
            JSONObject clientEvent = new JSONObject();
            clientEvent.put("type", type);

            // The timestamp is written into the caller's payload object, so the server gets the
            // creation time even when the event is sent much later.
            payload.put("eventTimestamp", new Date().getTime());

            clientEvent.put("payload", payload);

            // Every event is queued first; when connected, the queue is flushed right away.
            if(isConnected()) {
                Log.i(TAG, "Client event queued for immediate transport: " + type);
                SPUtils.saveMessage(clientEvent);
                sendPendingClientEvents();
            }
            else {
                Log.i(TAG, "Client event queued: " + type);
                SPUtils.saveMessage(clientEvent);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses the same event envelope as sendClientRequest, but emits directly and saves nothing.
     * When disconnected, the event is discarded without notice.
     */
    private void sendClientRequestImmediatelyOrLose(String type, JSONObject payload) {
        try {
            JSONObject clientEvent = new JSONObject();
            clientEvent.put("type", type);

            payload.put("eventTimestamp", new Date().getTime());

            clientEvent.put("payload", payload);

            if(isConnected()) {
                Log.i(TAG, "Emitting event: " + type);
                emit("clientEvent", null, clientEvent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Starts a background thread that sends the queued client events, if none is running yet.
    void sendPendingClientEvents() {
        if(isConnected() && SPUtils.hasMessages()) {
            if(sendMessagesThread == null || !sendMessagesThread.isAlive()) {
                sendMessagesThread = new Thread(new SendMessages(this));
                sendMessagesThread.start();
            }
        }
    }

    /**
     * Google login is used only when Data flags it and no password is given. A password login
     * needs an email. A password without an email is only logged, and the status stays where it
     * was.
     */
    private void tryToLogin(String email, String passwordIn) {
        Log.d(TAG, "tryToLogin");
        if(Data.isIsGoogleLogin() && (passwordIn == null || passwordIn.isEmpty())) {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
                    == ConnectionResult.SUCCESS) {
                // With an email, the account name task runs first and the server login follows in
                // its success callback.
                if(email != null && !"".equals(email)) {
                    FirebaseCrashlytics.getInstance().setUserId(email);
                    getUsername(email);
                } else {
                    // Without an email the status goes to LOGGED_OUT, and the client is asked to
                    // choose one through EXTRA_NEED_TO_CHOOSE_EMAIL.
                    setConnectionStatus(CONNECTION_STATUS_LOGGED_OUT);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(EXTRA_NEED_TO_CHOOSE_EMAIL, true);
                    onAction(ACTION_LOGGING_IN, bundle);
                }

            } else {
                // When Play services are missing the user sees a dialog, and the client stops its
                // timer through the error broadcast.
                Intent intent = new Intent(
                        getApplicationContext(), CustomDialog.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("EXTRA_OPERATION", "playServicesNotAvailable");
                startActivity(intent);
                onError(ACTION_STOP_TIMER, "");
                setConnectionStatus(CONNECTION_STATUS_LOGGED_OUT);
            }
        }
        else if (email != null && !email.isEmpty()) {
            try {
                // A password login turns the Google flag off, so later automatic re-logins also
                // use the password.
                Data.setIsGoogleLogin(false);
                FirebaseCrashlytics.getInstance().setUserId(email);
                setConnectionStatus(CONNECTION_STATUS_LOGGING_IN);
                onSuccess(ACTION_LOGGING_IN);
                String root = SPUtils.getServerAddress();
                String infoString = getAppInfo();
                // App information is appended as query parameters. For example,
                // "&androidVersion=33" is followed by "&versionName=..." when the package info is
                // available.
                URL u = new URL(root + "/auth/login/?isMobile=true" + infoString);
                Log.d(TAG, "Sending login request to: " + u);
                StringRequest sr = new StringRequest(Request.Method.POST, u.toString(),
                        this::handleLoginResponse, this::handleLoginErrorResponse) {

                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }

                    @Override
                    public byte[] getBody() {
                        try {
                            JSONObject param = new JSONObject();
                            param.put("email", email);
                            param.put("password", passwordIn);
                            return param.toString().getBytes(StandardCharsets.UTF_8);
                        } catch (Exception e){
                            Log.e(TAG, "tryToLogin error: ", e);
                        }
                        return null;
                    }

                    // Runs on a network thread before delivery, so the cookie is stored before
                    // handleLoginResponse starts any follow-up request.
                    @Override
                    protected Response<String> parseNetworkResponse(NetworkResponse response) {
                        cookie = response.headers.get("Set-Cookie");
                        return super.parseNetworkResponse(response);
                    }
                };
                sr.setShouldCache(false);
                sr.setRetryPolicy(new DefaultRetryPolicy(CommunicationService.SOCKET_TIMEOUT_MS,
                        0,
                        1.0f));
                getVolleyQueue().add(sr);
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
                e.printStackTrace();
                onError(ACTION_LOGGED_IN, e.getMessage());
                setConnectionStatus(CONNECTION_STATUS_LOGGED_OUT);
            }
        } else {
            Log.e(TAG, "We have a password, but we don't have an email address.");
        }
    }

    /**
     * Returns a new task for each call, and every call gets the same concrete task type.
     */
    private AbstractGetNameTask getTask(
            Context context, String mEmail, String scope) {
        return new GetNameInBackgroundWithSync(
                context, mEmail, scope);
    }

    /**
     * Sets LOGGING_IN before the task starts, so a failure that drops to LOGGED_OUT does not
     * schedule another automatic re-login.
     */
    private void getUsername(String mEmail) {
        if (mEmail == null) {
            Log.e(TAG, "getting user name for: null");
        } else {
            Log.d(TAG, "getting user name for: " + mEmail);
            setConnectionStatus(CONNECTION_STATUS_LOGGING_IN);
            AbstractGetNameTask task = getTask(
                    getApplicationContext(), mEmail, SCOPE);
            task.setAuthenticationListener(new AbstractGetNameTask.AuthenticationListener() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "Got user name for: " + mEmail);
                    Data.setIsGoogleLogin(true);
                    // The Google token is read from shared preferences and sent as the "code"
                    // query parameter of the callback login.
                    String token = SPUtils.getStringFromSP("KEY_TOKEN", null);
                    try {
                        String root = SPUtils.getServerAddress();
                        String infoString = getAppInfo();
                        URL u = new URL(root + "/auth/google-login/callback/?code=" + token
                                +  "&isMobile=true" + infoString);
                        Log.d(TAG, "Sending login request to: " + root + "/auth/google-login/callback/");
                        StringRequest sr = new StringRequest(Request.Method.GET, u.toString(),
                        response -> handleLoginResponse(response),
                        error -> handleLoginErrorResponse(error)) {
                        @Override
                        protected Response<String> parseNetworkResponse(NetworkResponse response) {
                            cookie = response.headers.get("Set-Cookie");
                            return super.parseNetworkResponse(response);
                        }
                        };
                        sr.setShouldCache(false);
                        sr.setRetryPolicy(new DefaultRetryPolicy(CommunicationService.SOCKET_TIMEOUT_MS,
                            0,
                            1.0f));
                        getVolleyQueue().add(sr);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception: " + e.getMessage());
                        e.printStackTrace();
                        CommunicationService.this.onError(ACTION_LOGGED_IN, e.getMessage());
                        setConnectionStatus(CONNECTION_STATUS_LOGGED_OUT);
                    }
                }

                // The stored email is removed on any failure, so the next login has to choose an
                // account again.
                @Override
                public void onError(Exception e) {
                    Log.d(TAG, "Failed to get user name: " + mEmail);
                    // Every failure ends in LOGGED_OUT, and the message tells the user to accept
                    // the request for this email.
                    SPUtils.removeFromSP("KEY_EMAIL");
                    setConnectionStatus(CONNECTION_STATUS_LOGGED_OUT);

                    if (e instanceof GooglePlayServicesAvailabilityException) {
                        CommunicationService.this.onError(ACTION_LOGGED_IN, getString(R.string.acceptRequest) + ": " + mEmail);
                        int statusCode = ((GooglePlayServicesAvailabilityException) e)
                                .getConnectionStatusCode();
                        GoogleApiAvailability.getInstance().showErrorNotification(CommunicationService.this, statusCode);
                    } else if (e instanceof UserRecoverableAuthException) {
                        CommunicationService.this.onError(ACTION_LOGGED_IN, getString(R.string.acceptRequest) + ": " + mEmail);
                        if (Common.mainActivity != null) {
                            // Unlike other Activity calls, we'd call startActivityForResult(intent)
                            //  instead of startActivity(intent), so we can handle success or failure.
                            Intent intent = ((UserRecoverableAuthException) e).getIntent();
                            // The user-consent screen is started from the main activity with
                            // request code 2000, and only when that activity exists.
                            Common.mainActivity.startActivityForResult(intent, 2000);
                        }
                    } else if (e instanceof UserRecoverableNotifiedException) {
                        CommunicationService.this.onError(ACTION_LOGGED_IN,
                                getString(R.string.acceptRequest) + ": " + mEmail);
                    } else {
                        CommunicationService.this.onError(ACTION_LOGGED_IN, "");
                    }
                }
            });
            task.execute();
        }
    }

    /**
     * Common.getPackageInfo may return null, and the version name is then left out. The encoding
     * name is fixed, so the declared exception is not expected.
     */
    private String getAppInfo() throws UnsupportedEncodingException {
        PackageInfo pi = Common.getPackageInfo(null);
        String appInfo = "&androidVersion=" + URLEncoder.encode(String.valueOf(Build.VERSION.SDK_INT), "UTF-8");
        if(pi != null){
            appInfo += "&versionName=" + URLEncoder.encode(pi.versionName, "UTF-8");
        }
        return appInfo;
    }

    /**
     * Sorts login failures by the response body. In every branch that clears the stored
     * credentials, they are cleared before the status drops, so setConnectionStatus finds no email
     * and schedules no re-login.
     */
    private void handleLoginErrorResponse(VolleyError error) {
        // A missing network response means a timeout or no connection. The stored credentials are
        // kept, so a later re-login can still succeed.
        if(error.networkResponse == null) {

            Intent intent = new Intent(
                    getApplicationContext(), CustomDialog.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("EXTRA_OPERATION", "error");
            intent.putExtra("EXTRA_MESSAGE", error.getLocalizedMessage());
            startActivity(intent);
            onError(ACTION_STOP_TIMER, "");
            setConnectionStatus(CONNECTION_STATUS_LOGGED_OUT);

        } else {
            String errorString = new String(error.networkResponse.data);
            Log.e(TAG, errorString);
            // The version check comes first, so a body that mentions both an unsupported version
            // and a missing user is reported as the version problem.
            if(errorString.contains("UNSUPPORTED_MOBILE_VERSION")) {
                Data.setSelectedAccount(null);
                Data.setEmail(null);
                Data.setPassword(null);
                Intent intent = new Intent(
                        getApplicationContext(), CustomDialog.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("EXTRA_OPERATION",
                        "unsupportedMobileVersion");
                startActivity(intent);
                onError(ACTION_STOP_TIMER, "");
                setConnectionStatus(CONNECTION_STATUS_LOGGED_OUT);
            } else {
                String lowerCase = errorString.toLowerCase();
                Intent intent = new Intent(
                        getApplicationContext(), CustomDialog.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("EXTRA_OPERATION", "error");

                // Matching is done on the lower-cased body. "user" together with "not found" or
                // "not_found" selects the unregistered-user dialog.
                if((lowerCase.contains("user") && (lowerCase.contains("not found")
                        || lowerCase.contains("not_found")))) {
                    Data.setSelectedAccount(null);
                    Data.setEmail(null);
                    Data.setPassword(null);
                    intent.putExtra("EXTRA_OPERATION", "unregisteredUser");
                    startActivity(intent);
                    onError(ACTION_STOP_TIMER, "");
                    setConnectionStatus(CONNECTION_STATUS_LOGGED_OUT);
                }
                else if(lowerCase.contains("access_denied")) {
                    // The access-denied and success-false cases show the generic error dialog with
                    // a fixed message, and both clear the stored credentials.
                    Data.setSelectedAccount(null);
                    Data.setEmail(null);
                    Data.setPassword(null);
                    intent.putExtra("EXTRA_MESSAGE",
                            getString(R.string.accessDenied));
                    startActivity(intent);
                    onError(ACTION_STOP_TIMER, "");
                    setConnectionStatus(CONNECTION_STATUS_LOGGED_OUT);
                }
                else if(lowerCase.contains("\"success\":false") || lowerCase.contains("\"success\": false")) {
                    Data.setSelectedAccount(null);
                    Data.setEmail(null);
                    Data.setPassword(null);
                    intent.putExtra("EXTRA_MESSAGE",
                            getString(R.string.loginFailed));
                    startActivity(intent);
                    onError(ACTION_STOP_TIMER, "");
                    setConnectionStatus(CONNECTION_STATUS_LOGGED_OUT);
                } else {
                    // Any other body is passed to listeners in lower case. The credentials are
                    // kept, so setConnectionStatus may schedule a re-login.
                    onError(ACTION_LOGGED_IN, lowerCase);
                    setConnectionStatus(CONNECTION_STATUS_LOGGED_OUT);
                }
            }
        }
    }

    /**
     * A reply that reports an existing session is only logged, and the status stays where it was.
     */
    private void handleLoginResponse(String response) {
        Gson g = new Gson();
        LoginData loginData = g.fromJson(response, LoginData.class);
        if(loginData.isHasSession()){
            Log.i(TAG, "We already has a session.");
        } else if (loginData.isSuccess()) {
            if(loginData.getAccounts() != null && !loginData.getAccounts().isEmpty()){

                // Reuse selected account for re-login after token expiration
                if(Data.getSelectedAccount() != null){
                    // When the stored account is still offered, it is selected again without
                    // asking. The first account with a matching ID wins.
                    for(Account a : loginData.getAccounts()){
                        if(a.getId().equals(Data.getSelectedAccount())){
                            Log.i(TAG, "Re-login into account: " + a.getDisplayName());
                            selectAccount(a);
                            return;
                        }
                    }
                }

                // The chooser is posted to the main thread after 50 ms. The chosen account comes
                // back through selectAccount.
                new Handler(Looper.getMainLooper()).postDelayed(() ->
                    AccountSelector.selectAccount(
                    Common.mainActivity, loginData, this::selectAccount), 50);

            }else{
                // A login without an account list uses its single account directly and skips the
                // account-selection request.
                Account account = loginData.getAccount();
                Data.setSelectedAccount(account.getId());
                loggedIn(response, loginData);
            }
        } else {
            // A failed login clears the selected account, so a later success asks again.
            Log.e(TAG, "Login failure: " + ((response != null) ? response : ""));
            Data.setSelectedAccount(null);
            onError(ACTION_LOGGED_IN, (response != null) ? response : "");
            setConnectionStatus(CONNECTION_STATUS_LOGGED_OUT);
        }
    }

    /**
     * Switches the session to the chosen account and finishes the login with the response of that
     * request. This request does not store a new cookie, so the login cookie is kept.
     */
    private void selectAccount(
            final Account account){
        try{
            Log.i(TAG, "Selected account: " + account.getDisplayName());

            Data.setSelectedAccount(account.getId());
            String infoString = getAppInfo();
            String root = SPUtils.getServerAddress();
            URL u = new URL(root + "/auth/account-selection/" +
                    account.getId() + "/?isMobile=true" + infoString);
            StringRequest sr = new StringRequest(Request.Method.GET,
                u.toString(), response -> {
                    try {
                        Gson g = new Gson();
                        LoginData loginData = g.fromJson(response, LoginData.class);
                        loggedIn(response, loginData);

                    } catch (Exception e) {
                        Log.e(TAG, "account-selection response: " + response);
                        e.printStackTrace();
                    }
                }, this::handleLoginErrorResponse) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>(super.getHeaders());
                    params.put("Cookie", cookie);
                    return params;
                }
            };
            sr.setShouldCache(false);
            sr.setRetryPolicy(new DefaultRetryPolicy(CommunicationService.SOCKET_TIMEOUT_MS,
                    0,
                    1.0f));
            getVolleyQueue().add(sr);
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
            onError(ACTION_LOGGED_IN, e.getMessage());
            setConnectionStatus(CONNECTION_STATUS_LOGGED_OUT);
        }
    }

    /**
     * The steps run in a fixed order. Login data is stored before getMobileInitData and
     * initSocket, because both read it back from shared preferences. The socket connects last.
     */
    private void loggedIn(String response, LoginData loginData) {
        setConnectionStatus(CONNECTION_STATUS_LOGGED_IN);

        SPUtils.refreshVariableInSP("loginData", response);

        // The token is fetched asynchronously and sent as a queued client event. It is delivered
        // once the socket connects.
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(task -> {
                if(task.isSuccessful()){
                    String token = task.getResult();
                    Log.d(TAG, "fcmToken: " + token);
                    sendFcmToken(loginData.getUser().getCommonUserId(), token);
                } else{
                    Log.e(TAG, "getToken failed", task.getException());
                }
            });
        // Init data loads in parallel with the socket connection. onConnected skips its own
        // refresh on the first connection.
        getMobileInitData();
        Bundle bundle = new Bundle();
        bundle.putSerializable("loginData", loginData);
        onAction(ACTION_LOGGED_IN, bundle);
        initSocket();
        socket.connect();
    }

    /**
     * From API 26 the receiver is registered as not exported, so only broadcasts from this app
     * reach it.
     */
    private void initBroadcast() {
        IntentFilter filterSendLocation = new IntentFilter("ACTION_LOCATION_REFRESHED");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(mReceiver, filterSendLocation, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filterSendLocation);
        }
    }

    /**
     * Unregistering a receiver that is not registered throws, and the exception is only printed.
     */
    private void clearBroadcast() {
        try {
            unregisterReceiver(mReceiver);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each location update triggers sendLocation, which itself checks the connection and the
     * chosen vehicle.
     */
    final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_LOCATION_REFRESHED")) {
                sendLocation();
            } else if (intent.getAction().equals("ACTION_LOCATION_REFRESHED")) {
                sendLocation();
            }
        }
    };

    /**
     * Changes the state and, in one case, schedules a re-login. The case requires a real change
     * into LOGGED_OUT from a state other than LOGGING_IN, stored credentials, and a delay that is
     * not the last step. For example, a failed refresh at status 3 with delay 1000 re-logs in
     * after 1 s and moves the delay to 60000.
     */
    private void setConnectionStatus(int status) {
        // The check only logs. The new status is applied regardless.
        if(connectionStatus + 1 < status) {
            Log.i(TAG, "Invalid status change " + connectionStatus + " -> " + status);
        }
        int oldStatus = connectionStatus;
        connectionStatus = status;
        Log.d(TAG, "setConnectionStatus: " + connectionStatus);
        // Retry if log in failed
        if((oldStatus != CommunicationService.CONNECTION_STATUS_LOGGING_IN) &&
                (oldStatus != CommunicationService.this.connectionStatus) &&
                (CommunicationService.CONNECTION_STATUS_LOGGED_OUT == CommunicationService.this.connectionStatus) &&
                (null != Data.getEmail()) &&
                (Data.isIsGoogleLogin() || (null != Data.getPassword())) &&
                (RE_LOGIN_DELAY_3 != getReLoginDelay())){
            // The delay is read when the task is posted. The increment runs after the new login
            // starts, so it sets the wait used by the next failure.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Log.i(TAG, "Re-login ...");
                tryToLogin(Data.getEmail(), Data.getPassword());
                incrementReLoginDelay();
            }, getReLoginDelay());
        }
    }

    /**
     * Dispatcher changes are broadcast to listeners and also shown in the notification screen,
     * which is cleared of earlier messages first.
     */
    private void createChangeNotifications(List<LinkedTreeMap> dispatcherChanges){
        if(dispatcherChanges != null && !dispatcherChanges.isEmpty()){
            Bundle bundle = new Bundle();
            String msg = formatDispatcherChanges(dispatcherChanges);
            bundle.putString(EXTRA_MESSAGE, msg);
            onAction(ACTION_CHANGE_NOTIFICATION, bundle);
            NotificationActivity.clearAllAndAddMessage(msg);
            startActivity(new Intent(
                    getApplicationContext(), NotificationActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Builds one text block from the change records that Gson parsed into maps. Any exception ends
     * formatting, and the text built up to that point is returned.
     */
    private String formatDispatcherChanges(List<LinkedTreeMap> dispatcherChanges){
        StringBuilder builder = new StringBuilder();
        try{
            Gson gson = new Gson();
            for(LinkedTreeMap change : dispatcherChanges){
                String method = Utils.getStringResourceByName(this, "dispatcherChanges." + change.get("method"));
                // Message records start with a newline even when they come first, while other
                // records get a newline only between entries. The message text is used when
                // present, and the localized method name otherwise.
                if("messageSentToVehicleShipment".equals(change.get("method"))){
                    builder.append("\n")
                            .append(change.get("person"))
                            .append(": ")
                            .append(change.get("text") != null? change.get("text"): method);
                } else{
                    // Delivery tasks show the customer's name. All other task types show the
                    // sender's name.
                    LinkedTreeMap target = (LinkedTreeMap) change.get("target");
                    boolean isDelivery = "Delivery".equals(target.get("type"));
                    LinkedTreeMap customer = (LinkedTreeMap) target.get(isDelivery? "customer": "sender");
                    if(builder.length() > 0){
                        builder.append("\n");
                    }
                    builder.append(change.get("person")).append(" : ").append(method)
                            .append(" : ").append(target.get("speditorName"))
                            .append("-").append(customer != null? customer.get("name"): "");

                    // Each changed attribute goes on its own line, with a label looked up from
                    // string resources.
                    List<LinkedTreeMap> changes = (List<LinkedTreeMap>) change.get("changes");
                    if(changes != null){
                        for(LinkedTreeMap changeFragment: changes){
                            builder.append("\n");
                            Object value = changeFragment.get("value");
                            String attribute = (String) changeFragment.get("attribute");
                            // Status values are shown by status name when Data knows the code, and
                            // by the raw code otherwise. The sub-status is looked up in the same
                            // way.
                            if(value != null && "lastStatus".equals(attribute)){
                                LinkedTreeMap lastStatus = (LinkedTreeMap) value;
                                String statusCode = (String) lastStatus.get("statusCode");
                                String subCode = (String) lastStatus.get("subCode");
                                hu.quavozo.ontrack.ontrackmobile.models.Status status =
                                        Data.getStatusByCode(statusCode);
                                builder.append(": ").append(status != null? status.getName(): statusCode);
                                if(subCode != null && !"".equals(subCode)){
                                    status = Data.getStatusByCode(subCode);
                                    builder.append(" - ").append(status != null? status.getName(): subCode);
                                }
                                continue;
                            }
                            else if(value != null &&
                                   ("requestedTimeWindow.begin".equals(attribute) ||
                                    "requestedTimeWindow.end".equals(attribute) ||
                                    "timeWindow.begin".equals(attribute) ||
                                    "timeWindow.end".equals(attribute))){
                                LinkedTreeMap assets = (LinkedTreeMap) value;
                                // Gson stores numbers as Double, hence the casts. For example,
                                // hour 9.0 and minute 5.0 give "9:05".
                                int minuteI = ((Double) assets.get("minute")).intValue();
                                String minute = (minuteI < 10 ? "0" : "")+minuteI;
                                value = ((Double) assets.get("hour")).intValue() + ":" + minute;
                            }
                            else if("cargo.packageList".equals(attribute)){
                                // The "adr" entry is removed from each package before the list is
                                // written as JSON.
                                if(value instanceof Iterable){
                                    for(LinkedTreeMap caseMap : (Iterable<LinkedTreeMap>) value){
                                        caseMap.remove("adr");
                                    }
                                }
                                value = gson.toJson(value);
                            }
                            else if("cargo.wrapperList".equals(attribute) ||
                                    "cargo.returnWrapperList".equals(attribute) ||
                                    "taskCargo.returnWrapperList".equals(attribute)){
                                // Wrapper lists become "quantity type" pairs joined by commas. The
                                // quantities are Doubles, so 2 wrappers of type A appear as "2.0
                                // A".
                                if(value instanceof Iterable){
                                    String areas = "";
                                    for(LinkedTreeMap assets : (Iterable<LinkedTreeMap>) value){
                                        if(areas.length() > 0){
                                            areas += ", ";
                                        }
                                        areas += assets.get("quantity") + " " + assets.get("type");
                                    }
                                    value = areas;
                                } else {
                                    value = gson.toJson(value);
                                }
                            }
                            else if(value instanceof String){
                                value = value;
                            }
                            else if(value instanceof Boolean){
                                // Booleans are shown as the localized true and false strings.
                                value = (boolean) value? getString(R.string._true): getString(R.string._false);
                            }
                            else{
                                value = gson.toJson(value);
                            }
                            // Every value branch except the status branch ends here, with the
                            // attribute label and the value.
                            builder.append(Utils.getStringResourceByName(this, "analytics.log.changes." + attribute))
                                    .append(": ")
                                    .append(value);
                        }
                    }
                }
            }
        } catch(Exception e){
            Log.e(TAG, "formatDispatcherChanges", e);
        }
        return builder.toString();
    }
}
