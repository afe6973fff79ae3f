/*
 * Checks the local HTTP server that GameScreen brings up, by fetching paths over a plain
 * connection and comparing status, content type and body. The setup reads index.html from the
 * app's assets, so served bytes are compared with the asset itself. A query string does not change
 * which asset is served. A slash maps to the index. A missing file gets a 404 with an empty body,
 * typed by its extension.
 */
package com.evdero.local_web

import com.evdero.krunker.GameScreen
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class WebServerTest {
    private lateinit var page: String

    @Before
    fun startTheApp() {
        val app = GameScreen()
        page = app.activity.assets.open("index.html").readBytes().decodeToString()
    }

    private fun get(path: String): Triple<Int, String, String> {
        val connection = URL("http://127.0.0.1:13374$path").openConnection() as HttpURLConnection
        // HttpURLConnection throws from inputStream on codes of 400 and up, so errorStream is read
        // there. It can be null, which gives the empty string.
        val body = (if (connection.responseCode < 400) connection.inputStream else connection.errorStream)
            ?.readBytes()?.decodeToString() ?: ""
        return Triple(connection.responseCode, connection.contentType, body)
    }

    @Test
    fun servesTheAssetAtThePathAndTheIndexForASlash() {
        assertEquals(Triple(200, "text/html", page), get("/index.html?locale=en&androidStore=google"))
        assertEquals(Triple(200, "text/html", page), get("/"))
    }

    @Test
    fun missingAssetIsNotFoundWithAnEmptyBodyOfTheTypeOfItsExtension() {
        assertEquals(Triple(404, "text/javascript", ""), get("/js/app.js"))
        // A trailing slash is typed as HTML even when nothing exists there.
        assertEquals(Triple(404, "text/html", ""), get("/games/"))
        assertEquals(Triple(404, "application/wasm", ""), get("/game.wasm"))
    }

    @Test
    fun unknownOrUpperCaseExtensionFallsBackToTextText() {
        assertEquals("text/text", get("/image.PNG").second)
        assertEquals("text/text", get("/LICENSE").second)
    }
}
