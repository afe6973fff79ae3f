package com.evdero.krunker

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import com.facebook.FacebookSdk
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import kotlin.system.exitProcess

/**
 * Starts the app under Robolectric as the launcher does, shows what its game screen loads and
 * shows, and keeps the app's local server answering for the seconds given:
 * `mvn -q test-compile exec:exec@start -Dseconds=60` (see README.md).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // No Facebook server is reachable from here: the SDK's background work is left undone.
        FacebookSdk.setExecutor { }
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val bootstrap = Robolectric.buildActivity(BootstrapActivity::class.java, launch).setup().get()
        val next = shadowOf(bootstrap).nextStartedActivity
        println("launcher started ${next.component!!.className}")
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()

        val web = main.findViewById<WebView>(R.id.fullscreen_content_web)
        val url = shadowOf(web).lastLoadedUrl
        println("game screen loaded $url")
        val connection = URL(url).openConnection() as HttpURLConnection
        val page = connection.inputStream.readBytes().decodeToString()
        println("the local server answers ${connection.responseCode} ${connection.contentType}, " +
                "title \"${page.substringAfter("<title>").substringBefore("</title>")}\"")
        println("while the page loads the screen shows: ${shown(main)}")
        // No renderer draws the page here: the WebView's report that it finished is played.
        shadowOf(web).webViewClient.onPageFinished(web, url)
        shadowOf(Looper.getMainLooper()).idle()
        println("once the page finished the screen shows: ${shown(main)}")

        val seconds = System.getProperty("seconds", "0").toLong()
        println("serving $url for $seconds s")
        Thread.sleep(seconds * 1000)
    }

    private fun shown(main: MainActivity): String {
        val splash = main.findViewById<ImageView>(R.id.imageView)
        val web = main.findViewById<WebView>(R.id.fullscreen_content_web)
        return listOf("splash image" to splash, "web view" to web)
            .filter { it.second.visibility == View.VISIBLE }
            .joinToString(" over ") { it.first }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("seconds", args.firstOrNull() ?: "0")
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
