/*
 * Handles a tap on a reminder notification's dial or postpone action. It dismisses the
 * notification, then either opens the dialer and marks the reminder done, or moves the reminder's
 * planned date forward and reschedules the alarm. The "action", "number", "reminder_id" and
 * "postpone_time" extras drive the choice. Repository work runs on IO inside a coroutine scope
 * tied to a Job that onCreate makes and onDestroy cancels.
 */
package com.cybevex.callnotespro

import android.app.Activity
import android.app.NotificationManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.notes.ReminderRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Calendar
import kotlin.coroutines.CoroutineContext

class AlarmNotificationResult : Activity(), CoroutineScope {

    lateinit var job: Job
    /**
     * Main plus the activity's job, so every coroutine started with launch is cancelled when
     * onDestroy cancels the job; job must be set before the first launch.
     */
    override val coroutineContext: CoroutineContext
        get() = Main + job

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        job = Job()
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Cancels the one fixed notification id on every start, before either action is read.
        notificationManager.cancel(ReminderNotification.notificationId)

        if(intent != null){
            if(intent?.getStringExtra("action").equals("action_dial")){
                val number = intent?.getStringExtra("number")
                val reminderId = intent?.getLongExtra("reminder_id", -1L)

                if(number!=null) {
                    // ACTION_DIAL only opens the dialer with the number filled in; placing the
                    // call is left to the user.
                    val intentCall = Intent(Intent.ACTION_DIAL).apply {
                        data = Uri.parse("tel:$number")
                    }
                    startActivity(intentCall)
                }
                launch(IO) {

                    // -1 is the default when "reminder_id" is absent, so nothing is marked done;
                    // the dialer has already been started above either way.
                    if(reminderId==null || reminderId== -1L) {
                        finish()
                        return@launch
                    }
                    val reminderRepository =
                        ReminderRepository(applicationContext as Application)
                    val reminder = reminderRepository.getReminderById(reminderId)
                    reminder?.let { reminderRepository.markAsDone(it) }
                    finish()
                }
            } else if(intent?.getStringExtra("action").equals("action_postpone")){
                val reminderId = intent?.getLongExtra("reminder_id", -1L)
                val postponeTime = intent?.getLongExtra("postpone_time", -1L)
                launch(IO) {

                    if(reminderId==null || reminderId== -1L) {
                        finish()
                        return@launch
                    }
                    if(postponeTime==null || postponeTime== -1L) {
                        finish()
                        return@launch
                    }
                    val reminderRepository =
                        ReminderRepository(applicationContext as Application)
                    val reminder = reminderRepository.getReminderById(reminderId)
                    if (reminder != null) {
                        // The new date counts from now, not from the old plan: with a
                        // postpone_time of 600000, the reminder is due ten minutes after the tap.
                        reminder.remindPlanDate = Calendar.getInstance().timeInMillis+postponeTime
                        reminderRepository.update(reminder)
                    }
                    // This runs after update in the same coroutine, and also when no reminder
                    // matched the id.
                    scheduleAlarm(applicationContext)
                    finish()
                }
            }
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }
}
