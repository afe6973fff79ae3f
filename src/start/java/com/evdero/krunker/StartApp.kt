package com.evdero.krunker

import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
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
        // The launch that the tests make too (GameScreen, in src/test).
        val app = GameScreen()
        println("launcher started ${app.next.component!!.className}")
        val main = app.activity
        app.idle()

        val web = app.web
        val url = shadowOf(web).lastLoadedUrl
        println("game screen loaded $url")
        val connection = URL(url).openConnection() as HttpURLConnection
        val page = connection.inputStream.readBytes().decodeToString()
        println("the local server answers ${connection.responseCode} ${connection.contentType}, " +
                "title \"${page.substringAfter("<title>").substringBefore("</title>")}\"")
        println("while the page loads the screen shows: ${shown(main)}")
        // No renderer draws the page here: the WebView's report that it finished is played.
        shadowOf(web).webViewClient.onPageFinished(web, url)
        app.idle()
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
