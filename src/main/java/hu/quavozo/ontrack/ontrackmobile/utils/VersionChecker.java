/*
 * Background task that fetches the app version published by the server and returns it as a string.
 * doInBackground builds the address from the server address kept by SPUtils, reads the JSON reply
 * with Gson into a map and returns its version entry. Any failure or a missing entry gives an
 * empty string.
 */
package hu.quavozo.ontrack.ontrackmobile.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Map;

/**
 * Class to get the current app version from the server
 */
public class VersionChecker extends AsyncTask<String, String, String> {

    @Override
    protected String doInBackground(String... params) {
        try {
            String versionUrl = SPUtils.getServerAddress() + "/api/mobile-app-version/";

            URL url = new URL(versionUrl);
            Log.d("VERSION", "Getting current version: " + url);
            // Closing the reader also closes the stream opened on the URL.
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(url.openStream()))) {
                // For a raw Map, Gson turns JSON numbers into Double, so a numeric version 3 comes
                // back as "3.0"; a string version is returned unchanged.
                Map versionMap = new Gson().fromJson(bufferedReader, Map.class);
                Object version = versionMap.get("version");

                return version != null ? version.toString() : "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
