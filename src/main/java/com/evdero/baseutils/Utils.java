/*
 * Recursively copies a JSONObject into an Android Bundle, choosing the typed put call from each
 * value's runtime class so that nested objects become nested Bundles.
 */
package com.evdero.baseutils;

import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    public static Bundle convertJsonToBundle(JSONObject json){
        Bundle bundle = new Bundle();

        try {
            for (Iterator<String> iter = json.keys(); iter.hasNext();) {
                String key = iter.next();
                Object val = json.get(key);
                // The case is chosen by simple class name: an Integer 1 under key "a" goes through
                // putInt, and a nested object under "b" becomes a child Bundle.
                switch (val.getClass().getSimpleName()){
                    case "String":
                        bundle.putString(key, (String)val);
                        break;
                    case "Long":
                        bundle.putLong(key, (Long)val);
                        break;
                    case "Integer":
                        bundle.putInt(key, (Integer)val);
                        break;
                    case "Boolean":
                        bundle.putBoolean(key, (Boolean)val);
                        break;
                    case "Float":
                        bundle.putFloat(key, (Float)val);
                        break;
                    case "Double":
                        bundle.putDouble(key, (Double)val);
                        break;
                    case "JSONObject":
                        bundle.putBundle(key, convertJsonToBundle((JSONObject)val));
                        break;
                    default:
                        // Any other type, such as a JSONArray, is stored as the string of its
                        // class name rather than its contents.
                        bundle.putString(key, val.getClass().getSimpleName());
                        break;
                }
            }
        } catch (JSONException e) {
            // The catch sits outside the loop, so an exception ends the copy and the Bundle built
            // so far is still returned.
            e.printStackTrace();
        }

        return bundle;
    }
}
