/*
 * Shows a list of messages supplied by the caller, joined by newlines, and closes at once when the
 * list is null or empty. OK cancels the app's notifications, calls Utils.gpsTrackingNotification,
 * empties the list and closes.
 */
package hu.quavozo.ontrack.ontrackmobile.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SimpleNotificationActivity extends Activity {

    /**
     * Not final, because setMessages swaps in the caller's own list. Clearing it in okClick
     * therefore also empties the caller's list.
     */
    private static List<String> messages = new ArrayList<>();

    private TextView notificationsTextView;

    public static void setMessages(List<String> messages) {
        SimpleNotificationActivity.messages = messages;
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

        // Null is treated like empty, since setMessages may have stored null.
        if (messages == null || messages.isEmpty()) {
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
        NotificationManager notificationmanager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationmanager.cancelAll();

        Utils.gpsTrackingNotification(this);
        // Clearing the list means a later onResume closes the screen at once.
        messages.clear();
        finish();
    }
}
