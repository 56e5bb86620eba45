/*
 * Inflates the reminder settings screen and sets up its ringtone entry according to the platform
 * version. On API 26 and up, a click creates or refreshes the "call_reminder" notification channel
 * and opens the system settings page for it. Below API 26, a click lists the notification
 * ringtones in a dialog. Picking one saves its URI in the default shared preferences under
 * "prefRingtoneReminderURI" and plays it once as a preview.
 */
package com.cybevex.callnotespro.settings

import android.content.DialogInterface
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.util.Log

import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager

class SettingsReminderFragment : PreferenceFragmentCompat() {

    var logTag = "CNP-SettingsReminder"

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(com.cybevex.callnotespro.R.xml.prefs_reminders, rootKey)

        val pickRingtone = findPreference<Preference>("pref_key_choose_ringtone")

        pickRingtone?.setOnPreferenceClickListener {

            // On API 26+ the reminder sound is chosen in the system settings of the notification channel
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val notificationManager =
                    requireActivity().getSystemService(android.content.Context.NOTIFICATION_SERVICE) as android.app.NotificationManager


                val notificationChannel: android.app.NotificationChannel

                // Re-creating an existing "call_reminder" channel keeps the sound and importance
                // the user already chose. The channel must exist before its settings page can
                // open.
                notificationChannel = android.app.NotificationChannel(
                    "call_reminder", requireActivity().getString(
                        com.cybevex.callnotespro.R.string.reminder_notification_title
                    ), android.app.NotificationManager.IMPORTANCE_DEFAULT
                )
                notificationChannel.enableVibration(true)
                notificationChannel.enableLights(true)
                notificationManager.createNotificationChannel(notificationChannel)


                val notificationSettingsIntent: Intent =
                    Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                // The package and channel id extras tell the system settings page which app and
                // channel to show.
                notificationSettingsIntent
                    .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context?.packageName)
                    .putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, "call_reminder")

                startActivity(notificationSettingsIntent)
            } else {
                showRingtonePicker()
            }
            // Returning true marks the click as handled on both branches.
            true
        }

        // On API 26 and up the entry leads to channel options rather than a picker, so its title
        // is changed to match.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            pickRingtone?.setTitle(getString(com.cybevex.callnotespro.R.string.pref_notification_options))
        }
    }

    private fun showRingtonePicker() {
        val ringtones = loadRingtones()
        // Names are built in list order, so the index the dialog reports maps straight back into
        // ringtones.
        val ringtoneNames = Array(ringtones.size) { i -> ringtones[i].title }

        androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle("Notification ringtone")
            .setItems(ringtoneNames) { dialog, which ->
                onRingtoneSelected(ringtones, dialog, which)
            }
            .create()
            .show()
    }

    private fun onRingtoneSelected(
        ringtones: ArrayList<RingtoneItem>,
        dialog: DialogInterface,
        which: Int
    ) {
        // which is the tapped row and indexes ringtones directly; row 0 is the "None" entry.
        val selectedTone = ringtones[which]
        Log.d(logTag, "Selected tone ${selectedTone.uri}")

        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val prefeditor = preferences.edit()
        prefeditor.putString("prefRingtoneReminderURI", selectedTone.uri)
        // commit writes synchronously, so the read just below sees the new value.
        prefeditor.commit()

        val prefRingtone =
            preferences.getString("prefRingtoneReminderURI", "")
        Log.d(logTag, "reminder URI: $prefRingtone")
        // The "None" entry stores "/". That value, or an empty one, stops here with nothing to
        // play.
        if (prefRingtone.isNullOrEmpty() || prefRingtone == "/") return
        // create gives null for a sound it cannot open; a preview frees its player when done.
        android.media.MediaPlayer.create(context, Uri.parse(prefRingtone))?.apply { setOnCompletionListener { it.release() } }?.start()
    }

    /**
     * Builds the dialog's choices: a fixed "None" entry with URI "/" comes first, then one entry
     * per notification sound from RingtoneManager's cursor. Each URI joins the base URI column and
     * the row id, so base ".../audio/media" and id "7" give ".../audio/media/7". A null cursor
     * leaves only "None".
     */
    private fun loadRingtones(): ArrayList<RingtoneItem> {
        val manager = RingtoneManager(requireActivity())
        manager.setType(RingtoneManager.TYPE_NOTIFICATION)
        val cursor = manager.cursor
        val ringtones = ArrayList<RingtoneItem>()
        ringtones.add(
            RingtoneItem(
                "None",
                "/"
            )
        )
        var title: String
        var id: String
        var uri: String
        if (cursor != null) {
            while (cursor.moveToNext()) {
                uri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX)
                title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX)
                id = cursor.getString(RingtoneManager.ID_COLUMN_INDEX)
                ringtones.add(
                    RingtoneItem(
                        title,
                        "$uri/$id"
                    )
                )
            }
        }
        return ringtones
    }

    private class RingtoneItem(var title: String, var uri: String)
}
