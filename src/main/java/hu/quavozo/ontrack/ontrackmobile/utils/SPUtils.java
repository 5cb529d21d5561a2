/*
 * Static helpers over the app's default SharedPreferences, plus a small message store built on top
 * of them. Every public method that touches preferences first calls initSharedPreferences, which
 * creates the preferences and the editor lazily from Common.context. Without a context, writes
 * report false, reads return the caller's default and the message list is empty. Messages are JSON
 * strings saved under keys of the form MESSAGE_<random>_<milliseconds>, and getTimeSortedMessages
 * reads them back ordered by that time suffix.
 */
package hu.quavozo.ontrack.ontrackmobile.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import hu.quavozo.ontrack.ontrackmobile.Common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class SPUtils {
    private static SharedPreferences sharedPreferences;
    /**
     * Created once and reused for every write; each write commits synchronously.
     */
    private static SharedPreferences.Editor sharedPrefEditor;
    private static final String MESSAGE = "MESSAGE_";
    private static final Random random = new Random();

    public static boolean hasMessages() {
        if (initSharedPreferences()) {
            for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet()) {
                // Only the key prefix is checked here; the stored value is not parsed.
                if (entry.getKey().startsWith(MESSAGE)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static List<Map.Entry<String, JSONObject>> getTimeSortedMessages() {
        if (initSharedPreferences()) {
            Map<String, ?> mapEntity = sharedPreferences.getAll();
            Map<String, JSONObject> jOchatOne = new HashMap<>();
            for (Map.Entry<String, ?> entry : mapEntity.entrySet()) {
                if (entry.getKey().startsWith(MESSAGE)) {
                    try {
                        // Values under the prefix are read as strings because saveMessage stores
                        // them with putString.
                        JSONObject jObject = new JSONObject((String) entry.getValue());
                        jOchatOne.put(entry.getKey(), jObject);
                    } catch (JSONException e) {
                        // A value that is not valid JSON is deleted, so later reads do not try to
                        // parse it again.
                        removeFromSP(entry.getKey());
                        e.printStackTrace();
                    }
                }
            }
            final List<Map.Entry<String, JSONObject>> timeSortedEntries = new ArrayList<>(jOchatOne.entrySet());
            // Sorts by the digits after the last underscore, e.g. MESSAGE_42_1000 comes before
            // MESSAGE_7_2000 whatever the random part is.
            Collections.sort(timeSortedEntries, (e1, e2) -> Long.valueOf(e1.getKey().substring(e1.getKey().lastIndexOf('_') + 1))
                    .compareTo(Long.valueOf(e2.getKey().substring(e2.getKey().lastIndexOf('_') + 1))));
            return timeSortedEntries;
        }
        return new ArrayList<>();
    }

    public static boolean saveMessage(JSONObject jsonChatOne) {
        return refreshVariableInSP(getKey(), jsonChatOne.toString());
    }

    private static String getKey() {
        // The random number from 0 to 99 gives keys saved in the same millisecond different names,
        // unless both draws match.
        return MESSAGE + random.nextInt(100) + "_" + new Date().getTime();
    }


    public static boolean refreshVariableInSP(String variableName, String variableValue) {
        if (initSharedPreferences()) {
            // The result of commit() is ignored, so true only means the preferences were
            // available.
            sharedPrefEditor.putString(variableName, variableValue).commit();
            return true;
        }
        return false;
    }


    public static boolean refreshVariableInSP(String variableName, boolean variableValue) {
        if (initSharedPreferences()) {
            sharedPrefEditor.putBoolean(variableName, variableValue).commit();
            return true;
        }
        return false;
    }


    public static String getStringFromSP(String variableName, String defaultValue) {
        if (initSharedPreferences()) {
            try {
                // Falls back to the default when reading fails, e.g. when the value stored under
                // this name is not a string.
                defaultValue = sharedPreferences.getString(variableName, defaultValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }

    public static boolean getBooleanFromSP(String variableName, boolean defaultValue) {
        if (initSharedPreferences()) {
            try {
                defaultValue = sharedPreferences.getBoolean(variableName, defaultValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }

    public static void removeFromSP(String variableName) {
        if (initSharedPreferences()) {
            sharedPrefEditor.remove(variableName).commit();
        }
    }

    /**
     * Returns false only when there is no context; once created, the preferences and editor stay
     * in static fields.
     */
    private static boolean initSharedPreferences() {
        if (Common.context == null) {
            return false;
        }
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Common.context);
        }
        if (sharedPrefEditor == null) {
            sharedPrefEditor = sharedPreferences.edit();
            sharedPrefEditor.commit();
        }
        return true;
    }

    public static String getServerAddress() {
        // The stored host is used only in debug mode; otherwise the fixed address is returned, and
        // it is also the default when no host is stored.
        return getBooleanFromSP("KEY_DEBUG_MODE", false) ?
                getStringFromSP("KEY_HOST_ADDRESS", "https://app-backend.example") :
                "https://app-backend.example";
    }
}
