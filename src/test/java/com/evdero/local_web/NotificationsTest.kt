/*
 * Plays the notifications bridge: scheduling sets one alarm per code on the AlarmManager, and
 * firing that alarm's PendingIntent delivers a broadcast whose receiver posts the notification.
 * The posted notification opens BootstrapActivity with the code as its ncode extra, and the
 * receiver recovers the launcher class from the alarm when the static receptorClass has been lost.
 */
package com.evdero.local_web

import android.app.AlarmManager
import android.app.NotificationManager
import com.evdero.baseutils.AndroidNotifications
import com.evdero.krunker.BootstrapActivity
import com.evdero.krunker.GameScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val app = GameScreen()
    private val bridge = app.bridge<NotificationsJSInterface>("_androidNotificationsWrapper")
    private val alarms = shadowOf(app.activity.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(app.activity.getSystemService(NotificationManager::class.java))

    /** The alarm goes off: its broadcast reaches the app's receiver. */
    private fun fire() {
        // single() fails unless exactly one alarm is scheduled; idle() lets the receiver run and
        // post.
        alarms.scheduledAlarms.single().operation!!.send()
        app.idle()
    }

    @Test
    fun scheduledNotificationIsPostedWhenItsAlarmGoesOffAndOpensTheLauncherWithItsCode() {
        val before = System.currentTimeMillis()
        bridge.scheduleLocalNotification("daily", "Come back", "Your reward waits", 7384.9)
        val after = System.currentTimeMillis()
        val alarm = alarms.scheduledAlarms.single()
        // 7384 s: two hours and 184 seconds.
        assertTrue(alarm.triggerAtMs in before + 7_384_000..after + 7_384_000)

        fire()
        val posted = shadowOf(notifications.allNotifications.single())
        assertEquals("Come back", posted.contentTitle)
        assertEquals("Your reward waits", posted.contentText)
        val opens = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertEquals(BootstrapActivity::class.java.name, opens.component!!.className)
        assertEquals("daily", opens.getStringExtra("ncode"))

        bridge.cancelAllLocalNotifications()
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun schedulingACodeAgainReplacesItsAlarmAndCancellingAnUnknownCodeDoesNothing() {
        bridge.scheduleLocalNotification("daily", "A", "a", 60.0)
        bridge.scheduleLocalNotification("daily", "B", "b", 120.0)
        bridge.scheduleLocalNotification(null, "C", "c", 60.0)
        AndroidNotifications.cancelLocalNotification("weekly", app.activity)
        // After three schedules and the cancel of an unknown code exactly one alarm remains, and
        // firing it posts the second daily text.
        assertEquals(1, alarms.scheduledAlarms.size)
        fire()
        assertEquals("B", shadowOf(notifications.allNotifications.single()).contentTitle)
    }

    @Test
    fun receiverFindsTheLauncherFromTheAlarmWhenTheProcessLostIt() {
        bridge.scheduleLocalNotification("daily", "A", "a", 60.0)
        // Clearing the static class plays a process that lost it before the alarm fired.
        AndroidNotifications.receptorClass = null
        fire()
        assertEquals(BootstrapActivity::class.java, AndroidNotifications.receptorClass)
        val opens = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertEquals(BootstrapActivity::class.java.name, opens.component!!.className)
    }

    @Test
    fun pageReadsWhetherNotificationsAreEnabled() {
        assertTrue(bridge.areLocalNotificationsEnabled())
        // The answer follows the system's notification setting.
        notifications.setNotificationsEnabled(false)
        assertFalse(bridge.areLocalNotificationsEnabled())
    }
}
