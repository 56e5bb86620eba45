/*
 * Checks the settings screens through SettingsActivity. The root PreferenceFragmentCompat in the
 * settings container lists entries whose fragment names open sub-screens. The top-level helpers
 * screen, all, open and runMainLooper find the fragment on show and click preferences as a user
 * would, idling the main looper after each click so the fragment transaction or dialog is in place
 * before it is read. Two tests follow a stored value to where it takes effect: the font size
 * becomes a size span in a built note, and the font colour becomes a colour span in the overlay
 * preview window.
 */
package com.cybevex.callnotespro

import android.app.Application
import android.content.Context
import android.graphics.Color
import android.os.Looper
import android.text.InputType
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.CheckBoxPreference
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import app.notes.ContactData
import app.notes.NoteRecord
import app.notes.NoteTagRepository
import com.cybevex.callnotespro.settings.SettingsFontSizeFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow

/** The settings screens, opened as the user opens them: from the main menu's settings item. */
@RunWith(AppTestRunner::class)
class SettingsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun tearDown() {
        // The default night mode is process-wide and the dark-theme test changes it, so it is
        // reset after every test.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED)
    }

    @Test
    fun everySubScreenOpensFromTheMenuWithItsTitleAndPreferences() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.menu_settings)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()

        // Only entries with a fragment class open a sub-screen; plain preferences are skipped.
        val entries = settings.screen().all().filter { it.fragment != null }
        for (entry in entries) {
            entry.performClick()
            runMainLooper()
            val screen = settings.screen()
            // The sub-screen's class must match the entry's fragment name, its title must show in
            // the action bar and it must hold at least one preference; navigating up must return
            // to the root, titled "Settings".
            assertEquals(entry.fragment, screen.javaClass.name)
            assertEquals(entry.title, settings.supportActionBar!!.title)
            assertTrue(entry.fragment, screen.all().isNotEmpty())
            settings.onSupportNavigateUp()
            runMainLooper()
            assertEquals("Settings", settings.supportActionBar!!.title)
        }
    }

    @Test
    fun darkThemeAppliesNightMode() {
        val theme = openSettings().screen().findPreference<ListPreference>("prefAppTheme")!!
        // Calls the change listener first, as the preference itself does on a user selection, and
        // stores the value only if the listener accepts it.
        if (theme.callChangeListener("dark")) theme.value = "dark"
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun fontSizeEnteredIsStoredAndUsedForThatField() {
        val settings = openSettings()
        settings.open(SettingsFontSizeFragment::class.java)
        // The custom-size checkbox is turned on before the note-size field is opened as its edit
        // dialog.
        settings.screen().findPreference<CheckBoxPreference>("fontsizeCustomPref")!!.performClick()
        settings.screen().findPreference<EditTextPreference>("fontsizeInAppNotePref")!!.performClick()
        runMainLooper()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val edit = dialog.findViewById<EditText>(android.R.id.edit)!!
        // The field must accept digits only.
        assertEquals(InputType.TYPE_CLASS_NUMBER, edit.inputType)
        edit.setText("22")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        runMainLooper()
        assertEquals("22", PreferenceManager.getDefaultSharedPreferences(app).getString("fontsizeInAppNotePref", null))

        // The note is given a phone contact-data row with the same number, so NoteProvider can
        // find it by that number.
        io {
            val repository = NoteTagRepository(app)
            val id = repository.insertNote(NoteRecord(number = "+15550100", note = "Roof quote"))
            repository.insertContactData(ContactData(contactOwnerId = id, dataType = "phone", dataValue = "+15550100"))
        }
        // The span on the note's first character must include the stored size, 22.
        val text = io { NoteProvider(app, "+15550100", 0).buildNoteText() }
        val start = text.indexOf("Roof quote")
        val sizes = text.getSpans(start, start + 1, AbsoluteSizeSpan::class.java).map { it.size }
        assertTrue(sizes.toString(), 22 in sizes)
    }

    @Test
    fun overlayPreviewShowsThePreviewWindowInTheChosenFontColour() {
        // The overlay permission is granted so the preview can add its window.
        ShadowSettings.setCanDrawOverlays(true)
        // a new install: the start ran no old migration, so the note takes the font colour
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("nfontcolorPref", Color.RED).commit()
        val settings = openSettings()
        settings.screen().findPreference<Preference>("showToastPref")!!.performClick()
        runMainLooper()
        val windowManager = settings.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Searches every view the window manager holds for one containing noteText; firstNotNullOf
        // throws if none does.
        val note = Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.firstNotNullOf { it.findViewById<TextView>(R.id.noteText) }.text as Spanned
        // Exactly one foreground colour span is expected, in red.
        assertEquals(listOf(Color.RED), note.getSpans(0, note.length, ForegroundColorSpan::class.java).map { it.foregroundColor })
    }

    private fun openSettings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
}

/**
 * Runs everything queued on the main looper up to the current looper time.
 */
fun runMainLooper() = shadowOf(Looper.getMainLooper()).idle()

/** The preference screen on show in the settings. */
fun SettingsActivity.screen() = supportFragmentManager.findFragmentById(R.id.setttings_container) as PreferenceFragmentCompat

/**
 * Lists only the screen's top-level preferences, in order, without descending into categories.
 */
fun PreferenceFragmentCompat.all() = (0 until preferenceScreen.preferenceCount).map { preferenceScreen.getPreference(it) }

/** Opens a sub-screen by its entry on the root screen, as a tap on it does. */
fun SettingsActivity.open(screen: Class<*>) {
    // first throws when no entry on the current screen names that class, so this must be called
    // while the root screen is shown.
    screen().all().first { it.fragment == screen.name }.performClick()
    runMainLooper()
}
