package hu.quavozo.ontrack.ontrackmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import hu.quavozo.ontrack.ontrackmobile.AppHost;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.activities.MainActivity;
import hu.quavozo.ontrack.ontrackmobile.ui.login.EmailPasswordInputActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J2: e-mail and password login from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class EmailLoginTest {
    @Test
    public void driverLogsInAndSeesTheRunChooser() throws Exception {
        MainActivity main = AppHost.launch().get();
        main.findViewById(R.id.bEmailLogin).performClick();
        ActivityController<EmailPasswordInputActivity> input = AppHost.next(main, EmailPasswordInputActivity.class);
        ((EditText) input.get().findViewById(R.id.email)).setText("kovacs.janos@example.hu");
        ((EditText) input.get().findViewById(R.id.password)).setText("titok123");
        input.get().findViewById(R.id.login).performClick();
        AppHost.returnResult(main, input);

        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.bChooseVehicleShipment).getVisibility() == View.VISIBLE, 20000));
        assertEquals("Kovács János\n(Minta Fuvar Kft.)", ((TextView) main.findViewById(R.id.name)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.bReceiptOfGoods).getVisibility());
    }
}
