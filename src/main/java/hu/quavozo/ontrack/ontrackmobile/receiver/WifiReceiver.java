/*
 * Listens for Wi-Fi state changes. Once Wi-Fi reaches the enabled state, it refreshes the shared
 * ConnectivityManager in Common and asks ImageSendService to start if cached images are waiting.
 * Intermediate states such as enabling or disabling are ignored.
 */
package hu.quavozo.ontrack.ontrackmobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.util.Log;

import hu.quavozo.ontrack.ontrackmobile.Common;
import hu.quavozo.ontrack.ontrackmobile.services.ImageSendService;

public class WifiReceiver extends BroadcastReceiver {
    private static final String TAG = "WifiReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra yields -1, which matches no Wi-Fi state constant, so the condition below
        // then fails.
        int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);

        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())
                && (WifiManager.WIFI_STATE_ENABLED == state)) {
            // The verbose line is written only when the log level for this tag allows it.
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "Wifi is now enabled");
            }
            Common.cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            ImageSendService.startImageSendServiceIfNotRunning(context);
        }
    }
}
