/*
 * Shows a GPS error screen whose button opens the system location-source settings and closes this
 * screen, so it is no longer on the back stack when the user leaves the settings.
 */
package hu.quavozo.ontrack.ontrackmobile.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import hu.quavozo.ontrack.ontrackmobile.R;

public class GPSErrorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps_error);
    }

    /**
     * Megnyitja a GPS beállítás oldalt
     *
     * @param view gomb
     */
    public void openGPSSettings(View view) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
        finish();
    }
}
