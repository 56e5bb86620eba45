/*
 * Shows a call reminder as a system notification. Creating a Notification for a reminder id
 * registers the reminder channel on Android O and later and prepares a builder tied to that
 * channel. show() loads the reminder from the database off the main thread. It then hands the
 * reminder to buildAndPost, which fills the builder and posts it with a call action and two
 * postpone actions. Each action opens AlarmNotificationResult with an "action" extra naming the
 * user's choice.
 */
package com.cybevex.callnotespro

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.cybevex.callnotespro.db.NotesDatabase
import com.cybevex.callnotespro.db.Reminder
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Notification(mContext: Context, val reminderId: Long) : CoroutineScope {
    companion object {
        /**
         * Every notification is posted under this id, and the shown code never changes it, so
         * posting a new reminder replaces the one already showing.
         */
        private var notificationId = 0

        fun getNotificationId(): Int {
            return notificationId
        }
    }

    val context: Context = mContext
    private val tag = "CNP-Notification"
    private val channelId = "call_reminder"
    private val dialAction = "action_dial"
    private val postponeAction = "action_postpone"
    private val job = Job()
    private val notificationManager =
        mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val builder: NotificationCompat.Builder

    /**
     * Coroutines started with launch run on the main thread as children of job.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    init {
        Log.d(tag, "Notification INIT()")
        // Channels exist only from API 26. On older versions NotificationCompat ignores the
        // channel id passed to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                channelId, context.getString(R.string.reminder_notification_title),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationChannel.enableVibration(true)
            notificationChannel.enableLights(true)
            notificationManager.createNotificationChannel(notificationChannel)
        }
        builder = NotificationCompat.Builder(mContext, channelId)
    }

    private fun buildAndPost(reminder: Reminder) {
        // Falls back to the phone number when no contact name is stored, so the title is never
        // built from an empty string.
        val target =
            if (reminder.contactName.isNotEmpty()) reminder.contactName else reminder.phoneNumber
        builder.setAutoCancel(true)
        builder.setContentTitle(context.getString(R.string.notification_call_to, target))
        builder.setContentText(reminder.note)
        builder.setSmallIcon(R.drawable.status_bw_48)
        val bigStyle = NotificationCompat.BigTextStyle()
        bigStyle.bigText(reminder.note)
        builder.setStyle(bigStyle)
        if (reminder.photoUri.isNotEmpty()) {
            // Appends the "photo" path segment to the stored contact URI before loading it. If
            // loading returns null, the notification has no large icon.
            val uri = Uri.withAppendedPath(Uri.parse(reminder.photoUri), "photo").toString()
            Log.d(tag, "Photo URI: $uri")

            val bitmapImage = AlarmScheduler.loadBitmap(context, uri)
            if (bitmapImage != null)
                builder.setLargeIcon(bitmapImage)
        }

        val notificationIntent = Intent(context, AlarmNotificationResult::class.java)
        // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK
        // clears any existing task for it first.
        notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        notificationIntent.putExtra("action", dialAction)
        notificationIntent.putExtra("number", reminder.phoneNumber.trim())
        notificationIntent.putExtra("reminder_id", reminder.id)

        // Request code 0 with FLAG_UPDATE_CURRENT means a later reminder reuses this PendingIntent
        // and overwrites its number and reminder_id extras.
        val pendingIntent = PendingIntent.getActivity(
            context, 0,
            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT
        )

        builder.setContentIntent(pendingIntent)

        // постпонирование на 10 минут
        val postpone10Intent = Intent(context, AlarmNotificationResult::class.java)
        postpone10Intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        postpone10Intent.putExtra("action", postponeAction)
        postpone10Intent.putExtra("reminder_id", reminder.id)
        // 10 * 60 * 1000 = 600000 ms. The L suffix makes the extra a Long.
        postpone10Intent.putExtra("postpone_time", 10 * 60 * 1000L)

        // Intents that differ only in their extras would match one another. Request codes 1 and 2
        // keep the two postpone PendingIntents apart, and FLAG_CANCEL_CURRENT discards any earlier
        // one so its old reminder_id is not reused.
        val postpone10pendingIntent = PendingIntent.getActivity(
            context, 1,
            postpone10Intent, PendingIntent.FLAG_CANCEL_CURRENT
        )

        // постпонирование на 1 час
        val postpone1hIntent = Intent(context, AlarmNotificationResult::class.java)
        postpone1hIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        postpone1hIntent.putExtra("action", postponeAction)
        postpone1hIntent.putExtra("reminder_id", reminder.id)
        // 60 * 60 * 1000 = 3600000 ms, one hour.
        postpone1hIntent.putExtra("postpone_time", 60 * 60 * 1000L)

        val postpone1hpendingIntent = PendingIntent.getActivity(
            context, 2,
            postpone1hIntent, PendingIntent.FLAG_CANCEL_CURRENT
        )

        val callAction = NotificationCompat.Action.Builder(
            0,
            context.getString(R.string.chip_call), pendingIntent
        ).build()

        val postpone10Action = NotificationCompat.Action.Builder(
            0,
            context.getString(R.string.notif_postpone_10min), postpone10pendingIntent
        ).build()

        val postpone1hAction = NotificationCompat.Action.Builder(
            0,
            context.getString(R.string.notif_postpone_1hour), postpone1hpendingIntent
        ).build()

        builder.addAction(callAction)
        builder.addAction(postpone10Action)
        builder.addAction(postpone1hAction)
        // Tapping the notification body and pressing the call button fire the same PendingIntent.
        notificationManager.notify(notificationId, builder.build())
    }

    fun show() {
        // The reminder is read on IO, and the result returns to Main before buildAndPost touches
        // the builder. A reminder the DAO does not find (null) posts nothing.
        launch(Dispatchers.Main) {
            var db: NotesDatabase? = NotesDatabase.getInstance(context)
            val reminder = withContext(Dispatchers.IO) {
                db!!.reminderDao().getReminder(reminderId)
            }
            if (reminder != null) {
                buildAndPost(reminder)
            }
        }
    }
}
