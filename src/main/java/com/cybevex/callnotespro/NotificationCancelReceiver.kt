package com.cybevex.callnotespro

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.text.format.DateUtils

/**
 * Takes the after-call notification (id 1, see CallNotification) away one minute after
 * scheduleCancel, for Android versions before O, whose notifications have no timeout.
 */
class NotificationCancelReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(1)
    }

    fun scheduleCancel(context: Context) {
        val pendingIntent = PendingIntent.getBroadcast(context, 0,
            Intent(context, NotificationCancelReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
            .set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + DateUtils.MINUTE_IN_MILLIS, pendingIntent)
    }
}
