/*
 * Shows the font color settings screen by inflating the prefs_font_color preference XML, with no
 * listeners added here.
 */
package com.cybevex.callnotespro.settings

import android.os.Bundle

import androidx.preference.PreferenceFragmentCompat

class SettingsFontColorFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(com.cybevex.callnotespro.R.xml.prefs_font_color, rootKey)
    }

}
