/*
 * Tries several logins that the server refuses. Each must open the custom dialog with its
 * operation or message and leave no password stored. All cases share one launched main screen:
 * wrong password, unknown user, denied access, and then a server restarted with a higher minimum
 * mobile version. Last, the network is taken away, and pausing and resuming the screen must bring
 * the no-network toast.
 */
package hu.quavozo.ontrack.ontrackmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import hu.quavozo.ontrack.ontrackmobile.AppHost;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.activities.CustomDialog;
import hu.quavozo.ontrack.ontrackmobile.activities.MainActivity;
import hu.quavozo.ontrack.ontrackmobile.data.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J5: each refused login gives its dialog; no network gives its message. */
@RunWith(RobolectricTestRunner.class)
public class RefusedLoginTest {
    /**
     * Logs in and waits for the next started activity, which must be the custom dialog. The intent
     * is taken off the queue, so the next call sees only its own. A refused login must also leave
     * no stored password.
     */
    private static Intent refusal(MainActivity main, String email, String password) {
        AppHost.loginWithEmail(main, email, password);
        assertTrue(AppHost.waitFor(() -> shadowOf(AppHost.app()).peekNextStartedActivity() != null, 20000));
        Intent dialog = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(CustomDialog.class.getName(), dialog.getComponent().getClassName());
        assertNull(Data.getPassword());
        return dialog;
    }

    @Test
    public void refusalsGiveTheirDialogs() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity main = controller.get();

        Intent wrongPassword = refusal(main, "kovacs.janos@example.hu", "rossz-jelszo");
        assertEquals("error", wrongPassword.getStringExtra(CustomDialog.EXTRA_OPERATION));
        assertEquals(main.getString(R.string.loginFailed), wrongPassword.getStringExtra(CustomDialog.EXTRA_MESSAGE));

        // Unknown users get their own operation rather than the generic error.
        assertEquals("unregisteredUser", refusal(main, "senki@example.hu", "valami1").getStringExtra(CustomDialog.EXTRA_OPERATION));

        Intent denied = refusal(main, "tiltott@example.hu", "tiltott1");
        assertEquals(main.getString(R.string.accessDenied), denied.getStringExtra(CustomDialog.EXTRA_MESSAGE));

        // Starts a new server whose data raises the minimum mobile version, so the app's version
        // counts as too old. A JSON error is rethrown unchecked to fit the lambda.
        AppHost.startServer(AppHost.dataFile("newer-minimum", d -> {
            try {
                d.put("minMobileVersion", "0.8.0");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
        // Needed after startServer so that the next login reaches the new server.
        AppHost.pointAppAtServer();
        assertEquals("unsupportedMobileVersion",
                refusal(main, "kovacs.janos@example.hu", "titok123").getStringExtra(CustomDialog.EXTRA_OPERATION));

        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the connectivity manager reports being offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The no-network message is expected when the screen resumes, not at once.
        controller.pause().resume(); // back from the dialog
        assertTrue(AppHost.waitFor(() -> main.getString(R.string.networkUnavailable).equals(AppHost.latestToast()), 10000));
    }
}
