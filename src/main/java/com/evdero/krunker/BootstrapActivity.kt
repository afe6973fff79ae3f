/*
 * Launch activity that prepares notifications and Facebook, then hands off to MainActivity. It
 * registers itself as the notification receptor class, sets the launcher icon for notifications
 * and creates the "FRVRGames" channel. It then starts MainActivity with the "ncode" extra copied
 * from its own intent, and finishes itself.
 */
package com.evdero.krunker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.evdero.baseutils.AndroidNotifications
import com.evdero.facebook_utils.Facebook

class BootstrapActivity : AppCompatActivity() {
    private fun createNotificationChannel() {
        AndroidNotifications.receptorClass = BootstrapActivity::class.java
        AndroidNotifications.launcherIconForNotification = R.mipmap.ic_launcher_foreground
        // Notification channels exist only from API 26 (O), so on older versions only the two
        // AndroidNotifications fields are set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "FRVR Games"
            val descriptionText = "Notifications for FRVR games."
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("FRVRGames", name, importance).apply {
                description = descriptionText
            }
            val notificationManager: NotificationManager =
                getSystemService(NotificationManager::class.java) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        createNotificationChannel()
        Facebook.onApplicationStart(this.application)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val i = Intent(this, MainActivity::class.java).apply {
            // A missing "ncode" extra is passed on as null.
            putExtra("ncode", intent.getStringExtra("ncode"))
        }
        startActivity(i)
        // Finishing keeps this activity off the back stack, so Back from the game does not return
        // here.
        this.finish()
    }
}
