/*
 * Drives the consent dialog through the game screen. The consent bridge's manager owns a second
 * WebView for the consent page, and these tests play that page by calling its "parent" interface
 * and its WebViewClient callbacks. Each test then checks whether the manager's frame is attached
 * and visible, and whether a consentChanged event was evaluated on the game page.
 */
package com.evdero.baseutils

import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import com.evdero.krunker.GameScreen
import com.evdero.local_web.ConsentJSInterface
import com.evdero.local_web.linkTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    private val app = GameScreen()
    private val consent = app.bridge<ConsentJSInterface>("_androidConsentWrapper")
    private val manager = consent.consentManager
    private val consentPage = shadowOf(manager.webView!!)

    /** The consent page calls parent.postMessage(json, listeners), as its script does. */
    private fun postMessage(json: String) {
        val parent = consentPage.getJavascriptInterface("parent")
        // The interface comes back as Any, so its postMessage(String, String) is found by
        // reflection; idle() then runs what the call posted to the main thread before anything is
        // asserted.
        parent.javaClass.getMethod("postMessage", String::class.java, String::class.java).invoke(parent, json, "[]")
        app.idle()
    }

    /**
     * listenerId is a key Consent does not hold, so every message also exercises the skipping of
     * extra keys.
     */
    private fun tcEvent(status: String, success: Boolean = true) =
        """{"cmd":"tc-event","success":$success,"tcData":{"eventStatus":"$status","gdprApplies":true},"listenerId":3}"""

    /**
     * The page gets only the eventStatus, as a JSON string inside result: status tcloaded gives
     * result "{\"eventStatus\":\"tcloaded\"}".
     */
    private fun consentChanged(status: String) =
        "window.FRVR.bootstrapper.bootstrapper.nativeBridge.notifyEvent(\"consentChanged\", " +
            "{\"result\":\"{\\\"eventStatus\\\":\\\"$status\\\"}\",\"_event\":\"consentChanged\"})"

    /**
     * Shown means the frame is attached to the manager's container and VISIBLE; hidden means it
     * has no parent and is INVISIBLE.
     */
    private fun assertShown(shown: Boolean) {
        assertEquals(if (shown) manager.containerView else null, manager.frame.parent)
        assertEquals(if (shown) View.VISIBLE else View.INVISIBLE, manager.frame.visibility)
    }

    @Test
    fun pageAsksForTheDialogAndTheUsersChoiceReachesThePage() {
        consent.showConsentDialog()
        // Asking for the dialog reaches the consent page as a script; the frame appears only once
        // the page reports cmpuishown.
        assertEquals("window.OneTrust.ToggleInfoDisplay()", consentPage.lastEvaluatedJavascript)
        postMessage(tcEvent("cmpuishown"))
        assertShown(true)
        postMessage(tcEvent("useractioncomplete"))
        assertEquals(consentChanged("useractioncomplete"), app.answer())
        assertShown(false)
    }

    @Test
    fun storedConsentLoadedByThePageReachesThePage() {
        postMessage(tcEvent("tcloaded"))
        assertEquals(consentChanged("tcloaded"), app.answer())
        assertShown(false)
    }

    @Test
    fun otherStatusesAndUnsuccessfulMessagesChangeNothing() {
        postMessage(tcEvent("cmpuishown"))
        postMessage(tcEvent("useractioncomplete", success = false))
        postMessage(tcEvent("visible"))
        postMessage("""{"cmd":"ping","success":true,"tcData":{"eventStatus":"tcloaded"}}""")
        assertShown(true)
        // The last script may be an older one, so the only check is that none of these messages
        // produced a consentChanged.
        assertNull(app.answer().takeIf { it.contains("consentChanged") })
    }

    @Test
    fun failedPageHidesTheDialogAndIsReloadedOnceButAFailedSubResourceDoesNeither() {
        val page = manager.webView!!
        postMessage(tcEvent("cmpuishown"))
        // Delegating to linkTo keeps the URL while isForMainFrame turns false, so this 404 counts
        // as a failing sub-resource.
        val icon = object : WebResourceRequest by linkTo("https://publisher.example/favicon.ico") {
            override fun isForMainFrame() = false
        }
        consentPage.webViewClient.onReceivedHttpError(page, icon, WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null))
        app.idle()
        assertShown(true)
        assertEquals(0, consentPage.reloadInvocations)

        val offline = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_INTERNET_DISCONNECTED"
        }
        // Three main-frame errors in a row still give a single reload.
        repeat(3) { consentPage.webViewClient.onReceivedError(page, linkTo("https://publisher.example/gdpr/cookiepro.html"), offline) }
        app.idle()
        assertShown(false)
        assertEquals(1, consentPage.reloadInvocations)
    }

    @Test
    fun messageThatDoesNotParseHidesTheDialog() {
        postMessage(tcEvent("cmpuishown"))
        // Without tcData ConsentParser throws, and that failure hides the dialog rather than
        // forwarding anything.
        postMessage("""{"cmd":"tc-event","success":true}""")
        assertShown(false)
        assertNull(app.answer().takeIf { it.contains("consentChanged") })
    }
}
