/*
 * Loads a consent page in a WebView and turns the page's script messages into Kotlin callbacks.
 * The init block enables JavaScript, installs ConsentPageWebClient and the JSConsentMessage
 * bridge, then loads pageUrl. Failures to load the page, HTTP errors and SSL errors go from the
 * client to onError and trigger one reload. Parsed page messages reach onShowRequested or
 * onConsentResponse, depending on their event status.
 */
package com.evdero.baseutils

import android.content.Context
import android.net.http.SslError
import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

// WebView that handles consent checking / telling UI to open
class ConsentWebView(context: Context, var forceShow: Boolean, val onShowRequested: () -> Unit, val onConsentResponse: ((trigger: ConsentTrigger, consent: Consent) -> Unit)?, val onError: (errorMessage: String) -> Unit, pageUrl: String="https://publisher.example/gdpr/cookiepro.html") : WebView(context) {
    private val consentPageWebClient: ConsentPageWebClient
    private val consentMessage: JSConsentMessage
    /**
     * Set on the first error and never cleared, so at most one reload happens.
     */
    private var reloaded = false

    init {
        this.settings.javaScriptEnabled = true
        webViewClient = WebViewClient()
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        this.consentMessage = JSConsentMessage(onShowRequested, onConsentResponse, onError)
        // Page script reaches the bridge as the global object parent, for example
        // parent.postMessage(json, listeners), and only its @JavascriptInterface method is
        // callable.
        this.addJavascriptInterface(consentMessage, "parent")
        // Load errors go to onError, are logged, and then the page is reloaded once, so a page
        // that keeps failing, as when offline, is not reloaded without end.
        this.consentPageWebClient = ConsentPageWebClient(false) { errorMessage ->
            onError(errorMessage)
            Log.e("ConsentWebview", "consentPageWebClient onerror $errorMessage")
            if (!reloaded) {
                reloaded = true
                reload()
            }
        }
        // Replaces the plain WebViewClient set above, and must be installed before loadUrl so that
        // errors from the first load reach onError.
        webViewClient = consentPageWebClient
        loadUrl(pageUrl)

    }

    private class ConsentPageWebClient(var forceShow: Boolean, var onError: (errorMessage: String) -> Unit) : WebViewClient() {
        /**
         * With forceShow set, the toggle script runs after every finished page, the reload
         * included, and its result is ignored.
         */
        override fun onPageFinished(view: WebView, url: String) {
            if (forceShow) {
                view.evaluateJavascript("window.OneTrust.ToggleInfoDisplay()") {
                }
            }
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            var msg = "OnReceivedError. Error loading page ${error?.description.toString()}"
            Log.e("ConsentWebview", "onReceivedError $msg")
            // Only the page itself failing counts; a failed sub-resource leaves the page as it is.
            if (request?.isForMainFrame != false) onError(msg)

            super.onReceivedError(view, request, error)
        }
        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
            var msg = "onReceivedHttpError. status code ${errorResponse?.let { it.statusCode.toString() }}"
            Log.e("ConsentWebview", "onReceivedHttpError $msg")
            // Because the test is != false, a null request counts as the main frame and is
            // reported.
            if (request?.isForMainFrame != false) onError(msg)
            super.onReceivedHttpError(view, request, errorResponse)
        }
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            var msg = "onReceivedSslError. Error ${error?.toString()}"
            Log.e("ConsentWebview", "onReceivedSslError $msg")
            // There is no frame check here, and the super call keeps the default handling, which
            // cancels the load.
            onError(msg)
            super.onReceivedSslError(view, handler, error)
        }
    }

    private class JSConsentMessage(
        var requestShow: () -> Unit,
        var onConsentResponse: ((trigger: ConsentTrigger, consent: Consent) -> Unit)?,
        var onError: ((errorMessage: String) -> Unit)? = null
    ) {
        /**
         * Page script calls this on a WebView background thread, so the callbacks below run off
         * the main thread.
         */
        @JavascriptInterface
        fun postMessage(json: String, listeners: String) : Boolean {
            try {
                val consent = ConsentParser.parse(json)

                // Any message other than a successful tc-event is dropped without a callback.
                if (consent.success && consent.cmd == "tc-event") {
                    val trigger : ConsentTrigger
                    // useractioncomplete maps to USER and tcloaded to LOAD, and both are passed on
                    // with the consent. cmpuishown only asks the UI to open, and any other status
                    // is dropped.
                    when (consent.tcData.eventStatus) {
                        "useractioncomplete" -> {
                            trigger = ConsentTrigger.USER
                        }
                        "tcloaded" -> {
                            trigger = ConsentTrigger.LOAD
                        }
                        "cmpuishown" -> {
                            requestShow()
                            return true;
                        }
                        else -> {
                            return true;
                        }
                    }

                    onConsentResponse?.invoke(trigger, consent)
                }
            }
            catch (e : Exception) {
                val error = e.message ?: "No error message"
                Log.e("ConsentWebview", "error $error")
                onError?.invoke(error)
            }

            return true;
        }
    }

    /**
     * Runs the toggle script regardless of forceShow and prints its result.
     */
    fun forceShowContent() {
        evaluateJavascript("window.OneTrust.ToggleInfoDisplay()") {
            var msg = "evaluateJavascript $it"
            print(msg)
        }
    }
}
