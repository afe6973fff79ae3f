/*
 * Shows a consent web page in an overlay frame added to a container view and reports the result to
 * the native bridge. init builds a ConsentWebView with three callbacks: onShowRequested attaches
 * and shows the frame, onConsentChanged sends a consentChanged event carrying the TC data as JSON
 * and then hides the frame, and onError only hides it. showConsentDialog asks the web view to show
 * its content, and the page then calls onShowRequested.
 */
package com.evdero.baseutils

import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity

class ConsentManager(
    val activity: AppCompatActivity,
    val containerViewID: Int,
    val nativeBridge: NativeBridge
    ) {

    private var isLoaded = false
    private var isPresented = false
    private val contentViewId = 1021312321
    val frame = FrameLayout(activity)
    val containerView: FrameLayout = activity.findViewById(containerViewID)

    /**
     * Runs on the UI thread and clears isPresented, so a later show request adds the frame again.
     */
    val hideConsent: () -> Unit = {
        activity.runOnUiThread {
            isPresented = false
            activity.runOnUiThread {
                frame.visibility = View.INVISIBLE
            }
            containerView.removeView(frame)
        }
    }

    val onConsentChanged: (ConsentTrigger, Consent) -> Unit =
        { trigger: ConsentTrigger, consent: Consent ->
            isLoaded = true

            nativeBridge.fireEvent("consentChanged", mapOf("result" to consent.tcData.toJSON()))
            hideConsent()
        }

    val onError: (String) -> Unit =
        { errorMsg ->
            hideConsent()
        }

    val onShowRequested: () -> Unit = {
        if (!isPresented) {
            // Set before the UI post, so a second request arriving before the post runs cannot add
            // the frame twice.
            isPresented = true
            activity.runOnUiThread {
                containerView.addView(frame)
                frame.visibility = View.VISIBLE
            }
        }
    }

    var webView: ConsentWebView? = null

    init {
        frame.id = contentViewId
        val webView = ConsentWebView(activity, false, onShowRequested, onConsentChanged, onError)
        this.webView = webView;

        frame.setBackgroundColor(Color.TRANSPARENT)
        webView.setBackgroundColor(Color.TRANSPARENT)

        // The frame stays hidden until the page asks to be shown.
        frame.visibility = View.INVISIBLE

        frame.addView(webView)
    }

    /**
     * Bridge calls arrive off the UI thread, and the consent page's answer shows the view.
     */
    fun showConsentDialog() {
        activity.runOnUiThread { webView?.forceShowContent() }
    }

}
