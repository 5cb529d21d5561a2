/*
 * Shows the developer preference screen by loading the developer_settings XML into this fragment
 * under the given root key.
 */
package hu.quavozo.ontrack.ontrackmobile.fragments;

import android.os.Bundle;

import androidx.preference.PreferenceFragment;

import hu.quavozo.ontrack.ontrackmobile.R;

public class DeveloperSettingsFragment extends PreferenceFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.developer_settings, rootKey);
    }

}
