/*
 * Shows the backup preference screen and forwards its backup and restore clicks to the hosting
 * context, which must implement SettingsInterface.
 */
package com.cybevex.callnotespro.settings

import android.os.Bundle

import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import com.cybevex.callnotespro.R

class SettingsBackupFragment : PreferenceFragmentCompat() {

    /**
     * Assigned in onCreatePreferences, so it is set before any click handler can read it.
     */
    lateinit var listener: SettingsInterface

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.prefs_backup, rootKey)

        // If the host does not implement the interface, this throws right after the XML is
        // inflated.
        if (context !is SettingsInterface) {
            throw RuntimeException("SettingsExportFragment must implement SettingsInterface")
        }

        listener = context as SettingsInterface

        val backup = findPreference<Preference>("doBackupPref")
        backup?.setOnPreferenceClickListener { backup(it) }

        val restore = findPreference<Preference>("doRestorePref")
        restore?.setOnPreferenceClickListener { restore(it) }

    }

    /**
     * Returning true marks the click as handled, so the preference takes no default action.
     */
    private fun backup(preference: Preference): Boolean {
        listener.doBackup()
        return true
    }

    private fun restore(preference: Preference): Boolean {
        listener.doRestore()
        return true
    }

}
