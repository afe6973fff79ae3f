/*
 * Schedules local notifications with AlarmManager and posts them when the alarm broadcast arrives.
 * scheduleLocalNotification first cancels any alarm saved under the caller's code, stores a fresh
 * random id for that code in the activity's private preferences, and sets a wake-up alarm whose
 * broadcast intent carries the code, id, title, text and target activity name. onReceive, run by
 * the system for that broadcast, turns those extras into a notification that opens the target
 * activity when tapped. Cancelling rebuilds the same broadcast PendingIntent from the saved id,
 * which is why the id must be stored per code.
 */
package com.evdero.baseutils;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.evdero.shared.JSCall;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class AndroidNotifications extends BroadcastReceiver {
    /**
     * Extra keys shared by the scheduling intent, the alarm broadcast and the tap intent; both
     * sides must use the same keys for onReceive to read the values.
     */
    public static final String NotificationId = "nid";
    public static final String NotificationCode = "ncode";
    public static final String NotificationTitle = "ntitle";
    public static final String NotificationText = "ntext";
    public static final String ACTIVITY_CLASS = "activity-class";
    /**
     * Drawable decoded as the notification's large icon; callers may replace it before
     * notifications fire.
     */
    public static int launcherIconForNotification = android.R.drawable.stat_notify_chat;
    /**
     * Activity opened on tap. The host app may set it; otherwise onReceive loads it from the class
     * name carried in the broadcast, which covers a fresh process where this static is unset.
     */
    public static Class<?> receptorClass;
    /**
     * Last random id made by scheduleLocalNotification, used both as the notification id and as
     * the alarm's request code.
     */
    static
    int currentCode;

    public static void cancelAllLocalNotifications(AppCompatActivity activity){
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    /**
     * Only reports whether notifications are currently enabled for the app; no prompt is shown
     * from here.
     */
    public static void requestPermissions(JSCall c, AppCompatActivity activity){
        boolean areNotificationsEnabled = NotificationManagerCompat.from(activity).areNotificationsEnabled();
        c.done("result", areNotificationsEnabled);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing or unknown class name leaves receptorClass null, and then no notification is
        // posted.
        if (receptorClass == null) {
            try {
                receptorClass = Class.forName(intent.getStringExtra(ACTIVITY_CLASS));
            } catch (ClassNotFoundException | NullPointerException ignored) {}
        }
        if(receptorClass != null) {
            Intent notificationAction = new Intent(context, receptorClass);
            // The tap intent carries the same code the notification was scheduled under.
            notificationAction.putExtra(NotificationCode, intent.getStringExtra(NotificationCode));
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "FRVRGames");
            Bundle bundle = new Bundle();
            bundle.putString("id", intent.getStringExtra(NotificationCode));
            builder.addExtras(bundle);
            builder.setContentTitle(intent.getStringExtra(NotificationTitle));
            builder.setContentText(intent.getStringExtra(NotificationText));
            builder.setSmallIcon(R.drawable.notification);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), launcherIconForNotification));
            // A request code taken from the current time keeps this PendingIntent apart from those
            // made for earlier notifications, so an earlier tap intent's extras are not reused.
            PendingIntent activity = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), notificationAction, PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(activity);
            builder.setAutoCancel(true);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A missing id defaults to 0; posting under an id already on screen replaces that
            // notification.
            int id = intent.getIntExtra(NotificationId, 0);
            notificationManager.notify(id, builder.build());
        }
    }

    public static void scheduleLocalNotification(JSCall c, AppCompatActivity activity) {
        Intent notificationIntent = new Intent(activity, AndroidNotifications.class);
        String code = c.getString("code", "");
        ArrayList<String> codes = new ArrayList<>();
        codes.add(code);
        // Rescheduling a code first cancels its earlier alarm, so the earlier alarm for the same
        // code does not also fire.
        cancelLocalNotifications(activity, codes);
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        // The remainder of a long divided by Integer.MAX_VALUE fits in an int with either sign, so
        // the cast keeps the value intact.
        currentCode = (int) (UUID.randomUUID().getLeastSignificantBits() % Integer.MAX_VALUE);
        prefs.edit().putInt(code, currentCode).apply();
        notificationIntent.putExtra(NotificationCode, code);
        notificationIntent.putExtra(NotificationId, currentCode);
        notificationIntent.putExtra(NotificationTitle, c.getString("title", ""));
        notificationIntent.putExtra(NotificationText, c.getString("text", ""));
        if(receptorClass != null) {
            notificationIntent.putExtra(ACTIVITY_CLASS, receptorClass.getCanonicalName());
        }
        // FLAG_UPDATE_CURRENT makes a matching PendingIntent take these new extras.
        PendingIntent broadcast = PendingIntent.getBroadcast(activity, currentCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Calendar futureDate = Calendar.getInstance();
        futureDate.setTimeInMillis(System.currentTimeMillis());
        // A missing seconds value fires the alarm right away.
        int totalSeconds = c.getInt("seconds", 0);
        int hours = totalSeconds / (60*60);
        // The seconds left after whole hours; e.g. 3725 seconds gives hours 1 and
        // 1 * 3600 + 125 = 3725 seconds added in all.
        int seconds = totalSeconds - (60*60 * hours);
        futureDate.add( Calendar.HOUR, hours);
        futureDate.add( Calendar.SECOND, seconds );
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP measures the trigger in wall-clock time and wakes the device to deliver it.
        alarmManager.set(AlarmManager.RTC_WAKEUP, futureDate.getTimeInMillis(), broadcast);
        c.done();
    }

    private static void cancelLocalNotifications(AppCompatActivity activity, List<String> codes){
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        for (String code : codes) {
            // A code that was never scheduled reads 0, so cancellation targets request code 0.
            int nid = prefs.getInt(code, 0);
            Intent notificationIntent = new Intent(activity, AndroidNotifications.class);
            notificationIntent.putExtra(NotificationCode, code);
            notificationIntent.putExtra(NotificationId, nid);
            prefs.edit().remove(code).apply();
            notificationIntent.putExtra(NotificationCode, code);
            if(receptorClass != null) {
                notificationIntent.putExtra(ACTIVITY_CLASS, receptorClass.getCanonicalName());
            }
            // PendingIntents match on request code and the intent's component, not its extras, so
            // this finds the alarm set by scheduleLocalNotification under the same saved id.
            PendingIntent broadcast = PendingIntent.getBroadcast(activity, nid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(broadcast);
        }
    }

    public static void cancelLocalNotification(JSCall c, AppCompatActivity activity){
        cancelLocalNotifications(activity, c.getArray("codes"));
        c.done();
    }
}
