/*
 * Logs in with e-mail and password from the start screen and waits until the run-chooser button is
 * visible. The name view then shows the person's name above the company, and the receipt-of-goods
 * button stays hidden for this user.
 */
package hu.quavozo.ontrack.ontrackmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import hu.quavozo.ontrack.ontrackmobile.AppHost;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2: e-mail and password login from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class EmailLoginTest {
    @Test
    public void driverLogsInAndSeesTheRunChooser() throws Exception {
        MainActivity main = AppHost.launch().get();
        AppHost.loginWithEmail(main, "kovacs.janos@example.hu", "titok123");

        // Waits up to 20 s because the login reply arrives asynchronously.
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.bChooseVehicleShipment).getVisibility() == View.VISIBLE, 20000));
        assertEquals("Kovács János\n(Minta Fuvar Kft.)", ((TextView) main.findViewById(R.id.name)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.bReceiptOfGoods).getVisibility());
    }
}
