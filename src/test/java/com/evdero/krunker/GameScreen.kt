package com.evdero.krunker

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The app as the launcher starts it: BootstrapActivity, then the game screen it asks for, whose
 * WebView holds the bridges. A test plays the page: it calls a bridge under its page name and
 * reads the script that the app evaluates on the page in answer.
 */
class GameScreen(launch: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) {
    init {
        // No Facebook server is reachable from here: the SDK's background work is left undone,
        // and app events are kept rather than sent.
        FacebookSdk.setExecutor { }
        AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY)
    }

    val bootstrap: BootstrapActivity = Robolectric.buildActivity(BootstrapActivity::class.java, launch).setup().get()
    val next: Intent = shadowOf(bootstrap).nextStartedActivity
    val controller = Robolectric.buildActivity(MainActivity::class.java, next).setup()
    val activity: MainActivity = controller.get()
    val web: WebView = activity.findViewById(R.id.fullscreen_content_web)

    @Suppress("UNCHECKED_CAST")
    fun <T> bridge(name: String): T = shadowOf(web).getJavascriptInterface(name) as T

    /** Runs what waits on the main thread, then gives the last script evaluated on the page. */
    fun answer(): String {
        idle()
        return shadowOf(web).lastEvaluatedJavascript
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    companion object {
        fun result(callbackId: String, json: String) =
            "window.FRVR.bootstrapper.bootstrapper.nativeBridge.notifyResult(\"$callbackId\", {\"result\":$json})"

        fun error(callbackId: String, name: String, message: String) =
            "window.FRVR.bootstrapper.bootstrapper.nativeBridge.notifyResult(\"$callbackId\", " +
                "{\"error\":{\"name\":\"$name\",\"message\":\"$message\"}})"
    }
}
