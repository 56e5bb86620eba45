/*
 * Builds and posts the system notification for one stored reminder, identified by reminderId. The
 * constructor reads preferences, gets the NotificationManager and, on Android O and later,
 * registers the "call_reminder" channel; it also creates a builder for that channel. show() loads
 * the reminder from the database on the IO dispatcher and then fills the builder on the main
 * thread. The notification offers dialing plus 10-minute and 1-hour postpone actions, all handled
 * by the AlarmNotificationResult activity.
 */
package com.cybevex.callnotespro

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.net.toUri
import androidx.preference.PreferenceManager
import app.notes.Reminder
import com.cybevex.callnotespro.db.NotesDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * Posts the notification for a call reminder.
 */
class ReminderNotification(mContext: Context, val reminderId: Long) :
    CoroutineScope {

    var context: Context = mContext

    /**
     * SupervisorJob keeps a failure in one launched coroutine from cancelling the scope, so later
     * show() calls can still run.
     */
    private val jobContext: Job = SupervisorJob()

    /**
     * These strings are sent as the "action" extra; AlarmNotificationResult must match them
     * exactly.
     */
    private val actionDial = "action_dial"
    private val actionPostpone = "action_postpone"

    lateinit var prefs: SharedPreferences

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + jobContext

    companion object {
        /**
         * Every reminder is posted with the same id 0, so a new reminder notification replaces the
         * one currently shown.
         */
        val notificationId: Int = 0
    }

    private lateinit var builder: NotificationCompat.Builder
    private lateinit var notificationManager: NotificationManager

    init {
        Log.d("CNP-Notification", "Notification INIT()")

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        this.prefs = prefs

        notificationManager = mContext.getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager

        // Creating a channel whose id already exists does not reset its importance or the user's
        // settings. Calling this on every construction therefore keeps any changes the user made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val notificationChannel = NotificationChannel("call_reminder", context.getString(R.string.reminder_notification_title), importance)
            notificationChannel.enableVibration(true)
            notificationChannel.enableLights(true)
            notificationManager.createNotificationChannel(notificationChannel)
        }

        builder = NotificationCompat.Builder(mContext, "call_reminder")
    }

    private val logTag = "CNP-Notification"

    fun show() {
        logD { "show notif()" }

        // The database read runs on IO and posting runs on Main. If no reminder matches the id, no
        // notification is posted.
        launch(Dispatchers.Main) {
            val db = NotesDatabase.getDatabase(context)
            val reminder = withContext(Dispatchers.IO) {
                db!!.reminderDao.findById(reminderId)
            }
            if (reminder != null) {
                postNotificationFor(reminder)
            }
        }
    }

    private fun postNotificationFor(reminder: Reminder) {

        // The title shows the cached contact name, or the raw number when no name is cached. The
        // note appears as both the collapsed text and the expanded text.
        builder.setAutoCancel(true)
            .setContentTitle(
                context.getString(
                    R.string.notification_call_to,
                    if (reminder.cachedName.isNotEmpty()) reminder.cachedName else reminder.number)
            )
            .setContentText(reminder.note)
            .setSmallIcon(R.drawable.status_bw_48)
            .setStyle(NotificationCompat.BigTextStyle().bigText(reminder.note))

        // Before Android O, the sound is set on each notification from the preference; from O on,
        // sound is controlled by the channel and this block is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Sound
            val soundUriString = prefs.getString("prefRingtoneReminderURI", "")
            logD { "showRem notif sound: $soundUriString" }
            // Both an empty string and "/" are treated as no custom sound.
            if (soundUriString != null && soundUriString.isNotEmpty() && soundUriString != "/") {
                val sound = soundUriString.toUri()
                builder.setSound(sound)
            }
        }

        // Avatar
        if (reminder.cachedUri.isNotEmpty()) {
            // Points at the photo subdirectory of the cached contact URI. For example, a contact
            // URI ending in ".../contacts/42" becomes ".../contacts/42/photo".
            val photoUri = Uri.withAppendedPath(reminder.cachedUri.toUri(), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)
            Log.d(logTag, "Photo URI: $photoUri")
            val photoUriStr = photoUri.toString()

            val photoBitmap = loadContactPhoto(context, photoUriStr)
            // When no photo can be loaded, the notification is posted without a large icon.
            if (photoBitmap != null) {
                builder.setLargeIcon(photoBitmap)
            }
        }

        // Dial action
        val intentExecute = Intent(context, AlarmNotificationResult::class.java)
        // NEW_TASK is needed to start an activity from outside an activity context. CLEAR_TASK
        // makes the result activity start in a fresh task.
        intentExecute.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK
        intentExecute.putExtra("action", actionDial)
        intentExecute.putExtra("number", reminder.number.trim())
        intentExecute.putExtra("reminder_id", reminder.reminderId)
        // Tapping the notification body and pressing the Call action both fire this same
        // PendingIntent.
        val pendingIntentDial = PendingIntent.getActivity(context, 0, intentExecute,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        builder.setContentIntent(pendingIntentDial)


        // Postpone action 10 min
        val postponeIntent10Min = Intent(context, AlarmNotificationResult::class.java)
        postponeIntent10Min.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK
        postponeIntent10Min.putExtra("action", actionPostpone)
        postponeIntent10Min.putExtra("reminder_id", reminder.reminderId)
        // 1000 * 60 * 10 = 600,000 ms, which is 10 minutes. The Long suffix makes the extra a
        // long.
        postponeIntent10Min.putExtra("postpone_time", 1000 * 60 * 10L)
        // All three intents target the same activity, and extras do not make PendingIntents
        // distinct. The separate request codes 0, 1 and 2 keep them from overwriting each other.
        val pendingPostpone10MinIntent = PendingIntent.getActivity(
            context,
            1,
            postponeIntent10Min,
            PendingIntent.FLAG_CANCEL_CURRENT
        )

        // Postpone action 1 hour
        val postponeIntent1Hour = Intent(context, AlarmNotificationResult::class.java)
        postponeIntent1Hour.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK
        postponeIntent1Hour.putExtra("action", actionPostpone)
        postponeIntent1Hour.putExtra("reminder_id", reminder.reminderId)
        // 1000 * 60 * 60 = 3,600,000 ms, which is 1 hour.
        postponeIntent1Hour.putExtra("postpone_time", 1000 * 60 * 60L)
        val pendingPostpone1HourIntent = PendingIntent.getActivity(
            context,
            2,
            postponeIntent1Hour,
            PendingIntent.FLAG_CANCEL_CURRENT
        )

        // Call action
        val callAction =
            NotificationCompat.Action.Builder(
                0,
                context.getString(R.string.chip_call),
                pendingIntentDial
            )
            .build()
        val postpone10MinAction = NotificationCompat.Action.Builder(
            0,
            context.getString(R.string.notif_postpone_10min),
            pendingPostpone10MinIntent
        )
            .build()
        val postpone1HourAction = NotificationCompat.Action.Builder(
            0,
            context.getString(R.string.notif_postpone_1hour),
            pendingPostpone1HourIntent
        )
            .build()

        // Set the action(s)
        builder.addAction(callAction)
            .addAction(postpone10MinAction)
            .addAction(postpone1HourAction)

        // Pass the Notification to the NotificationManager:
        notificationManager.notify(notificationId, builder.build())
    }
}
