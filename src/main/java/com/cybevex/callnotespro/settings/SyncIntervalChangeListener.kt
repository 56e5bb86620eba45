/*
 * Parses the sync interval preference's new value as an Int. A value of 0 cancels scheduled
 * OneNote sync, and any other value schedules periodic sync with that number; returning true lets
 * the preference store the new value.
 */
package com.cybevex.callnotespro.settings

import androidx.preference.Preference
import com.cybevex.callnotespro.sync.OneNoteSync

object SyncIntervalChangeListener : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        val intVal = newValue.toString().toInt()

        if (intVal == 0) {
            OneNoteSync.cancelScheduledSync()
        } else {
            OneNoteSync.schedulePeriodicSync(newValue.toString().toInt())
        }
        return true
    }
}
