/*
 * Plays the storage and logger bridges: storage reads and writes the game activity's own
 * preferences, so values read back as text whatever type they were stored under, and the logger
 * forwards each level to Logcat under one tag.
 */
package com.evdero.local_web

import android.content.Context
import android.util.Log
import com.evdero.krunker.GameScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StorageAndLoggerTest {
    private val app = GameScreen()

    @Test
    fun pageStoresReadsAndDeletesValues() {
        val storage = app.bridge<StorageJSInterface>("_androidStorageWrapper")
        // A missing key reads as null, and so does a deleted one.
        assertNull(storage.getValue("best"))
        storage.setValue("best", "42")
        assertEquals("42", storage.getValue("best"))
        storage.deleteKey("best")
        assertNull(storage.getValue("best"))
    }

    @Test
    fun valueStoredUnderAnotherTypeIsReadAsText() {
        app.activity.getPreferences(Context.MODE_PRIVATE).edit().putInt("level", 7).apply()
        assertEquals("7", app.bridge<StorageJSInterface>("_androidStorageWrapper").getValue("level"))
    }

    @Test
    fun pageLogsAtEachLevelAndNullMessagesAreDropped() {
        val logger = app.bridge<LoggerJSInterface>("_androidLoggerWrapper")
        logger.log("a")
        logger.err("b")
        logger.warn("c")
        logger.debug("d")
        logger.info("e")
        logger.err(null)
        val logged = ShadowLog.getLogsForTag("GameStudio-Web").map { it.type to it.msg }
        // log and debug both go out at DEBUG, and the null error message leaves no entry.
        assertEquals(listOf(Log.DEBUG to "a", Log.ERROR to "b", Log.WARN to "c", Log.DEBUG to "d", Log.INFO to "e"), logged)
    }
}
