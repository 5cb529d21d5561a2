/*
 * A TimerTask that, on each tick, checks the connection state on the activity's UI thread, shows a
 * long toast describing it, and cancels itself once connected with no pending messages. The
 * optional callback gets onSuccess when the timer stops and onError on each tick that shows a
 * message, both with null.
 */
package hu.quavozo.ontrack.ontrackmobile.activities;

import android.app.Activity;
import android.widget.Toast;

import hu.quavozo.ontrack.ontrackmobile.Common;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.services.Callback;
import hu.quavozo.ontrack.ontrackmobile.services.managers.CommunicationServiceManager;
import hu.quavozo.ontrack.ontrackmobile.utils.SPUtils;

import java.util.TimerTask;

public class NoNetworkTimer extends TimerTask {
    private final Callback onConnected;
    private final Activity activity;

    /**
     * The activity supplies the UI thread and the context for strings and toasts; onConnected may
     * be null.
     */
    protected NoNetworkTimer(Activity activity, final Callback onConnected) {
        this.activity = activity;
        this.onConnected = onConnected;
    }

    @Override
    public void run() {
        activity.runOnUiThread(() -> {
            // Read once per tick so both checks below see the same value.
            boolean hasMessages = SPUtils.hasMessages();

            String message = null;
            if (CommunicationServiceManager.getInstance().connectionIsAllowed()) {
                if (!CommunicationServiceManager.getInstance().isConnected()) {
                    // Told below, once per tick, unless a pending-modification message replaces it.
                    message = activity.getString(R.string.connectingToMinimo);
                }
            } else {
                message = activity.getString(R.string.networkUnavailable);
            }

            //kapcsolódva és függő módosítások nélkül a timer leáll
            if (CommunicationServiceManager.getInstance().isConnected() && !hasMessages) {
                cancel();
                if (null != onConnected) {
                    onConnected.onSuccess(null);
                }
            } else if (hasMessages) {
                if (CommunicationServiceManager.getInstance().isConnected()) { //kapcsolódva a függő módosítások küldése folyik
                    message = activity.getString(R.string.sendingPendingModifications) + " ...";
                } else {
                    message = activity.getString(R.string.modificationPending);
                }
            }
            // Each tick that produced a message also prints it and reports onError, so the caller
            // hears about every failed check.
            if (null != message) {
                Common.showTextWithToast(activity.getApplicationContext(), message, Toast.LENGTH_LONG);
                System.out.println(message);

                if (null != onConnected) {
                    onConnected.onError(null);
                }
            }
        });
    }
}
