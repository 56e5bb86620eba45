/*
 * Starts a manual OneNote sync when the sync-now preference is clicked, and returns true so the
 * click counts as handled.
 */
package com.cybevex.callnotespro.settings

import androidx.preference.Preference
import com.cybevex.callnotespro.sync.OneNoteSync

object SyncNowClickListener : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        OneNoteSync.startManualSync()
        return true
    }
}
