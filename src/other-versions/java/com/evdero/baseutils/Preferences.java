/*
 * Exposes one activity's private SharedPreferences to JSCall requests, with typed setters, getters
 * that also report whether the key exists, and removal. init must run first, since every method
 * uses the settings field it sets.
 */
package com.evdero.baseutils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.evdero.shared.JSCall;

import java.util.HashMap;

public class Preferences {

    private static SharedPreferences settings;

    public static void init(final Activity activity) {
        // Uses the activity's own preferences file, so the stored values are tied to that activity
        // class.
        settings = activity.getPreferences(Activity.MODE_PRIVATE);
    }

    public static void setBool(JSCall call) {
        // A missing key argument falls back to the empty string key; apply writes to disk
        // asynchronously.
        settings.edit().putBoolean(call.getString("key", ""), call.getBool("value", false)).apply();
    }

    public static void setLong(JSCall call) {
        settings.edit().putLong(call.getString("key", ""), call.getLong("value", 0)).apply();
    }

    public static void setFloat(JSCall call) {
        settings.edit().putFloat(call.getString("key", ""), call.getFloat("value", 0)).apply();
    }

    public static void setString(JSCall call) {
        settings.edit().putString(call.getString("key", ""), call.getString("value", "")).apply();
    }


    public static void getBool(JSCall call) {
        HashMap<String, Object> response = new HashMap<>();
        String key = call.getString("key", "");
        response.put("result", settings.getBoolean(key, false));
        // keyFound separates a stored false from a missing key, since both give result false.
        response.put("keyFound", settings.contains(key));
        call.done(response);
    }

    public static void getLong(JSCall call) {
        HashMap<String, Object> response = new HashMap<>();
        String key = call.getString("key", "");
        response.put("keyFound", settings.contains(key));

        // Example: a key saved earlier as int 7 makes getLong throw ClassCastException; the
        // fallback returns 7 and rewrites the entry as long 7 so later reads succeed.
        try {
            response.put("result", settings.getLong(key, 0));
        } catch (ClassCastException ex) {
            int resultDefault = settings.getInt(key, 0);
            settings.edit().putLong(key, resultDefault).apply(); // over write with long type 
            response.put("result", resultDefault);
        }

        call.done(response);
    }

    public static void getFloat(JSCall call) {
        HashMap<String, Object> response = new HashMap<>();
        String key = call.getString("key", "");
        response.put("result", settings.getFloat(key, 0));
        response.put("keyFound", settings.contains(key));
        call.done(response);
    }

    public static void getString(JSCall call) {
        HashMap<String, Object> response = new HashMap<>();
        String key = call.getString("key", "");
        response.put("result", Preferences.getStringSafe(key, settings));
        response.put("keyFound", settings.contains(key));
        call.done(response);
    }


    public static void remove(JSCall call) {
        // Removing an absent key leaves the preferences unchanged.
        settings.edit().remove(call.getString("key", "")).apply();
    }


    // Helpers

    @NonNull
    private static String getStringSafe(@NonNull String key, @NonNull SharedPreferences preferences) {
        // Returns the empty string when the key is missing, and toString of any other stored type,
        // so a stored long 42 becomes "42".
        String result = "";
        // Reads through getAll so that no typed getter can throw ClassCastException.
        Object val = preferences.getAll().get(key);

        if (val instanceof String) {
            result = (String) val;
        } else {
            if (val != null) {
                Log.w("Preferences", "Asking for String, but stored was: " + val.getClass() + ". Casting it to String.");
                result = val.toString();
            } else {
                Log.w("Preferences", "Asking for key:" + key + " but not found.");
            }
        }
        return result;
    }


}
