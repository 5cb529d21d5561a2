package hu.quavozo.ontrack.ontrackmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import hu.quavozo.ontrack.ontrackmobile.AppHost;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J1: the start screen with its login buttons and version, and the offer of a newer version. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startScreenOffersUpdateWhenServerHasNewerVersion() throws Exception {
        AppHost.startServer(AppHost.dataFile("newer-version", d -> {
            try {
                d.put("latestMobileVersion", "0.8.0");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
        MainActivity main = AppHost.launch().get();

        assertEquals("0.7.433", ((TextView) main.findViewById(R.id.versionText)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bEmailLogin).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bGoogleLogin).getVisibility());
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.newVersionAvailable), shadowOf(offer).getMessage().toString());
    }
}
