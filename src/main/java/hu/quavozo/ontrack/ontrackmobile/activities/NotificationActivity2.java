/*
 * A simpler form of the warning screen. A static message list, filled through addMessage, is shown
 * joined by newlines when the screen resumes, and an empty list closes the screen at once. OK
 * always confirms mobile changes with -1 and an empty id list, cancels the app's notifications,
 * calls Utils.gpsTrackingNotification, empties the list and closes.
 */
package hu.quavozo.ontrack.ontrackmobile.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.services.managers.CommunicationServiceManager;
import hu.quavozo.ontrack.ontrackmobile.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NotificationActivity2 extends Activity {

    /**
     * Static, so callers can queue messages before the screen exists. Every instance shares this
     * list.
     */
    private static final List<String> messages = new ArrayList<>();

    private TextView notificationsTextView;

    public static void addMessage(String message) {
        messages.add(message);
    }

    public static boolean hasMessages() {
        return !messages.isEmpty();
    }

    @Override
    public void onBackPressed() {
        // Back hides the task instead of finishing, which leaves the messages in place.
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

        if (messages.isEmpty()) {
            finish();

        } else {
            StringBuilder sb = new StringBuilder();
            Iterator<String> it = messages.iterator();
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
        // Unlike NotificationActivity, this checks no conditions before confirming and sends no
        // shipment date or ids.
        CommunicationServiceManager.getInstance().confirmMobileChanges(-1L, new ArrayList<>());

        NotificationManager notificationmanager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationmanager.cancelAll();

        Utils.gpsTrackingNotification(this);
        // Clearing the list means a later onResume closes the screen straight away.
        messages.clear();
        finish();
    }
}
