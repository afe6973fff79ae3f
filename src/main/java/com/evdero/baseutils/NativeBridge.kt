/*
 * Sends results and events from Kotlin into the page's JavaScript by building a call to a global
 * notifyResult or notifyEvent function and evaluating it in the WebView. Success results are
 * wrapped as {"result": value} and errors as {"error": {"name", "message"}}, then serialized with
 * Gson. Events carry their details plus an "_event" key. Every evaluation is posted to the view,
 * so it runs on the UI thread whichever thread calls in.
 */
package com.evdero.baseutils

import android.util.Log
import android.webkit.WebView

import com.google.gson.Gson

/**
 * class allowing to use a bridge between the Android WebView and the Javascript Webview
 * on the Android side, calling NativeBridge functions in this class will call JS code
 */
class NativeBridge(private val browser: WebView) {

    /**
     * callback for successful call
     */
    fun <T: Any> callbackSuccess(callbackId: String, value: T) {
        val map = HashMap<String, Any>()
                .apply {
                    put("result", value)
                }
        return callback(callbackId, map)
    }

    /**
     * callback for unsuccessful call
     */
    fun callbackError(callbackId: String, name: String, message: String) {
        val map = HashMap<String, Any>()
                .apply {
                    put("error", HashMap<String, String>()
                            .apply {
                                put("name", name)
                                put("message", message)
                            })
                }
        return callback(callbackId, map)
    }

    private fun <T> callback(callbackId: String, value: T) {
        callback(callbackId, convertToJSON(value))
    }

    private fun callback(callbackId: String, value: String) {
        // The id becomes a JS string literal and the JSON text is inserted unquoted, so the page
        // receives it as an object literal. For example, id "7" with value true yields
        // notifyResult("7", {"result":true}).
        val js = "window.FRVR.bootstrapper.bootstrapper.nativeBridge.notifyResult(\"${callbackId}\", ${value})"
        browser.post {
            browser.evaluateJavascript(js) {
                Log.d("FRVR-NativeBridge", it)
            }
        }
    }

    private fun event(callbackId: String, value: String) {
        val js = "window.FRVR.bootstrapper.bootstrapper.nativeBridge.notifyEvent(\"${callbackId}\", ${value})"
        browser.post {
            browser.evaluateJavascript(js) {
                Log.d("FRVR-NativeBridge", it)
            }
        }
    }

    private fun <T : Any> convertToJSON(value: T?): String {
        val converted = Gson().toJson(value)
        Log.d("FRVR-NativeBridge", "json string:" + converted)
        return converted
    }

    fun fireEvent(event: String, details: Map<String, Any> = mapOf()) {
        // The details are copied, so the caller's map is left unchanged. An "_event" key already
        // in details is overwritten by the event name, and that name is also the id passed to
        // notifyEvent.
        val detailsWithEvent  = details.toMutableMap().apply { put("_event", event) }
        val detailsWithEventJSON = Gson().toJson(detailsWithEvent)
        return event(event, detailsWithEventJSON)
    }
}
