/*
 * Builds and posts the status-bar notification for a call with one phone number, offering actions
 * to edit that number's note and to plan a reminder. The constructor prepares everything up front:
 * channel, two PendingIntents, title and text from the contact lookup, and actions. It posts right
 * away only if the during-call preference is on. updateAfterCall is meant to run once the call
 * ends. It removes the during-call notification and, if the after-call preference allows, reposts
 * the same builder, possibly with a one-minute timeout. Both postings use notification id 1, so
 * only one can be visible at a time.
 */
package com.cybevex.callnotespro

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.text.format.DateUtils
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import app.ui.getContactName
import com.cybevex.callnotespro.ui.ClientsEditor

/**
 * phoneNumber may be null or empty; either case skips the contact lookup, and the number itself is
 * then shown as the title.
 */
class CallNotification(mContext: Context, private val phoneNumber: String?) {
    private val context = mContext
    private val preferences = PreferenceManager.getDefaultSharedPreferences(mContext)
    private val manager: NotificationManager
    private val builder: NotificationCompat.Builder

    init {

        manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Params to create a channel
        val id = "note_reminder"

        // Channels exist only from Android O; creating a channel whose id already exists keeps the
        // user's settings for it, so repeating this on every construction is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(
                id,
                context.getString(R.string.note_notification_title),
                NotificationManager.IMPORTANCE_LOW)
            )
        }

        // Create the notification builder
        builder = NotificationCompat.Builder(context, id)
        // Tapping the body or an action dismisses the notification.
        builder.setAutoCancel(true)


        val reminderNote = Intent(context, PlanActivity::class.java);

        // Started from a notification outside any activity, so the reminder screen needs a new
        // task.
        reminderNote.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        reminderNote.putExtra("PHONE_NUMBER", phoneNumber);
        // FLAG_CANCEL_CURRENT discards an earlier matching PendingIntent, so the extras always
        // carry the current call's number.
        val reminderPendingIntent = PendingIntent.getActivity(context, 0, reminderNote, PendingIntent.FLAG_CANCEL_CURRENT);

        // Open the note editor for this number
        val intentNE = Intent(context, ClientsEditor::class.java);
        intentNE.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Set the fields of the Intent to request the note to be created.
        intentNE.putExtra("NOTE_TYPE", 3);
        intentNE.putExtra("PHONE_NUMBER", phoneNumber);
        intentNE.putExtra("DEBUG_MSG", "NoteNotification");
        val pendingIntentNoteEdit = PendingIntent.getActivity(context, 0,
            intentNE, PendingIntent.FLAG_CANCEL_CURRENT)
        // Tapping the notification body does the same as the edit action below, since both use
        // pendingIntentNoteEdit.
        builder.setContentIntent(pendingIntentNoteEdit)

        val contactName: String?

        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED && phoneNumber != null) {
            // Example: with permission granted and number "" the lookup is skipped and contactName
            // stays empty.
            if (phoneNumber.length > 0) {
                contactName = getContactName(context, phoneNumber)
            } else contactName = ""
        } else contactName = ""

        // With a found name, the name is the title and the number the text. Otherwise only the
        // number is the title.
        if (contactName != null && contactName.length > 0) {
            builder.setContentTitle(contactName).setContentText(phoneNumber)
        } else {
            builder.setContentTitle(phoneNumber)
        }

        builder.setSubText(context.getString(R.string.notif_edit_note)).setSmallIcon(R.drawable
            .status_bw_48)

        // Build edit note and reminder actions
        val paEdit = NotificationCompat.Action.Builder(R.drawable.ic_edit_black_24dp,
            context.getString(R.string.notif_edit_note), pendingIntentNoteEdit).build()
        val paReminder = NotificationCompat.Action.Builder(R.drawable.ic_add_alert_black_24dp,
            context.getString(R.string.notif_set_reminder), reminderPendingIntent).build()


        // Actions appear in the order added: edit first, then reminder.
        builder.addAction(paEdit)
        builder.addAction(paReminder)

                // Defaults to false, so nothing appears during the call unless the user enabled
                // it.
                if (preferences.getBoolean("showNotifDuringTheCallPref", false)) {
                    val notifyId = 1
                    manager.notify(notifyId, builder.build())
                }
            }

            fun updateAfterCall() {
                if (preferences.getBoolean("showNotifDuringTheCallPref", false)) {
                    // Removes the during-call notification (id 1) before any after-call one is
                    // posted.
                    manager.cancel(1);
                }
                if (!preferences.getBoolean("showNotifAfterCallPref", false)) {
                    return;
                }
                // Create Android Oreo native way
                if (preferences.getBoolean("hideNotifAfterOneMinutePref", true)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        builder.setTimeoutAfter(DateUtils.MINUTE_IN_MILLIS)
                    } else {
                        NotificationCancelReceiver().scheduleCancel(context)
                    }
                }
                // Reuses the constructor's builder, so the after-call notification has the same
                // title, text and actions.
                val notifyId = 1;
                manager.notify(notifyId, builder.build())
            }

}
