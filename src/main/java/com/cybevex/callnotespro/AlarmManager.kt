/*
 * Finds the first stored reminder after the current time and arms one exact wake-up alarm that
 * broadcasts its id to AlarmReceiver, or cancels that alarm when there is none. The database
 * lookup runs in a coroutine on GlobalScope, so the call returns before the alarm is set or
 * cancelled.
 */
package com.cybevex.callnotespro

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import app.notes.Reminder
import com.cybevex.callnotespro.db.NotesDatabase
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.Calendar

private const val TAG = "CNP-AlarmManager"

fun scheduleAlarm(context: Context) {
    Log.d(TAG, "Scheduling alarm")

    val calendar = Calendar.getInstance()
    // The query gets the current epoch milliseconds as a decimal string.
    val currentTime = calendar.timeInMillis.toString()
    Log.d(TAG, "Current time: $currentTime")

    val notesDatabase = NotesDatabase.getDatabase(context)
    val alarmIntent = Intent(context, AlarmReceiver::class.java)
    val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    GlobalScope.launch {
        // No next reminder reads as an empty Reminder, whose plan date -1 cancels the alarm below.
        (notesDatabase!!.reminderDao.findNextAfter(currentTime) ?: Reminder()).let { reminder ->
            Log.d(TAG, "onSuccess() id: ${reminder.reminderId}")
            alarmIntent.putExtra("ID", reminder.reminderId)
            // Request code 1 with the same intent yields the same PendingIntent on every call, and
            // FLAG_UPDATE_CURRENT refreshes its ID extra, so each new schedule replaces the
            // earlier alarm and cancel() targets it too.
            val alarmPendingIntent = PendingIntent.getBroadcast(
                context, 1, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT
            )

            Log.d(TAG, "Next alarm time:"+reminder.remindPlanDate)
            if (reminder.remindPlanDate != -1L) {
                Log.d(TAG, "setExact()")
                // RTC_WAKEUP takes wall-clock epoch milliseconds and wakes the device when it
                // fires.
                alarmMgr.setExact(AlarmManager.RTC_WAKEUP, reminder.remindPlanDate, alarmPendingIntent)
            } else alarmMgr.cancel(alarmPendingIntent)
        }
    }
}
