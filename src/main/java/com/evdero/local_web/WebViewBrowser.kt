/*
 * Configures the host's WebView for the game and forwards Activity pause and resume to the page.
 * Navigations inside the base URL are loaded again with locale and androidStore query parameters,
 * and all other URLs go to owner.openExternalPage. Finishing any page load hides the splash
 * screen. onPause and onResume call lifecycle hooks on the page's FRVR object only when that
 * global exists.
 */
package com.evdero.local_web

import android.net.Uri
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.evdero.baseutils.IGameDelegate

class WebViewBrowser(val owner: IGameDelegate, storeFlavour: String, val debug: Boolean) {
    val browser: WebView = owner.getBrowser()

    fun loadUrl(url: String?) {
        // The load is posted to the main thread, and a null url throws only when the posted block
        // runs.
        owner.runOnMainThread {
            browser.loadUrl(url!!)
        }
    }

    init {
        browser.webChromeClient = object : WebChromeClient() {
            // Swallows page console output
            override fun onConsoleMessage(message: ConsoleMessage): Boolean {
                return true
            }
        }
        browser.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // This runs after every page load, not only the first one, so hideSplashScreen is
                // called repeatedly.
                owner.hideSplashScreen()
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val notRedirect: Boolean
                val urlString: String = request?.url.toString()
                // The check is a plain string prefix match against the base URL, so any URL that
                // does not start with it is treated as external.
                if (!urlString.startsWith(owner.getBaseUrl())) {

                    //Open all urls outside of base site as an external webpage and return true so the browser doesn't open them
                    owner.openExternalPage(
                        request?.url.toString()
                    )
                    // Returning true stops the WebView from loading the external URL itself.
                    notRedirect = true
                } else {

                    var locale = owner.getCurrentSystemLocale();
                    // Same-site navigations are loaded again with locale and androidStore query
                    // parameters appended, in place of the original URL.
                    var newUrl =
                        Uri.parse(request!!.url.toString()).buildUpon()
                            .appendQueryParameter("locale", locale)
                            .appendQueryParameter("androidStore", storeFlavour).build();

                    browser.loadUrl(newUrl.toString())
                    notRedirect = true
                }
                return notRedirect
            }
        }
        val webSettings: WebSettings = browser.getSettings()
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.setDatabaseEnabled(true)

        if (debug) {
            // This is a static WebView setting, so it enables remote debugging for every WebView
            // in the process.
            WebView.setWebContentsDebuggingEnabled(true)
        }
    }

    fun onPause() {
        // Evaluating "FRVR" returns the string "null" when the global is missing, and then no hook
        // runs and the WebView itself is not paused.
        browser.evaluateJavascript("FRVR", { value: String? ->
            if (value != null && value != "null") {
                browser.evaluateJavascript(
                    "FRVR.lifecycle.onAudioSuspend()", { value: String -> }
                )
                browser.evaluateJavascript(
                    "FRVR.lifecycle.onGamePause()", { value: String -> }
                )
                // The WebView is paused only in the callback of the last hook, after
                // onAudioSuspend, onGamePause and onSuspend have been queued in that order.
                browser.evaluateJavascript(
                    "FRVR.lifecycle.onSuspend()", { value: String? -> browser.onPause() }
                )
            }
        })
    }

    fun onResume() {
        if (browser != null) {
            browser.evaluateJavascript("FRVR", { value: String? ->
                if (value != null && value != "null") {
                    // The WebView is resumed before the hooks run so that they can execute,
                    // followed by onResume and then onAudioResume.
                    browser.onResume()
                    browser.evaluateJavascript(
                        "FRVR.lifecycle.onResume()", { value: String? -> }
                    )
                    browser.evaluateJavascript(
                        "FRVR.lifecycle.onAudioResume()", { value: String? -> }
                    )
                }
            })
        }
    }

}
