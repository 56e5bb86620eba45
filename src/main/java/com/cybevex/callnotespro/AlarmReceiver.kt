/*
 * Receives the alarm broadcast, shows the notification for the id in the "ID" extra unless it is
 * 0, then schedules the next alarm.
 */
package com.cybevex.callnotespro

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class AlarmReceiver : BroadcastReceiver() {

    private val TAG = "CNP-AlarmReceiver"

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d(TAG, "onReceive()")
        if (context == null) return
        Log.d(TAG, "Showing notification")
        val id = intent!!.getLongExtra("ID", 0)
        if (id != 0L)
                ReminderNotification(context, id).show()

        // Runs even when id is 0, so the alarm is still scheduled again.
        scheduleAlarm(context)
    }

}
