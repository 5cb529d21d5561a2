/*
 * Taps the Google login button and waits for the account picker the activity starts for a result.
 * It answers with an OK result that names a Google account. The app then finishes sign-in, and the
 * start screen must show the run-chooser button and that account's name with its company.
 */
package hu.quavozo.ontrack.ontrackmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import hu.quavozo.ontrack.ontrackmobile.AppHost;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J3: Google-account login through the account picker and the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GoogleLoginTest {
    @Test
    public void googleAccountLogsIn() throws Exception {
        MainActivity main = AppHost.launch().get();
        main.findViewById(R.id.bGoogleLogin).performClick();
        // Peeking leaves the request in place; the following get removes it so its intent can be
        // passed back in receiveResult.
        assertTrue(AppHost.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 10000));
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        // receiveResult delivers the reply for that same intent, as the picker would, with the
        // account name under AccountManager's standard key.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "szabo.peter@gmail.com"));

        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.bChooseVehicleShipment).getVisibility() == View.VISIBLE, 20000));
        assertEquals("Szabó Péter\n(Minta Fuvar Kft.)", ((TextView) main.findViewById(R.id.name)).getText().toString());
    }
}
