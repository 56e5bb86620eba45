/*
 * Shows the cut settings screen by inflating the prefs_cut preference XML; it adds no listeners or
 * logic of its own.
 */
package com.cybevex.callnotespro.settings

import android.os.Bundle

import androidx.preference.PreferenceFragmentCompat

class SettingsCutFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(com.cybevex.callnotespro.R.xml.prefs_cut, rootKey)
    }
}
