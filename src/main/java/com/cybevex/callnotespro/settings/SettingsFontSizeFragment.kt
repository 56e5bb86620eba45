/*
 * Inflates the font size settings screen and makes each of its text-entry preferences open a
 * numeric keyboard. For every known key, onCreatePreferences registers a bind listener. The
 * preference calls that listener when its edit dialog binds its EditText, and the listener hands
 * the EditText to a matching configure helper. Each helper sets TYPE_CLASS_NUMBER, so only digits
 * can be typed. The value is still stored as a string, and an empty entry is still possible.
 */
package com.cybevex.callnotespro.settings

import android.os.Bundle
import android.widget.EditText

import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat

class SettingsFontSizeFragment : PreferenceFragmentCompat() {

    /**
     * Digits-only input for "fontsizeNamePref". With no decimal or signed flag, "14" can be typed
     * but "14.5" or "-2" cannot.
     */
    private fun configureFontSizeNameInput(editText: EditText) {
        editText.inputType = android.text.InputType.TYPE_CLASS_NUMBER
    }

    /**
     * Gives the "fontsizeLastCallPref" dialog a digits-only field.
     */
    private fun configureFontSizeLastCallInput(editText: EditText) {
        editText.inputType = android.text.InputType.TYPE_CLASS_NUMBER
    }

    /**
     * Gives the general "fontsizePref" dialog a digits-only field.
     */
    private fun configureFontSizeInput(editText: EditText) {
        editText.inputType = android.text.InputType.TYPE_CLASS_NUMBER
    }

    /**
     * Runs each time the "fontsizeNotePref" dialog binds its EditText and limits it to digits.
     */
    private fun configureFontSizeNoteInput(editText: EditText) {
        editText.inputType = android.text.InputType.TYPE_CLASS_NUMBER
    }

    /**
     * Gives the "fontsizeNumberTypePref" dialog a digits-only field.
     */
    private fun configureFontSizeNumberTypeInput(editText: EditText) {
        editText.inputType = android.text.InputType.TYPE_CLASS_NUMBER
    }

    /**
     * Gives the "fontsizeCallTypePref" dialog a digits-only field.
     */
    private fun configureFontSizeCallTypeInput(editText: EditText) {
        editText.inputType = android.text.InputType.TYPE_CLASS_NUMBER
    }

    /**
     * Runs when the "fontsizeAddressPref" dialog binds and limits its field to digits.
     */
    private fun configureFontSizeAddressInput(editText: EditText) {
        editText.inputType = android.text.InputType.TYPE_CLASS_NUMBER
    }

    /**
     * Gives the "fontsizeEmailPref" dialog a digits-only field.
     */
    private fun configureFontSizeEmailInput(editText: EditText) {
        editText.inputType = android.text.InputType.TYPE_CLASS_NUMBER
    }

    /**
     * Gives the "fontsizeWebsitePref" dialog a digits-only field.
     */
    private fun configureFontSizeWebsiteInput(editText: EditText) {
        editText.inputType = android.text.InputType.TYPE_CLASS_NUMBER
    }

    /**
     * Runs when the "fontsizeNumberPref" dialog binds and limits its field to digits.
     */
    private fun configureFontSizeNumberInput(editText: EditText) {
        editText.inputType = android.text.InputType.TYPE_CLASS_NUMBER
    }

    /**
     * Gives the "fontsizeNicknamePref" dialog a digits-only field.
     */
    private fun configureFontSizeNicknameInput(editText: EditText) {
        editText.inputType = android.text.InputType.TYPE_CLASS_NUMBER
    }

    /**
     * Gives the "fontsizeLocationPref" dialog a digits-only field.
     */
    private fun configureFontSizeLocationInput(editText: EditText) {
        editText.inputType = android.text.InputType.TYPE_CLASS_NUMBER
    }

    /**
     * Runs when the "fontsizeCarrierPref" dialog binds and limits its field to digits.
     */
    private fun configureFontSizeCarrierInput(editText: EditText) {
        editText.inputType = android.text.InputType.TYPE_CLASS_NUMBER
    }

    /**
     * Gives the "fontsizeRelationPref" dialog a digits-only field.
     */
    private fun configureFontSizeRelationInput(editText: EditText) {
        editText.inputType = android.text.InputType.TYPE_CLASS_NUMBER
    }

    /**
     * Gives the "fontsizeInAppNotePref" dialog a digits-only field.
     */
    private fun configureFontSizeInAppNoteInput(editText: EditText) {
        editText.inputType = android.text.InputType.TYPE_CLASS_NUMBER
    }

    /**
     * Runs when the "fontsizeLastCallHistoryPref" dialog binds and limits its field to digits.
     */
    private fun configureFontSizeLastCallHistoryInput(editText: EditText) {
        editText.inputType = android.text.InputType.TYPE_CLASS_NUMBER
    }

    /**
     * Gives the "fontsizeServerNotePref" dialog a digits-only field.
     */
    private fun configureFontSizeServerNoteInput(editText: EditText) {
        editText.inputType = android.text.InputType.TYPE_CLASS_NUMBER
    }

    /**
     * Gives the "fontsizeCompanyPref" dialog a digits-only field.
     */
    private fun configureFontSizeCompanyInput(editText: EditText) {
        editText.inputType = android.text.InputType.TYPE_CLASS_NUMBER
    }

    /**
     * Runs when the "fontsizeTitlePref" dialog binds and limits its field to digits.
     */
    private fun configureFontSizeTitleInput(editText: EditText) {
        editText.inputType = android.text.InputType.TYPE_CLASS_NUMBER
    }

    /**
     * Gives the "fontsizeBirthdayPref" dialog a digits-only field.
     */
    private fun configureFontSizeBirthdayInput(editText: EditText) {
        editText.inputType = android.text.InputType.TYPE_CLASS_NUMBER
    }

    /**
     * Gives the "fontsizeGroupPref" dialog a digits-only field.
     */
    private fun configureFontSizeGroupInput(editText: EditText) {
        editText.inputType = android.text.InputType.TYPE_CLASS_NUMBER
    }

    /**
     * Runs when the "fontsizeCalendarPref" dialog binds and limits its field to digits.
     */
    private fun configureFontSizeCalendarInput(editText: EditText) {
        editText.inputType = android.text.InputType.TYPE_CLASS_NUMBER
    }

    /**
     * If a key is missing from prefs_font_size, findPreference returns null and the safe call
     * skips that listener without any error.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(com.cybevex.callnotespro.R.xml.prefs_font_size, rootKey)
        findPreference<EditTextPreference>("fontsizePref")?.setOnBindEditTextListener {
            configureFontSizeInput(it)
        }
        findPreference<EditTextPreference>("fontsizeNotePref")?.setOnBindEditTextListener {
            configureFontSizeNoteInput(it)
        }
        findPreference<EditTextPreference>("fontsizeInAppNotePref")?.setOnBindEditTextListener {
            configureFontSizeInAppNoteInput(it)
        }
        findPreference<EditTextPreference>("fontsizeCompanyPref")?.setOnBindEditTextListener {
            configureFontSizeCompanyInput(it)
        }
        findPreference<EditTextPreference>("fontsizeTitlePref")?.setOnBindEditTextListener {
            configureFontSizeTitleInput(it)
        }
        findPreference<EditTextPreference>("fontsizeBirthdayPref")?.setOnBindEditTextListener {
            configureFontSizeBirthdayInput(it)
        }
        findPreference<EditTextPreference>("fontsizeGroupPref")?.setOnBindEditTextListener {
            configureFontSizeGroupInput(it)
        }
        findPreference<EditTextPreference>("fontsizeCalendarPref")?.setOnBindEditTextListener {
            configureFontSizeCalendarInput(it)
        }
        findPreference<EditTextPreference>("fontsizeNamePref")?.setOnBindEditTextListener {
            configureFontSizeNameInput(it)
        }
        findPreference<EditTextPreference>("fontsizeLastCallPref")?.setOnBindEditTextListener {
            configureFontSizeLastCallInput(it)
        }
        findPreference<EditTextPreference>("fontsizeNumberTypePref")?.setOnBindEditTextListener {
            configureFontSizeNumberTypeInput(it)
        }
        findPreference<EditTextPreference>("fontsizeCallTypePref")?.setOnBindEditTextListener {
            configureFontSizeCallTypeInput(it)
        }
        findPreference<EditTextPreference>("fontsizeAddressPref")?.setOnBindEditTextListener {
            configureFontSizeAddressInput(it)
        }
        findPreference<EditTextPreference>("fontsizeEmailPref")?.setOnBindEditTextListener {
            configureFontSizeEmailInput(it)
        }
        findPreference<EditTextPreference>("fontsizeWebsitePref")?.setOnBindEditTextListener {
            configureFontSizeWebsiteInput(it)
        }
        findPreference<EditTextPreference>("fontsizeNumberPref")?.setOnBindEditTextListener {
            configureFontSizeNumberInput(it)
        }
        findPreference<EditTextPreference>("fontsizeNicknamePref")?.setOnBindEditTextListener {
            configureFontSizeNicknameInput(it)
        }
        findPreference<EditTextPreference>("fontsizeLocationPref")?.setOnBindEditTextListener {
            configureFontSizeLocationInput(it)
        }
        findPreference<EditTextPreference>("fontsizeCarrierPref")?.setOnBindEditTextListener {
            configureFontSizeCarrierInput(it)
        }
        findPreference<EditTextPreference>("fontsizeRelationPref")?.setOnBindEditTextListener {
            configureFontSizeRelationInput(it)
        }
        findPreference<EditTextPreference>("fontsizeLastCallHistoryPref")?.setOnBindEditTextListener {
            configureFontSizeLastCallHistoryInput(it)
        }
        findPreference<EditTextPreference>("fontsizeServerNotePref")?.setOnBindEditTextListener {
            configureFontSizeServerNoteInput(it)
        }
    }
}
