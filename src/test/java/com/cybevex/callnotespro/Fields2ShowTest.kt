/*
 * Goes from the main screen's settings menu item into SettingsActivity, then into the design
 * screen and the fields screen. It checks that the fields screen's checkboxes reflect and rewrite
 * the data_to_show preference. By default, only the note and inappnote fields are ticked. Ticking
 * company and unticking inappnote leaves the remaining keys joined by the separator, in the order
 * shown.
 */
package com.cybevex.callnotespro

import android.app.Application
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import com.cybevex.callnotespro.settings.SettingsDesignFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The fields screen, opened from the design screen of the settings, rewrites data_to_show. */
@RunWith(AppTestRunner::class)
class Fields2ShowTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun choosingAFieldAddsItToTheInCallTextAndUnchoosingRemovesIt() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.menu_settings)
        // SettingsActivity is built from the intent that the menu click started, so it opens as
        // the main screen asked.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        settings.open(SettingsDesignFragment::class.java)
        settings.open(Fields2ShowFragment::class.java)
        assertEquals("Fields to show", settings.supportActionBar!!.title)
        val screen = settings.screen()
        // Each checkbox key is the bracketed field token that data_to_show stores.
        assertEquals(listOf("[!!note!!]", "[!!inappnote!!]"), screen.all().filter { (it as CheckBoxPreference).isChecked }.map { it.key })

        screen.findPreference<CheckBoxPreference>("[!!company!!]")!!.performClick()
        screen.findPreference<CheckBoxPreference>("[!!inappnote!!]")!!.performClick()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // company is appended after note, and inappnote goes together with its separator.
        assertEquals("[!!note!!]OV=#=VO[!!company!!]", prefs.getString("data_to_show", null))
    }
}
