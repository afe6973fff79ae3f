/*
 * Drives the game screen's WebView client and controller through Robolectric shadows, which record
 * loads and evaluated scripts without running a page. A same-site link reloads the web view with
 * the locale and store query added. Any other link starts ViewExternalPageActivity, which keeps
 * further links in its own view and stays invisible until a page finishes. Pause and resume first
 * evaluate a probe expression. The page hooks and the WebView's own pause or resume run only when
 * the probe's callback receives something other than "null".
 */
package com.evdero.local_web

import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.evdero.krunker.GameScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A click on a link of the page, as the WebView hands it to its client. */
fun linkTo(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    // A main-frame request with a gesture and GET looks like a top-level navigation, the case the
    // override decides.
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

@RunWith(RobolectricTestRunner::class)
class WebViewBrowserTest {
    private val app = GameScreen()
    /**
     * This shadow exposes the last loaded URL, the last evaluated script and its callback, so each
     * test answers evaluations by hand.
     */
    private val web = shadowOf(app.web)

    @Test
    fun sameSiteLinkReloadsWithLocaleAndStoreInPlaceOfTheLink() {
        val handled = web.webViewClient.shouldOverrideUrlLoading(app.web, linkTo("http://127.0.0.1:13374/shop.html"))
        assertTrue(handled)
        assertEquals("http://127.0.0.1:13374/shop.html?locale=en&androidStore=google", web.lastLoadedUrl)
    }

    @Test
    fun otherLinkOpensTheExternalPageScreenThatLoadsIt() {
        val handled = web.webViewClient.shouldOverrideUrlLoading(app.web, linkTo("https://news.example/today"))
        assertTrue(handled)
        val opened = shadowOf(app.activity).nextStartedActivity
        assertEquals(ViewExternalPageActivity::class.java.name, opened.component!!.className)

        // Building the activity from the captured intent reproduces the launch the link caused.
        val external = Robolectric.buildActivity(ViewExternalPageActivity::class.java, opened).setup().get()
        val view = external.findViewById<WebView>(R.id.wvPageContainer)
        assertEquals("https://news.example/today", shadowOf(view).lastLoadedUrl)
        // The view stays hidden until onPageFinished.
        assertEquals(View.INVISIBLE, view.visibility)
        // Further links stay in the same view, which shows once a page finished.
        assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, linkTo("https://news.example/more")))
        assertEquals("https://news.example/more", shadowOf(view).lastLoadedUrl)
        shadowOf(view).webViewClient.onPageFinished(view, "https://news.example/more")
        assertEquals(View.VISIBLE, view.visibility)
    }

    @Test
    fun externalPageScreenWithoutUrlLoadsTheFallbackPage() {
        val external = Robolectric.buildActivity(ViewExternalPageActivity::class.java).setup().get()
        // Without a URL in the intent, a fixed fallback address is loaded.
        assertEquals("https://www.studio.example", shadowOf(external.findViewById<WebView>(R.id.wvPageContainer)).lastLoadedUrl)
    }

    @Test
    fun pauseAndResumeCallTheGameLifecycleWhenThePageHasFrvr() {
        app.controller.pause()
        assertEquals("FRVR", web.lastEvaluatedJavascript)
        // An object result for the probe leads to evaluating the suspend hook. The WebView is not
        // paused until that hook's own callback answers.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("{}")
        assertEquals("FRVR.lifecycle.onSuspend()", web.lastEvaluatedJavascript)
        assertFalse(web.wasOnPauseCalled())
        web.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertTrue(web.wasOnPauseCalled())

        app.controller.resume()
        web.lastEvaluatedJavascriptCallback.onReceiveValue("{}")
        // On resume the WebView resumes as soon as the probe answers, and the audio hook is
        // evaluated after it. This is the reverse of the order on pause.
        assertTrue(web.wasOnResumeCalled())
        assertEquals("FRVR.lifecycle.onAudioResume()", web.lastEvaluatedJavascript)
    }

    @Test
    fun pauseAndResumeLeaveAPageWithoutFrvrAlone() {
        app.controller.pause()
        web.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        app.controller.resume()
        web.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        // A "null" probe leaves the probe as the last script, because nothing further was
        // evaluated.
        assertEquals("FRVR", web.lastEvaluatedJavascript)
        assertFalse(web.wasOnPauseCalled())
        assertFalse(web.wasOnResumeCalled())
    }
}
