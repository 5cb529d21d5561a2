/*
 * Reacts to the location-providers-changed broadcast by asking Utils whether GPS is on and
 * reporting the result to NotificationActivity. When GPS is off, it also opens
 * NotificationActivity with a message asking the user to enable GPS.
 */
package hu.quavozo.ontrack.ontrackmobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.activities.NotificationActivity;
import hu.quavozo.ontrack.ontrackmobile.utils.Utils;

public class GpsChecker extends BroadcastReceiver {

    private static final String TAG = "MINIMO_GPS_CHECKER";

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Only the providers-changed action is handled; any other action leaves the receiver with
        // no effect.
        if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
            if (Utils.isGPSEnabled(context)) {
                Log.i(TAG, "GPS enabled");
                NotificationActivity.gpsEnabled();
            } else {
                Log.i(TAG, "GPS disabled");
                // The message and the activity start are posted to the main looper and run 50 ms
                // later, not inside onReceive itself; FLAG_ACTIVITY_NEW_TASK is required because a
                // receiver's context is not an activity.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    NotificationActivity.gpsDisabled(context.getString(R.string.youShouldEnableGps));
                    context.startActivity(new Intent(context.getApplicationContext(), NotificationActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }, 50);
            }
        }
    }

}
