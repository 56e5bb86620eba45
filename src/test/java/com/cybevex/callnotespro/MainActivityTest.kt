/*
 * Covers parts of MainActivity outside its tabs. These are the welcome screen started on the first
 * run, the floating menu of recent callers filled from a Robolectric call-log provider, and the
 * About dialog. The caller test adds seven calls a minute apart, newest first, with one number
 * repeated and one call named. It then checks the menu's labelled buttons and that tapping one
 * opens ClientsEditor with that caller's number.
 */
package com.cybevex.callnotespro

import android.Manifest
import android.app.Application
import android.provider.CallLog
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.cybevex.callnotespro.ui.ClientsEditor
import com.cybevex.callnotespro.welcome.MyWelcomeActivity
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The main screen's own parts: the first-run welcome, the floating menu of recent callers, the menu. */
@RunWith(AppTestRunner::class)
class MainActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun theFloatingMenuOffersUpToFiveRecentCallersEachOnce() {
        val calls = Robolectric.setupContentProvider(TestCallLogProvider::class.java, CallLog.AUTHORITY)
        val now = System.currentTimeMillis()
        listOf("+15550001", "+15550002", "+15550001", "+15550003", "+15550004", "+15550005", "+15550006")
            .forEachIndexed { i, number -> calls.addCall(number, now - i * 60_000L, name = if (i == 1) "Bob" else null) }
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)

        val activity = startMainActivity()
        // Drains every recorded start; the welcome screen must be among them on this first run.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component?.className }.toList()
        assertTrue(started.toString(), MyWelcomeActivity::class.java.name in started)
        val menu = activity.findViewById<FloatingActionMenu>(R.id.menu1)
        fun buttons() = (0 until menu.childCount).map { menu.getChildAt(it) }.filterIsInstance<FloatingActionButton>()
            .filter { it.id != R.id.fab_new_inapp && it.labelText != null }
        waitFor("the recent callers' buttons") { buttons().size >= 5 }
        val buttons = buttons()
        assertEquals(5, buttons.size)
        // Taking distinct numbers newest first gives 0001 (its repeat dropped), 0002 shown as Bob,
        // 0003, 0004, 0005; 0006 would be the sixth and is cut.
        assertEquals(setOf("+15550001", "Bob", "+15550003", "+15550004", "+15550005"), buttons.map { it.labelText }.toSet())

        buttons.single { it.labelText == "Bob" }.performClick()
        val editor = shadowOf(activity).nextStartedActivity
        assertEquals(ClientsEditor::class.java.name, editor.component!!.className)
        // A button labelled with a name still passes the caller's number.
        assertEquals("+15550002", editor.getStringExtra("PHONE_NUMBER"))
    }

    @Test
    fun theAboutItemShowsTheVersionAndTheBundledText() {
        val activity = startMainActivity()
        shadowOf(activity).clickMenuItem(R.id.about)
        val text = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(R.id.TextView01)!!.text.toString()
        // The dialog text must begin with the version line and include the bundled text.
        assertTrue(text, text.startsWith("Call Notes v.1.0.1") && text.contains("reminders to"))
    }
}
