/*
 * Inflates the top-level settings screen and hooks up three entries: a preview of the in-call note
 * overlay, the changelog dialog, and the app theme choice, which takes effect at once.
 */
package com.cybevex.callnotespro.settings

import android.os.Bundle

import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import app.ui.ChangelogDialog
import com.cybevex.callnotespro.InCallNoteOverlay
import com.cybevex.callnotespro.themeModeFor
import theme.ThemeDelegate

class SettingsRootFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(com.cybevex.callnotespro.R.xml.preferences, rootKey)

        val showToast: Preference? = findPreference(
            "showToastPref"
        )
        showToast?.setOnPreferenceClickListener {
            val overlay = InCallNoteOverlay(context)
            overlay.setPreview(true)
            // The preview appears after a 5000 ms delay, five seconds after the tap.
            overlay.showWithDelay(5000L)
            true
        }

        val changelogPref = findPreference<Preference>("changelogPref")
        changelogPref?.setOnPreferenceClickListener {
            val activity = activity
            // If the fragment is detached, no dialog is shown, but the click still counts as
            // handled.
            if (activity != null) {
                val dlg = ChangelogDialog(activity)
                dlg.showChangelog(false)
            }
            true
        }

        val pref = findPreference<Preference>("prefAppTheme")
        val listener: Preference.OnPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { _, newValue ->
                ThemeDelegate.setNightMode(themeModeFor(newValue.toString()))
                true
            }
        pref?.setOnPreferenceChangeListener(listener)
    }
}
