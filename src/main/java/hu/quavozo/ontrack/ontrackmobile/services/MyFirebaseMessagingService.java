/*
 * Handles incoming Firebase Cloud Messaging messages. A data payload with a "message" entry is
 * shown as a system notification and handed to NotificationActivity2, and then that activity is
 * opened in a new task. A notification payload is only logged, and token refreshes go to the
 * superclass alone.
 */
package hu.quavozo.ontrack.ontrackmobile.services;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.activities.NotificationActivity2;
import hu.quavozo.ontrack.ontrackmobile.utils.Utils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Data messages without a "message" key are logged and otherwise ignored.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            if (remoteMessage.getData().containsKey("message")) {
                String message = remoteMessage.getData().get("message");
                Utils.setNotification(this, getString(R.string.change), message);
                // The text is passed to NotificationActivity2 before the activity is started, and
                // FLAG_ACTIVITY_NEW_TASK is needed to start it from a service.
                NotificationActivity2.addMessage(message);
                startActivity(new Intent(getApplicationContext(), NotificationActivity2.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }

}
