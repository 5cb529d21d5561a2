/*
 * Reacts to connectivity-change broadcasts by reporting the data connection to
 * NotificationActivity as enabled or disabled. Wi-Fi is tested first, and mobile data serves only
 * as a fallback. When neither is on, the disabled message is handed over before
 * NotificationActivity is started in a new task, so the text is set before the screen is asked to
 * open.
 */
package hu.quavozo.ontrack.ontrackmobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.activities.NotificationActivity;
import hu.quavozo.ontrack.ontrackmobile.utils.Utils;

/**
 * Only the case with Wi-Fi off and mobile data off opens NotificationActivity; Wi-Fi or mobile
 * data on reports the connection as enabled.
 */
public class WifiAndMobileDataConnectionChecker extends BroadcastReceiver {

    private static final String TAG = "MINIMO_DATA_CON_CHECKER";

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Other actions fall through untouched, and no state is reported for them.
        if (intent.getAction().matches("android.net.conn.CONNECTIVITY_CHANGE")) {
            if (Utils.isWIFIEnabled(context)) {
                Log.i(TAG, "WIFI enabled");
                NotificationActivity.dataConnectionEnabled();
            } else {
                Log.i(TAG, "WIFI disabled");
                // Mobile data is checked only after Wi-Fi is off.
                if (Utils.isMobileDataConnectionEnabled(context)) {
                    Log.i(TAG, "Mobile DataConnection enabled");
                    NotificationActivity.dataConnectionEnabled();
                } else {
                    Log.i(TAG, "Mobile DataConnection disabled");
                    // Unlike the GPS receiver, this runs at once with no delay; the message is
                    // passed first and the activity started second, with FLAG_ACTIVITY_NEW_TASK
                    // since the receiver's context is not an activity.
                    NotificationActivity.dataConnectionDisabled(context.getString(R.string.youShouldEnableWifiOrMobileDataConnection));
                    context.startActivity(new Intent(context.getApplicationContext(), NotificationActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        }
    }

}
