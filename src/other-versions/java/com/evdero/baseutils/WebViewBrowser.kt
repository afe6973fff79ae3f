/*
 * Hosts the page in the activity's full-screen WebView and bridges it both ways. Native code
 * drives the page through loadUrl and executeJavascript, which hop onto the UI thread. The page
 * calls back through postMessage on the androidwrapper object, which forwards each string to the
 * activity. The constructor installs the clients, the bridge and the settings that let scripts and
 * storage work. Lifecycle pauses and resumes go straight to the WebView.
 */
package com.evdero.baseutils

import android.annotation.SuppressLint
import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

@SuppressLint("SetJavaScriptEnabled")
class WebViewBrowser(activity: BaseActivity) : BaseBrowser() {

    private val browser: WebView = activity.findViewById(R.id.fullscreen_content_web)
    private val activity : BaseActivity

    init {
        this.activity = activity
        browser.webViewClient = FRVRWebViewClient(activity)
        // The page reaches the bridge as the global androidwrapper, so this name must match what
        // its scripts call.
        browser.addJavascriptInterface(JavaScriptInterface(activity), "androidwrapper")
        browser.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(message: ConsoleMessage): Boolean {
                // consume JavaScript console messages so they are not logged
                return true
            }
        }
        browser.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // URLs containing the local host are reloaded with locale and store parameters
                // added, in place of the original URL. Returning true blocks every other URL.
                return if (url.contains("http://127.0.0.1")) {
                    val locale = activity.getString(R.string.jsLocale)
                    val updateURL = Uri
                        .parse("" + request.url)
                        .buildUpon()
                        .appendQueryParameter("locale", locale)
                        .appendQueryParameter("androidStore", "google")
                        .build()
                    browser.loadUrl(updateURL.toString())
                    true
                } else {
                    true
                }
            }
        }
        val browserSettings = browser.settings
        browserSettings.javaScriptEnabled = true
        // Gives the page localStorage and sessionStorage.
        browserSettings.domStorageEnabled = true
        browserSettings.databaseEnabled = true
    }

    override fun loadUrl(url: String) {
        // WebView methods must run on the UI thread, while callers may be on any thread.
        activity.runOnUiThread { browser.loadUrl(url) }
    }

    override fun executeJavascript(javascript: String) {
        // The null callback discards whatever value the script evaluates to.
        activity.runOnUiThread { browser.evaluateJavascript(javascript, null) }
    }

    override fun getView(): View? {
        return browser
    }

    override fun onPause() {
        browser.onPause()
    }

    override fun onResume() {
        browser.onResume()
    }

    private class JavaScriptInterface(val activity: BaseActivity) {
        @SuppressLint("JavascriptInterface")
        @JavascriptInterface
        fun postMessage(message: String) {
            // JavascriptInterface methods run on a WebView background thread, so an exception from
            // gotMessage is caught and logged here rather than thrown back into the bridge.
            try {
                activity.gotMessage(message)
            } catch (t: Exception) {
                Log.e("gotMessage", t.message, t)
            }
        }
    }
}
