/*
 * Checks which update flow GooglePlayInAppUpdate starts from the priority the store reports:
 * priority 5 starts the immediate flow, 4 the flexible one, and no update starts neither. The fake
 * manager records which flow is visible, and its accept and download steps are driven by hand.
 */
package com.evdero.krunker

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The update rules, with the app-update library's fake manager standing in for the Play Store. */
@RunWith(RobolectricTestRunner::class)
class GooglePlayInAppUpdateTest {
    private val app = GameScreen()
    private val store = FakeAppUpdateManager(app.activity)

    private fun check(priority: Int) {
        store.setUpdatePriority(priority)
        // A new checker per call, given the fake manager; idle() runs the callbacks it posts on
        // the main thread.
        GooglePlayInAppUpdate(app.activity, store).checkAndShowNativeUpdate()
        app.idle()
    }

    @Test
    fun updateOfPriorityFiveIsImmediate() {
        store.setUpdateAvailable(2)
        check(5)
        assertTrue(store.isImmediateFlowVisible)
        assertFalse(store.isConfirmationDialogVisible)
    }

    @Test
    fun lowerPriorityUpdateIsFlexibleAndInstalledOnceDownloaded() {
        store.setUpdateAvailable(2)
        check(4)
        assertFalse(store.isImmediateFlowVisible)
        assertTrue(store.isConfirmationDialogVisible)
        store.userAcceptsUpdate()
        app.idle()
        assertEquals("The application will restart automatically", ShadowToast.getTextOfLatestToast())
        store.downloadStarts()
        store.downloadCompletes()
        app.idle()
        // Once the download completes, the checker installs it, which the fake shows as its
        // install splash screen.
        assertTrue(store.isInstallSplashScreenVisible)
    }

    @Test
    fun noUpdateStartsNoFlow() {
        store.setUpdateNotAvailable()
        check(5)
        assertFalse(store.isImmediateFlowVisible)
        assertFalse(store.isConfirmationDialogVisible)
    }
}
