/*
 * Gives page JavaScript local notification scheduling, cancellation and an enabled check. Every
 * call casts owner to Activity, so a non-Activity owner throws ClassCastException.
 */
package com.evdero.local_web

import android.app.Activity
import android.webkit.JavascriptInterface
import androidx.core.app.NotificationManagerCompat
import com.evdero.baseutils.AndroidNotifications
import com.evdero.baseutils.IGameDelegate

class NotificationsJSInterface(private val owner: IGameDelegate) {
    @JavascriptInterface
    fun scheduleLocalNotification(code: String?, title: String?, text: String?, seconds: Double) {
        // With a null code nothing is scheduled, while title and text may be null.
        // seconds.toLong() truncates, so 90.9 becomes 90.
        if (code != null) {
            AndroidNotifications.scheduleLocalNotification(code, title, text, seconds.toLong(), owner as Activity)
        }
    }

    @JavascriptInterface
    fun cancelAllLocalNotifications() {
        AndroidNotifications.cancelAllLocalNotifications(owner as Activity)
    }

    @JavascriptInterface
    fun areLocalNotificationsEnabled(): Boolean {
        // This checks whether notifications are enabled for the app as a whole, not for a
        // particular channel.
        val manager: NotificationManagerCompat = NotificationManagerCompat.from(owner as Activity);
        return manager.areNotificationsEnabled();
    }
}
