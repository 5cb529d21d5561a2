/*
 * Opens the developer settings by tapping the version text on the start screen, then writes a new
 * host address into the settings fragment's preference. Changing it restarts the app, which ends
 * the process with System.exit. So the write runs with exit forbidden, and the SecurityException
 * it raises is swallowed. Afterwards the new address must be in effect and a MainActivity start
 * must be queued.
 */
package hu.quavozo.ontrack.ontrackmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragment;

import hu.quavozo.ontrack.ontrackmobile.AppHost;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.activities.DeveloperSettingsActivity;
import hu.quavozo.ontrack.ontrackmobile.activities.MainActivity;
import hu.quavozo.ontrack.ontrackmobile.utils.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J8: the developer settings override the server address and restart the app. */
@RunWith(RobolectricTestRunner.class)
public class DeveloperSettingsTest {
    @Test
    public void hostAddressOverridesTheServerAndRestarts() throws Exception {
        MainActivity main = AppHost.launch().get();
        main.findViewById(R.id.versionText).performClick();
        ActivityController<DeveloperSettingsActivity> settings = AppHost.next(main, DeveloperSettingsActivity.class);
        // This PreferenceFragment is the platform-fragment variant, so it is looked up through
        // getFragmentManager rather than the support manager.
        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(R.id.settings_frame);
        EditTextPreference host = fragment.findPreference("KEY_HOST_ADDRESS");
        AppHost.forbidExit();
        try {
            host.setText("http://127.0.0.1:1");
        } catch (SecurityException exit) {
            // Common.restartApp ends the process with System.exit, which the host forbids here.
        } finally {
            // Exit is allowed again in finally, so a failed assertion cannot leave exit forbidden
            // for code that runs later.
            AppHost.allowExit();
        }
        assertEquals("http://127.0.0.1:1", SPUtils.getServerAddress());
        // The restart intent is recorded by the application's shadow as its next started activity,
        // not by the settings activity.
        Intent restart = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }
}
