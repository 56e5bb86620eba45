/*
 * Runs OneNote sync through SettingsActivity against a OneNoteServer whose url is written to
 * oneNoteServerUrl before any screen opens. Notes are written through the DAO, and the OneNote
 * fragment is opened by clicking its title on the root settings screen. Manual syncs are awaited
 * through WorkManager until all work tagged ONENOTE_SYNC_MANUAL has finished. The tests cover
 * login, notebook choice, a two-way sync and logout; the fifteen-minute guard read from
 * lastSyncON; and the interval preference, which schedules or cancels work tagged
 * ONENOTE_SYNC_SCHEDULE.
 */
package com.cybevex.callnotespro

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.notes.NoteRecord
import com.cybevex.callnotespro.db.NotesDatabase
import com.cybevex.callnotespro.settings.SettingsOneNoteFragment
import com.microsoft.services.msa.LiveAuthException
import com.microsoft.services.msa.LiveAuthListener
import com.microsoft.services.msa.LiveConnectSession
import com.microsoft.services.msa.LiveStatus
import onenoteserver.OneNoteServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.jsoup.Jsoup
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * OneNote sync as the user runs it from settings, against the OneNote service replacement and the
 * Microsoft sign-in stand-in.
 */
@RunWith(AppTestRunner::class)
class OneNoteSyncTest {
    private val app = ApplicationProvider.getApplicationContext<CallNotesApp>()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * The server is started and its url stored when the test object is built, so every sync in the
     * test reaches it; tearDown closes it.
     */
    private val server = OneNoteServer().also { prefs.edit().putString("oneNoteServerUrl", it.url).commit() }
    /**
     * A getter, so each use asks getDatabase afresh.
     */
    private val dao get() = NotesDatabase.getDatabase(app)!!.notesDao

    @After
    fun tearDown() {
        server.close()
    }


    private fun PreferenceGroup.byTitle(title: String): Preference =
        (0 until preferenceCount).map { getPreference(it) }.first { it.title == title }

    /** Settings, then "OneNote sync" on the root screen. */
    private fun openOneNoteSettings(): SettingsOneNoteFragment {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val root = activity.supportFragmentManager.findFragmentById(R.id.setttings_container) as PreferenceFragmentCompat
        root.preferenceScreen.byTitle("OneNote sync").performClick()
        // The idle lets the fragment transaction commit before the container is read again.
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentById(R.id.setttings_container) as SettingsOneNoteFragment
    }

    private fun manualSyncDone() =
        WorkManager.getInstance(app).getWorkInfosByTag("ONENOTE_SYNC_MANUAL").get().let { it.isNotEmpty() && it.all { w -> w.state.isFinished } }

    /**
     * Notes are sorted by number, so index 0 is always +15550001.
     */
    private fun notes() = io { dao.getAllNotes() }.sortedBy { it.number }

    @Test
    fun logInPickANotebookSyncBothWaysAndLogOut() {
        val work = server.addNotebook("Work")
        server.addNotebook("Home")
        io {
            dao.insertNote(NoteRecord(number = "+15550001", note = "Callback", editdate = "1000"))
            dao.insertNote(NoteRecord(number = "+15550002", note = "Invoice42", editdate = "1000"))
        }
        val screen = openOneNoteSettings()
        waitFor { screen.loginPreference!!.title == "Log in" }
        // Before login, sync now is disabled.
        assertFalse(screen.syncNowPreference!!.isEnabled)

        // logging in enables the screen and lists the notebooks; picking one stores it
        screen.loginPreference!!.performClick()
        // Both preferences are enabled right after the click, before the notebook dialog appears.
        assertTrue(screen.notebookPreference!!.isEnabled && screen.syncNowPreference!!.isEnabled)
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        // Notebooks are listed in the order they were added to the server.
        assertEquals(listOf("Work", "Home"), (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
        // Position 0 is Work, and the positive button confirms the choice.
        shadowOf(list).performItemClick(0)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The stored value is the notebook id that addNotebook returned.
        assertEquals(work, prefs.getString("mSelectedOneNoteNotebookGuid", ""))

        // sync now: the section and a page per note, named after its number and holding its text
        screen.syncNowPreference!!.performClick()
        waitFor { manualSyncDone() }
        // One section is created in the chosen notebook.
        val section = server.sections(work).single()
        assertEquals("Call Notes Pro", section.name)
        val pages = server.pages(section.id).sortedBy { it.title }
        assertEquals(listOf("+15550001", "+15550002"), pages.map { it.title })
        // Spaces are removed from the page body text before comparing, so layout spacing in the
        // HTML does not matter.
        assertEquals(listOf("Callback", "Invoice42"), pages.map { Jsoup.parse(it.html).body().text().replace(" ", "") })
        // Each note's onGuid holds its page id, matched in number order.
        assertEquals(pages.map { it.id }, notes().map { it.onGuid })
        // the pages just sent are not read back over the notes
        assertEquals(listOf("Callback", "Invoice42"), notes().map { it.note })

        // a page changed in OneNote comes back into its note on the next sync (15 minutes later)
        server.changePage(pages[0].id, "<div>Paid</div>")
        // lastSyncON is set 16 minutes back; 16 is more than the 15-minute gap, so the next sync
        // runs.
        prefs.edit().putString("lastSyncON", (System.currentTimeMillis() - 16 * 60000).toString()).commit()
        screen.syncNowPreference!!.performClick()
        waitFor { manualSyncDone() }
        // Whitespace is stripped because the text comes back from the page's HTML.
        assertEquals("Paid", notes()[0].note.filterNot { it.isWhitespace() })

        // logging out clears the notes' OneNote pages
        screen.loginPreference!!.performClick()
        assertEquals("Log in", screen.loginPreference!!.title)
        // Logout clears the pages after the click returns, so the test waits until every note has
        // an empty onGuid and onSyncdate "0".
        waitFor { notes().all { it.onGuid.isEmpty() && it.onSyncdate == "0" } }
    }

    @Test
    fun aSecondSyncWithinFifteenMinutesSendsNothing() {
        val work = server.addNotebook("Work")
        // lastSyncON is now, so 0 minutes have passed and the fifteen-minute guard refuses the
        // sync.
        prefs.edit().putString("mSelectedOneNoteNotebookGuid", work)
            .putString("lastSyncON", System.currentTimeMillis().toString()).commit()
        // Logs in through authClient directly with no-op callbacks, so the screen opens signed in
        // without any dialog.
        app.authClient.login(null, listOf(), object : LiveAuthListener {
            override fun onAuthComplete(status: LiveStatus, session: LiveConnectSession?, userState: Any?) {}
            override fun onAuthError(exception: LiveAuthException, userState: Any?) {}
        })
        io { dao.insertNote(NoteRecord(number = "+15550001", note = "Callback")) }

        openOneNoteSettings().syncNowPreference!!.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.on_sync_15_delay) }
        assertTrue(server.sections(work).isEmpty())
        // The refused sync created no section, and the note has no page id.
        assertEquals("", notes().single().onGuid)
    }

    @Test
    fun theSyncIntervalSchedulesAndZeroCancels() {
        val interval = openOneNoteSettings().syncIntervalPreference as ListPreference
        fun pick(value: String) {
            // Mirrors what a preference click does: the value is stored only if the change
            // listener accepts it.
            if (interval.callChangeListener(value)) interval.value = value
        }
        val scheduled = { WorkManager.getInstance(app).getWorkInfosByTag("ONENOTE_SYNC_SCHEDULE").get().map { it.state } }

        pick("3600")
        // "3600" leaves one scheduled work item, either enqueued or already running.
        assertTrue(scheduled().single() in listOf(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING))
        pick("0")
        // "0" cancels that same work rather than adding another item.
        assertEquals(listOf(WorkInfo.State.CANCELLED), scheduled())
    }
}
