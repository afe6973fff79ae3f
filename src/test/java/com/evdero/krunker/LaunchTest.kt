/*
 * Checks the launch path end to end: BootstrapActivity sets up notifications and Facebook, starts
 * MainActivity with the launch extras and finishes, and the game screen loads its page from a
 * local server, goes immersive on focus, swaps its splash for the WebView once the page finishes,
 * and asks Play Core for an update.
 */
package com.evdero.krunker

import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.ImageView
import com.evdero.baseutils.AndroidNotifications
import com.facebook.FacebookSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launcherOpensTheGameScreenOnThePageTheLocalServerServes() {
        val app = GameScreen()
        assertEquals(MainActivity::class.java.name, app.next.component!!.className)
        assertTrue(app.bootstrap.isFinishing)
        app.idle()
        val url = shadowOf(app.web).lastLoadedUrl
        // The page comes from a loopback server, with the locale and the store name in the query.
        assertEquals("http://127.0.0.1:13374/index.html?locale=en&androidStore=google", url)
        val page = app.activity.assets.open("index.html").readBytes().decodeToString()
        // The server answers the bundled asset index.html unchanged.
        assertEquals(page, URL(url).readText())
    }

    @Test
    fun launchSetsUpNotificationsAndFacebookAndHandsOnTheNotificationCode() {
        // The ncode extra of the launch intent is copied onto the intent that starts MainActivity.
        val app = GameScreen(Intent(Intent.ACTION_MAIN).putExtra("ncode", "daily"))
        val notifications = app.bootstrap.getSystemService(NotificationManager::class.java)
        assertNotNull(notifications.getNotificationChannel("FRVRGames"))
        assertEquals(BootstrapActivity::class.java, AndroidNotifications.receptorClass)
        assertEquals(R.mipmap.ic_launcher_foreground, AndroidNotifications.launcherIconForNotification)
        assertTrue(FacebookSdk.isInitialized())
        assertEquals("daily", app.next.getStringExtra("ncode"))
    }

    @Test
    fun gameScreenIsFullScreenAndShowsThePageOnceItFinishes() {
        val app = GameScreen()
        // Window focus is what applies the immersive flags, so the test gives it by hand.
        app.activity.onWindowFocusChanged(true)
        val flags = app.activity.window.decorView.systemUiVisibility
        val immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN
        // Only the three hiding flags are masked out, so other flags set alongside them do not
        // fail the check.
        assertEquals(immersive, flags and immersive)

        val splash = app.activity.findViewById<ImageView>(R.id.imageView)
        assertEquals(View.VISIBLE, splash.visibility)
        shadowOf(app.web).webViewClient.onPageFinished(app.web, shadowOf(app.web).lastLoadedUrl)
        // GONE rather than INVISIBLE: the splash takes no layout space once the page has finished.
        assertEquals(View.GONE, splash.visibility)
        assertEquals(View.VISIBLE, app.web.visibility)
    }

    @Test
    fun gameScreenChecksForAnUpdate() {
        GameScreen().idle()
        // Without a Play Store here, the check ends in ERROR_PLAY_STORE_NOT_FOUND.
        val playCore = ShadowLog.getLogsForTag("PlayCore").map { it.msg }
        assertTrue(playCore.toString(), playCore.any { it.endsWith("AppUpdateService : onError(-9)") })
    }
}
