/*
 * Shows the advanced preference screen and makes its reset entry clear the saved bubble position.
 */
package com.cybevex.callnotespro.settings

import android.os.Bundle

import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager

import com.cybevex.callnotespro.R

class SettingsAdvancedFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.prefs_advanced, rootKey)

        val resetLocation = findPreference<Preference>("doCleanBubbleLocation")
        resetLocation?.setOnPreferenceClickListener { resetBubbleLocation(it) }
    }

    /**
     * Removes both stored bubble margin keys. commit writes synchronously, so the keys are gone
     * when the click returns. Returning true marks the click as handled.
     */
    private fun resetBubbleLocation(preference: Preference): Boolean {
        val editor = PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
        editor.remove("BubbleHorizontalPortraitMarginPref")
        editor.remove("BubbleVerticalPortraitMarginPref")
        editor.commit()
        return true
    }

}
