package com.evdero.baseutils

import android.view.View
import com.evdero.krunker.GameScreen
import com.evdero.local_web.ConsentJSInterface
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
        parent.javaClass.getMethod("postMessage", String::class.java, String::class.java).invoke(parent, json, "[]")
        app.idle()
    }

    private fun tcEvent(status: String, success: Boolean = true) =
        """{"cmd":"tc-event","success":$success,"tcData":{"eventStatus":"$status","gdprApplies":true},"listenerId":3}"""

    private fun consentChanged(status: String) =
        "window.FRVR.bootstrapper.bootstrapper.nativeBridge.notifyEvent(\"consentChanged\", " +
            "{\"result\":\"{\\\"eventStatus\\\":\\\"$status\\\"}\",\"_event\":\"consentChanged\"})"

    private fun assertShown(shown: Boolean) {
        assertEquals(if (shown) manager.containerView else null, manager.frame.parent)
        assertEquals(if (shown) View.VISIBLE else View.INVISIBLE, manager.frame.visibility)
    }

    @Test
    fun pageAsksForTheDialogAndTheUsersChoiceReachesThePage() {
        consent.showConsentDialog()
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
        assertNull(app.answer().takeIf { it.contains("consentChanged") })
    }

    @Test
    fun messageThatDoesNotParseHidesTheDialog() {
        postMessage(tcEvent("cmpuishown"))
        postMessage("""{"cmd":"tc-event","success":true}""")
        assertShown(false)
        assertNull(app.answer().takeIf { it.contains("consentChanged") })
    }
}
