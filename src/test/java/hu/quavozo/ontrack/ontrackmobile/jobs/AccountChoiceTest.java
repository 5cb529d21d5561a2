/*
 * Logs in as a user with two accounts, waits for the chooser dialog and picks the second entry.
 * The start screen must then show that account's name and company. It then opens another chooser
 * directly through AccountSelector and dismisses it without a pick, which must bring the
 * communication service to its logged-out status.
 */
package hu.quavozo.ontrack.ontrackmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import hu.quavozo.ontrack.ontrackmobile.AppHost;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.activities.MainActivity;
import hu.quavozo.ontrack.ontrackmobile.models.LoginData;
import hu.quavozo.ontrack.ontrackmobile.services.CommunicationService;
import hu.quavozo.ontrack.ontrackmobile.services.managers.CommunicationServiceManager;
import hu.quavozo.ontrack.ontrackmobile.utils.AccountSelector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J4: a user with two accounts chooses one (AccountSelector, account selection). */
@RunWith(RobolectricTestRunner.class)
public class AccountChoiceTest {
    @Test
    public void userChoosesTheSecondAccount() throws Exception {
        MainActivity main = AppHost.launch().get();
        AppHost.loginWithEmail(main, "nagy.eva@example.hu", "jelszo99");
        // Polls for up to 20 s because login runs through the service asynchronously; the latest
        // dialog is non-null only once the chooser appears.
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser's content view is a ListView with one row per account in the login data.
        ListView accounts = (ListView) shadowOf(chooser).getView();
        assertEquals(2, accounts.getAdapter().getCount());
        // Index 1 is the second account; the label check below shows which account was taken.
        shadowOf(accounts).performItemClick(1);

        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.bChooseVehicleShipment).getVisibility() == View.VISIBLE, 20000));
        // The name view holds the person's name, then on a second line the chosen account's
        // company in parentheses.
        assertEquals("Nagy Éva\n(Második Fuvar Kft.)", ((TextView) main.findViewById(R.id.name)).getText().toString());

        // a later chooser closed without a pick logs out, whatever the earlier pick was
        AccountSelector.selectAccount(main, new Gson().fromJson("{\"accounts\":[{\"id\":\"a1\"},{\"id\":\"a2\"}]}", LoginData.class), account -> { });
        // A new dialog instance shows that selectAccount opened its own chooser. The callback is
        // empty, so the logout below can only come from the dismissal.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != chooser);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertTrue(AppHost.waitFor(() -> CommunicationServiceManager.getInstance().getConnectionStatus()
                == CommunicationService.CONNECTION_STATUS_LOGGED_OUT, 20000));
    }
}
