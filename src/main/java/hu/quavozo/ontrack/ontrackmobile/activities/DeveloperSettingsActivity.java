/*
 * Hosts the developer settings fragment and reacts to its changes. While the activity is resumed
 * it listens to the default shared preferences and copies a changed debug-mode flag or host
 * address into the store behind SPUtils. It then restarts the app so the value takes effect. The
 * listener is added in onResume and removed in onPause, so changes are only handled while the
 * screen is in front.
 */
package hu.quavozo.ontrack.ontrackmobile.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import hu.quavozo.ontrack.ontrackmobile.Common;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.fragments.DeveloperSettingsFragment;
import hu.quavozo.ontrack.ontrackmobile.utils.SPUtils;

public class DeveloperSettingsActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.developer_settings_activity);

        getFragmentManager()
                .beginTransaction()
                .replace(R.id.settings_frame, new DeveloperSettingsFragment())
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Toggling debug mode always restarts. A host change always stores the new value but
        // restarts only when the debug flag read back through SPUtils is true.
        if (key.equals("KEY_DEBUG_MODE")) {
            SPUtils.refreshVariableInSP(
                    "KEY_DEBUG_MODE",
                    sharedPreferences.getBoolean("KEY_DEBUG_MODE", false)
            );
            Common.restartApp();
        } else if (key.equals("KEY_HOST_ADDRESS")) {
            // The string literal is the default used when no host address has been stored yet.
            SPUtils.refreshVariableInSP("KEY_HOST_ADDRESS", sharedPreferences.getString("KEY_HOST_ADDRESS", "https://app-host.example"));
            if (SPUtils.getBooleanFromSP("KEY_DEBUG_MODE", false)) {
                Common.restartApp(); //csak akkor indítsuk újra, ha fejlesztő módban vagyunk
            }
        }
    }
}
