/*
 * Stores and reads strings in the activity's private preferences. Writes use apply, so they are
 * saved asynchronously. Reads turn a stored value of another type into its toString text instead
 * of failing.
 */
package com.evdero.baseutils

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Log

object Preferences {
    fun setString(activity: Activity, key: String?, value: String?) {
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }
    
    fun getString(activity: Activity, key: String): String? {
        val preferences = activity.getPreferences(Context.MODE_PRIVATE)
        return getStringSafe(key, preferences)
    }

    fun removeString(activity: Activity, key: String?) {
        activity.getPreferences(Context.MODE_PRIVATE).edit().remove(key).apply()
    }

    private fun getStringSafe(key: String, sharedPreferences: SharedPreferences): String? {
        try {
            // Every entry is scanned rather than calling getString. A non-String value such as the
            // Int 5 comes back as "5" with a warning. A missing key, or a null value whose !!
            // throws and is caught, yields null.
            for ((mapKey, mapValue) in sharedPreferences.all) {
                if (mapKey == key) {
                    val value = mapValue!!
                    return if (value is String)
                        value
                    else {
                        Log.w("Preferences", "Asking for String, but stored was: ${value::class.java}")
                        value.toString()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}
