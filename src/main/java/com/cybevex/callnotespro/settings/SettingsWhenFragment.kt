/*
 * Inflates the timing settings screen and limits the "toasttimePref" entry to digit input when its
 * edit dialog binds.
 */
package com.cybevex.callnotespro.settings

import android.os.Bundle
import android.text.InputType
import android.widget.EditText

import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat

class SettingsWhenFragment : PreferenceFragmentCompat() {

    private fun configureToastTimeInput(editText: EditText) {
        // Digits only, with no decimal point or minus sign, though the field can still be left
        // empty.
        editText.inputType = InputType.TYPE_CLASS_NUMBER
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(com.cybevex.callnotespro.R.xml.prefs_when, rootKey)
        findPreference<EditTextPreference>("toasttimePref")?.setOnBindEditTextListener {
            configureToastTimeInput(it)
        }
    }
}
