/*
 * Collects warning texts in a static list shared by the whole process and shows them joined by
 * newlines on one screen. Static callers add messages to the list. The GPS pair and the
 * data-connection pair each keep a flag and their last text, so a repeated disabled report adds
 * nothing and clearAllAndAddMessage can put the text back. onResume closes the screen at once when
 * the list is empty. Tapping OK goes ahead only once each flagged condition has cleared; it then
 * confirms changes for the chosen vehicle shipment, cancels the app's notifications and empties
 * the list.
 */
package hu.quavozo.ontrack.ontrackmobile.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.models.VehicleShipment;
import hu.quavozo.ontrack.ontrackmobile.services.managers.CommunicationServiceManager;
import hu.quavozo.ontrack.ontrackmobile.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NotificationActivity extends Activity {

    /**
     * Static, so messages added before the screen opens are still there when onResume reads them.
     */
    private static final List<String> messages = new ArrayList<>();
    /**
     * True from the first gpsDisabled call until gpsEnabled or a successful OK. While it is true,
     * further gpsDisabled calls are ignored, so the same warning is not added twice.
     */
    private static boolean gpsDisabled = false;
    private static boolean dataConnectionDisabled = false;
    /**
     * Kept so clearAllAndAddMessage can put the GPS warning back after a clear. It is null once
     * GPS is reported enabled.
     */
    private static String gpsMessage;
    private static String dataConnectionMessage;

    private TextView notificationsTextView;

    /**
     * Replaces every message with msg, then re-appends the stored GPS and data-connection texts so
     * a condition that is still open is not lost. For example, with only gpsMessage set, the list
     * becomes [msg, gpsMessage].
     */
    public static void clearAllAndAddMessage(String msg) {
        messages.clear();
        messages.add(msg);
        if (gpsMessage != null) {
            messages.add(gpsMessage);
        }
        if (dataConnectionMessage != null) {
            messages.add(dataConnectionMessage);
        }
    }

    private static void addMessage(String message) {
        messages.add(message);
    }

    public static boolean hasMessages() {
        return !messages.isEmpty();
    }

    public static void gpsDisabled(String msg) {
        if (!gpsDisabled) {
            addMessage(msg);
            gpsMessage = msg;
            gpsDisabled = true;
        }
    }

    /**
     * Clears only the stored text and the flag. A GPS message already in the list stays shown
     * until the list itself is cleared.
     */
    public static void gpsEnabled() {
        gpsMessage = null;
        gpsDisabled = false;
    }

    public static void dataConnectionDisabled(String msg) {
        if (!dataConnectionDisabled) {
            addMessage(msg);
            dataConnectionMessage = msg;
            dataConnectionDisabled = true;
        }
    }

    /**
     * Same as gpsEnabled: a data-connection message already in the list is not removed.
     */
    public static void dataConnectionEnabled() {
        dataConnectionMessage = null;
        dataConnectionDisabled = false;
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so Back alone does not
        // close this screen or drop its messages.
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        notificationsTextView = findViewById(R.id.notificationsTextView);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With nothing to show, the screen closes immediately rather than displaying an empty
        // view.
        if (messages.isEmpty()) {
            finish();

        } else {
            StringBuilder sb = new StringBuilder();
            Iterator<String> it = messages.iterator();
            // Puts newlines only between items, so [A, B] becomes "A\nB" with no trailing break.
            while (it.hasNext()) {
                sb.append(it.next());
                if (it.hasNext()) {
                    sb.append("\n");
                }
            }
            notificationsTextView.setText(sb.toString());
        }
    }

    public void okClick(View view) {
        // Goes ahead only when GPS was not flagged or is now on, and the data connection was not
        // flagged or Wi-Fi or mobile data is on. Otherwise the tap does nothing and the screen
        // stays open.
        if ((!gpsDisabled || Utils.isGPSEnabled(this))
                && (!dataConnectionDisabled || Utils.isWIFIEnabled(this) || !dataConnectionDisabled || Utils.isMobileDataConnectionEnabled(this))) {
            gpsDisabled = false;
            dataConnectionDisabled = false;

            if (Data.getChosenVehicleShipment() != null) {
                List<String> vehicleShipmentIds = new ArrayList<>();
                // Holds the lock on the shared list while copying the ids, matching other code
                // that synchronizes on it.
                synchronized (Data.vehicleShipments) {
                    for (VehicleShipment vs : Data.vehicleShipments) {
                        vehicleShipmentIds.add(vs.getId());
                    }
                }
                // Sends the chosen shipment's shipping date as epoch milliseconds, together with
                // the id of every vehicle shipment.
                long time = Data.getChosenVehicleShipment().getShippingDate().getTime();
                CommunicationServiceManager.getInstance().confirmMobileChanges(time, vehicleShipmentIds);
            }

            NotificationManager notificationmanager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationmanager.cancelAll();

            Utils.gpsTrackingNotification(this);
            // Emptying the list makes the next onResume close the screen instead of showing old
            // warnings again.
            messages.clear();
            finish();
        }
    }
}
