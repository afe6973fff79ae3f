/*
 * Routes page log messages to Android logcat under one fixed tag, with each method choosing a
 * priority. A null message is dropped rather than logged, and log and debug both write at debug
 * level.
 */
package com.evdero.local_web

import android.util.Log
import android.webkit.JavascriptInterface

class LoggerJSInterface {

    @JavascriptInterface
    fun log(msg: String?) {
        if (msg != null) {
            Log.d(TAG, msg)
        }
    }

    @JavascriptInterface
    fun err(msg: String?) {
        if (msg != null) {
            Log.e(TAG, msg)
        }
    }

    @JavascriptInterface
    fun warn(msg: String?) {
        if (msg != null) {
            Log.w(TAG, msg)
        }
    }

    @JavascriptInterface
    fun debug(msg: String?) {
        if (msg != null) {
            Log.d(TAG, msg)
        }
    }

    @JavascriptInterface
    fun info(msg: String?) {
        if (msg != null) {
            Log.i(TAG, msg)
        }
    }

    companion object {
        /**
         * All messages share this tag, so filtering logcat on it shows only output from the page.
         */
        val TAG = "GameStudio-Web"
    }
}
