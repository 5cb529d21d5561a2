/*
 * Holds app-wide static state and helpers shared across activities and services: the current
 * context and activity, references to specific screens, service-running flags, the last location
 * and a single reusable toast. Several helpers need Common.context to be set first, because dp and
 * restartApp read it directly and getPackageInfo falls back to it. The status helpers read a
 * shipment's status codes of the form "st" plus digits and resolve them through Data's status
 * tables.
 */
package hu.quavozo.ontrack.ontrackmobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.view.Gravity;
import android.widget.Toast;

import hu.quavozo.ontrack.ontrackmobile.activities.MainActivity;
import hu.quavozo.ontrack.ontrackmobile.activities.ShipmentTakeOverActivity;
import hu.quavozo.ontrack.ontrackmobile.activities.VehicleShipmentChooserActivity;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.dialogs.WrapperSizeChooserDialog;
import hu.quavozo.ontrack.ontrackmobile.models.STStatus;
import hu.quavozo.ontrack.ontrackmobile.models.Shipment;
import hu.quavozo.ontrack.ontrackmobile.models.Status;
import hu.quavozo.ontrack.ontrackmobile.services.managers.LocationServiceManager;
import hu.quavozo.ontrack.ontrackmobile.utils.Utils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Common {
    private final static String TAG = "FLEETAPP";

    public static ConnectivityManager cm;
    public static Location location;
    /**
     * Kept private so that every change goes through setIsLocationServiceRunning, which also
     * refreshes the GPS tracking notification.
     */
    private static boolean isLocationServiceRunning;
    public static boolean isCommunicationServiceRunning;
    public static boolean isImageSendServiceRunning;

    public static MainActivity mainActivity;
    public static ShipmentTakeOverActivity shipmentTakeOverActivity;
    public static WrapperSizeChooserDialog wrapperSizeChooserDialog;
    public static VehicleShipmentChooserActivity vehicleShipmentChooserActivity;

    public static Activity currentActivity;
    /**
     * Application-wide context used by dp and restartApp, and by getPackageInfo when it is given
     * no context; it must be assigned before any of them runs.
     */
    public static Context context;

    public static LocationServiceManager locationServiceManager;

    public static boolean isIsLocationServiceRunning() {
        return isLocationServiceRunning;
    }

    /**
     * The notification is refreshed only while an activity is current, and any exception it throws
     * is printed and swallowed, so the flag is updated either way.
     */
    public static void setIsLocationServiceRunning(boolean isLocationServiceRunning) {
        Common.isLocationServiceRunning = isLocationServiceRunning;
        if (currentActivity != null) {
            try {
                Utils.gpsTrackingNotification(currentActivity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The last toast shown, kept so that a new message cancels the previous one instead of queuing
     * behind it.
     */
    private static Toast toast;

    public static PackageInfo getPackageInfo(Context ctx) {
        // Uses the given context first and the shared one otherwise; returns null when both are
        // null or the package lookup fails.
        if (ctx != null || context != null) {
            try {
                return (ctx == null ? context
                                   : ctx).getPackageManager()
                                         .getPackageInfo((ctx == null ? context : ctx).getPackageName(),
                                                         0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static String getStringFromJSON(JSONObject jsonObject, String key) {
        // Returns an empty string instead of null both when the key is absent and when reading it
        // throws.
        if (jsonObject.has(key)) {
            try {
                return jsonObject.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public static Status getLastStatus(Shipment shipment) {
        if (shipment == null) {
            return null;
        }

        List<STStatus> statuses = shipment.getStatusChanges();
        int ix = statuses.size() - 1;

        // Walks the status history from newest to oldest and stops at the first code made of "st"
        // followed only by digits; e.g. codes st000, st001, x1 yield the status for st001. ix is
        // -1 for an empty list, so this check must come before any get.
        if (!statuses.isEmpty()) {
            boolean matching;
            do {
                matching = statuses.get(ix).getCode().matches("[s]{1}[t]{1}[0-9]*");
            }
            while (!matching && --ix >= 0);

            // matching is still false only when the loop ran past index 0 without a hit, and then
            // null is returned.
            if (matching) {
                return Data.getStatusByCode(statuses.get(ix).getCode());
            }
        }

        return null;
    }

    public static Status getNextStatus(Shipment shipment) {
        // A null shipment gives a null code and a shipment with no last status gives an empty
        // code; both lead to st200, as does any code other than st000 and st001, while st000 leads
        // to st001.
        String code = (shipment == null ? null : shipment.getLastStatus() == null ? "" : shipment.getLastStatus()
                                                                                                 .getCode());
        if (code == null) {
            return Data.allStatuses.get("st200");
        }
        else
        if ("st000".equals(code)) {
            return Data.allStatuses.get("st001");
        }
        else
        if ("st001".equals(code)) {
            return Data.allStatuses.get("st200");
        }
        else {
            return Data.allStatuses.get("st200");
        }
    }

    public static boolean shipmentIsSuccess(Shipment shipment) {
        if (shipment != null) {
            String code = shipment.getLastStatus() == null ? "" : shipment.getLastStatus()
                                                                          .getCode();
            return "st200".equals(code);
        }
        return false;
    }

    public static boolean shipmentIsDone(Shipment shipment) {
        // A szállítmány utolsó állapota 200 vagy 300.
        if (shipment != null) {
            String code = shipment.getLastStatus() == null ? "" : shipment.getLastStatus()
                                                                          .getCode();
            return "st200".equals(code) || "st300".equals(code);
        }
        return false;
    }

    public static void showTextWithToast(Context context, String text, int length, int gravity, int xOffset, int yOffset) {
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(context,
                               text,
                               length);
        toast.setGravity(gravity, xOffset, yOffset);
        toast.show();
    }

    public static void showTextWithToast(Context context, String text, int length) {
        // Places the toast at the top of the screen with no horizontal shift, 170 pixels down.
        showTextWithToast(context, text, length, Gravity.TOP, 0, 170);
    }

    public static void cancelToast() {
        if (toast != null) {
            toast.cancel();
        }
    }

    public static int dp(int value) {
        // Scales by screen density and truncates toward zero: at density 2.625, 10 becomes 26
        // (from 26.25) and 16 becomes 42.
        return (int) ((double) Common.context.getResources()
                                             .getDisplayMetrics().density * value);
    }

    public static void restartApp() {
        // Relaunches MainActivity as the launcher entry in a fresh task, clearing the existing
        // back stack.
        Intent intent = new Intent(context, MainActivity.class).setAction(Intent.ACTION_MAIN)
                                                               .addCategory(Intent.CATEGORY_LAUNCHER)
                                                               .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                               .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                               .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        // The process ends right after the launch request is handed to the system, so no code
        // after this call runs and the static fields here start from their defaults in the new
        // process.
        System.exit(0);
    }

}
