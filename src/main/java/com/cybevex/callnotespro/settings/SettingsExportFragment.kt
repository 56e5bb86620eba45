/*
 * Inflates the export settings screen and sends clicks on its CSV export and vCard import entries
 * to the host context through SettingsInterface.
 */
package com.cybevex.callnotespro.settings

import android.os.Bundle

import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

class SettingsExportFragment : PreferenceFragmentCompat() {

    lateinit var listener: SettingsInterface

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(com.cybevex.callnotespro.R.xml.prefs_export, rootKey)
        // The host context must implement SettingsInterface, or creating the preferences throws;
        // the check runs right after inflation.
        listener = context as? SettingsInterface
            ?: throw RuntimeException("SettingsExportFragment must implement SettingsInterface")

        findPreference<Preference>("export2CSV")?.setOnPreferenceClickListener {
            listener.exportToCsv()
            true
        }
        findPreference<Preference>("vcardImport")?.setOnPreferenceClickListener {
            listener.importVcard()
            true
        }
    }

}
