/*
 * Declares what a host must give the game code: user-facing actions, purchase handling, locale and
 * base URL values, the WebView, and a way to run work on the main thread.
 */
package com.evdero.baseutils

import android.webkit.WebView

interface IGameDelegate {
    fun handlePurchase(purchase: Any, price: String, currencyCode: String)
    fun showToast(msg: String)
    fun openExternalPage(url: String)
    fun hideSplashScreen()
    fun getCurrentSystemLocale(): String
    fun getBaseUrl(): String
    fun getBrowser(): WebView
    fun runOnMainThread(runnable: Runnable)
}
