/*
 * Plays the Facebook bridges from the page side. Login, logout and the login checks go through the
 * login bridge and are answered as notifyResult scripts on the game page, while custom events go
 * through FacebookEvent into the SDK's app-event log. Login answers are forced by replaying the
 * result of Facebook's login screen on the game activity, and app events are read back from the
 * SDK's debug log because GameScreen keeps them from being sent.
 */
package com.evdero.facebook_utils

import android.app.Activity
import com.evdero.krunker.GameScreen
import com.evdero.krunker.GameScreen.Companion.result
import com.facebook.AccessToken
import com.facebook.FacebookActivity
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.facebook.login.LoginClient
import com.facebook.login.LoginFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FacebookTest {
    private val app = GameScreen()
    private val login = app.bridge<FacebookLoginBridge>("_fbLoginJSInterface")

    /** Starts a login from the page; Facebook's screen answers with the result code given. */
    private fun loginAnswered(resultCode: Int): String {
        // The permissions arrive as one comma-separated string; the set checked below shows the
        // spaces are dropped and each name passed on.
        login.login("email, public_profile", "login")
        val started = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(FacebookActivity::class.java.name, started.intent.component!!.className)
        val request = started.intent.getBundleExtra(LoginFragment.REQUEST_KEY)!!.getParcelable<LoginClient.Request>(LoginFragment.EXTRA_REQUEST)!!
        // Facebook's SDK adds openid to what the page asked for.
        assertEquals(setOf("email", "public_profile", "openid"), request.permissions)
        // The result comes back with no data Intent, which ends differently per result code, as
        // the two tests below show.
        shadowOf(app.activity).receiveResult(started.intent, resultCode, null)
        return app.answer()
    }

    @Test
    fun cancelledLoginIsAnsweredThroughTheGameScreensResult() {
        assertEquals(result("login", """{"errorMessage":"facebook login cancelled"}"""), loginAnswered(Activity.RESULT_CANCELED))
    }

    @Test
    fun failedLoginAnswersItsError() {
        val error = "facebook login error: Unexpected call to LoginManager.onActivityResult"
        // RESULT_OK with no data is no login; the SDK's own error text reaches the page inside
        // errorMessage.
        assertEquals(result("login", """{"errorMessage":"$error"}"""), loginAnswered(Activity.RESULT_OK))
    }

    @Test
    fun loggedInStateFollowsTheTokenAndLogoutEndsIt() {
        AccessToken.setCurrentAccessToken(
            AccessToken("token", FacebookSdk.getApplicationId(), "user", null, null, null, null, null, null, null)
        )
        login.isLoggedIn("in")
        assertEquals(result("in", "true"), app.answer())
        login.logout("out")
        assertEquals(result("out", "true"), app.answer())
        login.getAutoLoginSignature("signature")
        // Once logged out, the auto-login signature is answered false.
        assertEquals(result("signature", "false"), app.answer())
    }

    @Test
    fun eventNamesParameterNamesAndYesNoFlagsAreMappedThenLogged() {
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        val events = FacebookEvent()
        events.logCustomEvent("level", "ACHIEVED_LEVEL", hashMapOf("LEVEL" to "5", "SUCCESS" to "yes", "mode" to "no"), app.activity, app.web)
        assertEquals(result("level", "true"), app.answer())
        events.logCustomEvent("own", "BOSS_BEATEN", hashMapOf("SUCCESS" to "YES"), app.activity, app.web)

        // With debug and APP_EVENTS logging on, the SDK logs each created event as JSON between
        // the first and the last single quote.
        val logged = ShadowLog.getLogsForTag("FacebookSDK.AppEvents").map { it.msg }
            .filter { it.startsWith("Created app event") }
            .map { JSONObject(it.substringAfter("'").substringBeforeLast("'")) }
        assertEquals(listOf("fb_mobile_level_achieved", "BOSS_BEATEN"), logged.map { it.getString("_eventName") })
        // LEVEL and SUCCESS are mapped to fb_level and fb_success, and yes becomes 1; the unknown
        // key mode keeps its value no.
        assertEquals(listOf("5", "1", "no"), listOf("fb_level", "fb_success", "mode").map { logged[0].getString(it) })
        // An unknown event name is logged as given, and upper-case YES is not turned into 1.
        assertEquals("YES", logged[1].getString("fb_success"))
    }
}
