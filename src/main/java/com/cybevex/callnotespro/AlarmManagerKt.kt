/*
 * Arms one exact wake-up alarm for the reminder that findNextAfter returns for the current time,
 * or cancels that alarm when the reminder has no planned time. The database lookup runs in a
 * GlobalScope coroutine, so scheduleAlarm returns before any alarm is set or cancelled. The
 * reminder's id reaches AlarmReceiver as the "ID" extra.
 */
package com.cybevex.callnotespro

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.cybevex.callnotespro.db.NotesDatabase
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.Calendar

/**
 * Looks up the reminder for the current time and schedules its alarm, or cancels the alarm.
 */
fun scheduleAlarm(context: Context) {

    Log.d("CNP-AlarmManager", "Scheduling alarm")

    // The current epoch time in milliseconds, as a decimal string, is the key passed to
    // findNextAfter.
    val now = Calendar.getInstance().timeInMillis
    val current = now.toString()
    Log.d("CNP-AlarmManager", "Current time: $current")
    val db2 = NotesDatabase.getInstance(context)

    val intent1 = Intent(context, AlarmReceiver::class.java)

    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    GlobalScope.launch {
        // If findNextAfter returns null, the let block is skipped, so nothing is set or cancelled
        // and any earlier alarm stays armed.
        val reminder = db2!!.getReminderDao().findNextAfter(current)
        reminder?.let {
            Log.d("CNP-AlarmManager", "onSuccess() id: ${reminder.reminderId}")
            intent1.putExtra("ID", reminder.reminderId)
            // Request code 1 and FLAG_UPDATE_CURRENT make every call reuse one PendingIntent with
            // only its ID extra refreshed, so setExact replaces the previous alarm and cancel
            // removes it.
            val pendingIntent = PendingIntent.getBroadcast(
                context, 1, intent1,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            val alarmTime = reminder.remindPlanDate
            Log.d("CNP-AlarmManager", "Next alarm time:$alarmTime")
            // A remindPlanDate of -1 means no planned time, so the alarm is cancelled instead of
            // set.
            if (alarmTime != -1L) {
                Log.d("CNP-AlarmManager", "setExact()")
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, reminder.remindPlanDate, pendingIntent)
            } else {
                alarmManager.cancel(pendingIntent)
            }
        }
    }
}
