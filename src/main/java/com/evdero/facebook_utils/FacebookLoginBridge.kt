/*
 * Exposes login state, login and logout to JavaScript in a web view. Each method takes a callback
 * id and answers through the native bridge's success callback once the login helper responds.
 */
package com.evdero.facebook_utils

import android.app.Activity
import android.webkit.JavascriptInterface

import com.evdero.baseutils.NativeBridge

class FacebookLoginBridge(
    private val activity: Activity,
    private val nativeBridge: NativeBridge,
    private val facebookLogin: FacebookLogin = FacebookLogin(),
) {
    @JavascriptInterface
    fun isLoggedIn(callbackId: String) {
        facebookLogin.getAuthToken { authToken ->
            val isLoggedIn = authToken != null
            nativeBridge.callbackSuccess(callbackId, isLoggedIn)
        }
    }

    @JavascriptInterface
    fun getAutoLoginSignature(callbackId: String) {
        // Reports only whether a token exists, the same boolean as isLoggedIn, not a signature
        // value.
        facebookLogin.getAuthToken { authToken ->
            val response = authToken != null
            nativeBridge.callbackSuccess(callbackId, response)
        }
    }

    @JavascriptInterface
    fun login(permissions: String, callbackId: String) {
        facebookLogin.login(permissions, activity) { response ->
            nativeBridge.callbackSuccess(callbackId, response!!)
        }
    }

    @JavascriptInterface
    fun logout(callbackId: String) {
        facebookLogin.logout()
        // Sent right after logout returns, without waiting on any callback.
        nativeBridge.callbackSuccess(callbackId, true)
    }
}
