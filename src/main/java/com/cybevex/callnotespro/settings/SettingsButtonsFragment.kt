/*
 * Inflates the buttons settings screen from XML; it has no code-side click handling.
 */
package com.cybevex.callnotespro.settings

import android.os.Bundle

import androidx.preference.PreferenceFragmentCompat

import com.cybevex.callnotespro.R

class SettingsButtonsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.prefs_buttons, rootKey)
    }

}
