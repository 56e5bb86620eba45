package com.cybevex.callnotespro

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager

/**
 * Chooses the fields the in-call window shows (preference "data_to_show", NoteProvider's list
 * format): one check per field. Checking a field appends its tag, unchecking removes it, so the
 * stored order, which is the display order, is the order of choosing. The chosen fields are listed
 * first, in that order, then the rest.
 */
class Fields2ShowFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val tags = resources.getStringArray(R.array.fields_values).toList()
        val titles = resources.getStringArray(R.array.fields_titles)
        val chosen = chosenTags(prefs).filter { it in tags }
        val screen = preferenceManager.createPreferenceScreen(requireContext())
        for (tag in chosen + (tags - chosen)) {
            val check = CheckBoxPreference(requireContext())
            check.key = tag
            check.isPersistent = false
            check.title = titles[tags.indexOf(tag)]
            check.isChecked = tag in chosen
            check.setOnPreferenceChangeListener { _, checked ->
                val selected = chosenTags(prefs)
                if (checked as Boolean) selected.add(tag) else selected.remove(tag)
                prefs.edit().putString("data_to_show", selected.joinToString(LIST_SEPARATOR)).apply()
                true
            }
            screen.addPreference(check)
        }
        preferenceScreen = screen
    }

    // An empty stored string means nothing chosen.
    private fun chosenTags(prefs: SharedPreferences) =
        prefs.getString("data_to_show", DEFAULT_DATA_TO_SHOW)!!.split(LIST_SEPARATOR).filter { it.isNotEmpty() }.toMutableList()

    companion object {
        const val LIST_SEPARATOR = "OV=#=VO"

        /**
         * The fields shown in the in-call window unless the user picks others: the contact's note
         * and the in-app note.
         */
        const val DEFAULT_DATA_TO_SHOW = "[!!note!!]" + LIST_SEPARATOR + "[!!inappnote!!]"
    }
}
