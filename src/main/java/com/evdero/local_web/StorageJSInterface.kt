/*
 * Backs page key-value storage with the Preferences helper, keyed on the owning Activity.
 */
package com.evdero.local_web

import android.app.Activity
import android.webkit.JavascriptInterface
import com.evdero.baseutils.Preferences

class StorageJSInterface(private val owner: Activity) {

    @JavascriptInterface
    fun setValue(key: String?, value: String?) {
        Preferences.setString(owner, key, value)
    }

    @JavascriptInterface
    fun getValue(key: String?): String? {
        // A null key throws NullPointerException here and in deleteKey, while setValue passes
        // nulls through as they are.
        return Preferences.getString(owner, key!!)
    }

    @JavascriptInterface
    fun deleteKey(key: String?) {
        Preferences.removeString(owner, key!!)
    }

}
