/*
 * Returns the device advertising id to page JavaScript, read through GoogleAdsConfiguration using
 * the owner as an Activity.
 */
package com.evdero.local_web

import android.app.Activity
import android.webkit.JavascriptInterface
import com.evdero.admob.GoogleAdsConfiguration
import com.evdero.baseutils.IGameDelegate

class BootstrapperJSInterface(private val owner: IGameDelegate) {

    @JavascriptInterface
    fun retrieveAdvertisingId() : String {
        return GoogleAdsConfiguration.getIDFA(owner as Activity)
    }
}
