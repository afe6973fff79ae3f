/*
 * Schedules local notifications with AlarmManager and posts them when the alarm broadcast reaches
 * this receiver. scheduleLocalNotification cancels any earlier alarm for the same caller code,
 * picks a random request code, saves it in the activity's preferences under that code and sets an
 * alarm whose broadcast intent carries the code, request code, title, text and target activity
 * class name. cancelLocalNotification reads the saved request code back to rebuild a matching
 * PendingIntent. onReceive resolves the activity class from receptorClass or the intent extra,
 * then posts a notification whose id is that request code and whose tap opens the activity.
 */
package com.evdero.baseutils

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import java.util.Calendar
import java.util.UUID

// Android Local Notifications Receiver
class AndroidNotifications: BroadcastReceiver() {
    companion object {
        /**
         * Intent extra keys shared by the scheduling, cancelling and receiving sides, so all three
         * must use the same constants.
         */
        const val NotificationId = "nid"
        const val NotificationCode = "ncode"
        const val NotificationTitle = "ntitle"
        const val NotificationText = "ntext"
        const val ACTIVITY_CLASS = "activity-class"
        /**
         * Drawable id decoded as the large icon in onReceive; it is read when the alarm fires, not
         * when it is scheduled.
         */
        var launcherIconForNotification = android.R.drawable.stat_notify_chat
        var currentCode = 0

        /**
         * When null, onReceive loads the class from the ACTIVITY_CLASS extra and caches it here
         * for later broadcasts.
         */
        var receptorClass: Class<*>? = null

        fun cancelAllLocalNotifications(activity: Activity) {
            val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancelAll()
        }

        fun cancelLocalNotification(code: String, activity: Activity) {
            val nm = activity.getPreferences(Context.MODE_PRIVATE)
            val am = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The getInt default of 0 means no request code was saved for this code, so there is
            // no alarm to cancel.
            val cd:Int = nm.getInt(code, 0)

            if (cd == 0) {
                return
            }

            val alarmIntent = Intent(activity, AndroidNotifications::class.java).apply {
                putExtra(NotificationCode, code)
                putExtra(NotificationId, cd)
            }

            // The saved code is removed first, so later lookups treat this code as unscheduled.
            nm.edit().remove(code).apply()

            alarmIntent.putExtra(NotificationCode, code)
            if (receptorClass != null) {
                alarmIntent.putExtra(ACTIVITY_CLASS, receptorClass!!.canonicalName)
            }

            // The PendingIntent must match the one used when scheduling for the cancel to take effect
            val pending = PendingIntent.getBroadcast(activity, cd, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            am.cancel(pending)
        }

        fun scheduleLocalNotification(code: String, title: String?, message: String?, delay: Long, activity: Activity) {

            // Cancelling first means scheduling the same code twice replaces the earlier alarm
            // instead of leaving two.
            cancelLocalNotification(code, activity)

            val alarmIntent = Intent(activity, AndroidNotifications::class.java)
            // The remainder keeps the magnitude below Integer.MAX_VALUE so toInt does not wrap;
            // the value can be negative. It serves as both the PendingIntent request code and the
            // notification id.
            currentCode = (UUID.randomUUID().leastSignificantBits % Integer.MAX_VALUE).toInt()

            alarmIntent.putExtra(NotificationCode, code)
            alarmIntent.putExtra(NotificationId, currentCode)
            alarmIntent.putExtra(NotificationTitle, title)
            alarmIntent.putExtra(NotificationText, message)

            if (receptorClass != null) {
                alarmIntent.putExtra(ACTIVITY_CLASS, receptorClass!!.canonicalName)
            }

            var pending:PendingIntent
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pending = PendingIntent.getBroadcast(activity, currentCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            } else {
                pending = PendingIntent.getBroadcast(activity, currentCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            }
            val nm = activity.getPreferences(Context.MODE_PRIVATE)
            // Saved so cancelLocalNotification can rebuild a PendingIntent with the same request
            // code.
            nm.edit().putInt(code, currentCode).apply()
            val cal = Calendar.getInstance()
            cal.timeInMillis = System.currentTimeMillis()

            // delay is in seconds, split into whole hours and leftover seconds: 3725 gives h=1 and
            // s=125, so the alarm is set 1h 2m 5s from now.
            val h = (delay / 3600).toInt()
            val s = (delay - h * 60 * 60).toInt()
            cal.add(Calendar.HOUR, h)
            cal.add(Calendar.SECOND, s)

            val am = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // On API 19 and later set() is inexact, so delivery may come later than the computed
            // time.
            am.set(AlarmManager.RTC_WAKEUP, cal.timeInMillis, pending)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        var receptor:Class<*>? = receptorClass

        if (receptor == null) {
            try {
                receptor =
                    Class.forName(intent.getStringExtra(ACTIVITY_CLASS))
            } catch (e: ClassNotFoundException) {
                return
            } catch (e: NullPointerException) {
                return
            }
            receptorClass = receptor
        }

        if (receptor == null) {
            return
        }

        val nfIntent = Intent(context, receptor)
        nfIntent.putExtra(NotificationCode, intent.getStringExtra(NotificationCode))

        val nBuilder = NotificationCompat.Builder(context, "FRVRGames")
        val be = Bundle()
        // The caller's code goes into the notification extras under "id".
        be.putString("id", intent.getStringExtra(NotificationCode))
        nBuilder.addExtras(be)

        nBuilder.setContentTitle(intent.getStringExtra(NotificationTitle))
        nBuilder.setContentText(intent.getStringExtra(NotificationText))

        nBuilder.setSmallIcon(R.drawable.notification)
        nBuilder.setLargeIcon(BitmapFactory.decodeResource(context.resources, launcherIconForNotification))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A request code taken from the current time gives each posted notification its own
            // PendingIntent rather than reusing an earlier one.
            nBuilder.setContentIntent(PendingIntent.getActivity(context, System.currentTimeMillis().toInt(), nfIntent, PendingIntent.FLAG_IMMUTABLE))
        } else {
            nBuilder.setContentIntent(PendingIntent.getActivity(context, System.currentTimeMillis().toInt(), nfIntent, PendingIntent.FLAG_UPDATE_CURRENT))
        }
        nBuilder.setAutoCancel(true)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reusing an id replaces the notification already shown with that id.
        notificationManager.notify(intent.getIntExtra(NotificationId, 0), nBuilder.build())
    }
}
