/*
 * Compile-time constants shared across the app: server and debug defaults, preference keys, timing
 * values, the depot distance limit, a cache folder name and activity request codes.
 */
package hu.quavozo.ontrack.ontrackmobile;

public class Constants {
    public final static String DEFAULT_SERVER_ADDRESS = "https://app-server.example";

    public final static boolean DEFAULT_DEBUG_MODE = false;

    public static final double DEPOT_PROXIMITY_LIMIT_METERS = 1000.0;

    public final static String KEY_IS_GOOGLE_LOGIN = "KEY_IS_GOOGLE_LOGIN";
    public final static String KEY_EMAIL = "KEY_EMAIL";
    public final static String KEY_PICTURE = "KEY_PICTURE";
    public final static String KEY_NAME = "KEY_NAME";
    public final static String KEY_SELECTED_ACCOUNT = "KEY_SELECTED_ACCOUNT";
    /**
     * The stored key text is KEY_HOST_ADDRESS, not the constant's name; changing it would lose
     * previously saved addresses.
     */
    public final static String KEY_SERVER_ADDRESS = "KEY_HOST_ADDRESS";
    public final static String KEY_DEBUG_MODE = "KEY_DEBUG_MODE";
    public final static String KEY_PASSWORD = "KEY_PASSWORD";
    public final static String KEY_TOKEN = "KEY_TOKEN";
    public final static String KEY_LOGIN_DATA = "loginData";

    public static final long MIN_DELAY_BETWEEN_STATUS_CHANGES = 1000L;
    /**
     * Thirty times the value of MIN_DELAY_BETWEEN_STATUS_CHANGES: 1000 × 30 = 30000.
     */
    public static final long IMAGE_RESEND_DELAY = 1000L * 30L;

    public final static String PATH_CACHED_IMAGES = "images";

    public final static String TAG = "FLEETAPP";

    /**
     * Request codes must stay distinct so that returning activity results can be told apart.
     */
    public static final int REQUEST_CODE_GPS_ERROR_ACTIVITY = 1003; // "Error" activity

    public static final int REQUEST_CODE_VEHICLE_SHIPMENT = 1002;
    public static final int REQUEST_CODE_SPEDITOR_CHOOSER = 1004;
}
