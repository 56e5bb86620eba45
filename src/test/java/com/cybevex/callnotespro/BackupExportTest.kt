/*
 * Drives the backup and export preferences as a user would: it clicks a preference, answers the
 * dialogs it finds through ShadowDialog, and feeds chooser and permission results back to the
 * activity, then reads the database, the files and the shadow alarm manager.
 */
package com.cybevex.callnotespro

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import app.notes.ContactData
import app.notes.NoteRecord
import app.notes.NoteTagRepository
import app.notes.Reminder
import com.cybevex.callnotespro.db.NotesDatabase
import com.cybevex.callnotespro.settings.SettingsBackupFragment
import com.cybevex.callnotespro.settings.SettingsExportFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Backup and restore, call-log CSV export and vCard import, run from the settings screens. */
@RunWith(AppTestRunner::class)
class BackupExportTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val repository = NoteTagRepository(app)
    private val database = NotesDatabase.getDatabase(app)!!
    /**
     * The file the backup preference is expected to write; the first test checks it is non-empty
     * after backup, and the second writes it directly through BackupRestore.
     */
    private val backup = File(app.getExternalFilesDir(null), "call_notes_backup.json")
    /**
     * One hour in milliseconds, as a Long so the offsets add straight onto
     * System.currentTimeMillis().
     */
    private val hour = 60 * 60 * 1000L

    /**
     * Adds one note per call, with its phone and e-mail as two ContactData rows owned by the new
     * note's id, and one tag linked by name.
     */
    private fun note(name: String, phone: String, email: String, tag: String) = io {
        val id = repository.insertNote(NoteRecord(name = name, number = phone, note = "Note of $name"))
        repository.insertContactData(ContactData(contactOwnerId = id, dataType = "phone", dataValue = phone))
        repository.insertContactData(ContactData(contactOwnerId = id, dataType = "email", dataValue = email))
        repository.insertCrossReferenceByTagName(id, tag)
    }

    private fun reminder(number: String, inHours: Int) = io {
        // Due inHours from now; in the first test Bob's reminder, at one hour, comes before Ann's,
        // at two.
        database.reminderDao.insert(Reminder(number = number, note = "Call $number", remindPlanDate = System.currentTimeMillis() + inHours * hour))
    }

    /** Runs the main looper until an alert dialog shows whose message contains [text]; returns it. */
    private fun awaitDialog(text: String): AlertDialog {
        waitFor("a dialog saying \"$text\"") {
            val dialog = ShadowDialog.getLatestDialog()
            // The text is read from android.R.id.message, the view AlertDialog fills from
            // setMessage, so a dialog that shows only a custom view never matches.
            dialog is AlertDialog && dialog.isShowing && dialog.findViewById<TextView>(android.R.id.message)?.text?.contains(text) == true
        }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Sorted by name so that destructuring and indexes line up as Ann, Bob, Cid.
     */
    private fun notes() = io { repository.getFullNotes(false) }.sortedBy { it.note.name }
    private fun reminders() = io { database.reminderDao.getAll() }

    private fun settingsOn(screen: Class<*>) = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().apply { open(screen) }

    /**
     * Unlike the file test below, no chooser result is fed in here; the first two tests rely on
     * the restore then reading the backup file written earlier.
     */
    private fun restore(settings: SettingsActivity, withReminders: Boolean) {
        settings.screen().findPreference<androidx.preference.Preference>("doRestorePref")!!.performClick()
        val question = awaitDialog("Restore the notes")
        question.findViewById<Switch>(R.id.remindersSwitch)!!.isChecked = withReminders
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun restoreOverChangedDataBringsBackWhatWasDeletedAndKeepsWhatStayed() {
        note("Ann", "+15550101", "ann@example.com", "roof")
        note("Bob", "+15550102", "bob@example.com", "garden")
        note("Cid", "+15550103", "cid@example.com", "roof")
        reminder("+15550101", 2)
        val bobsReminder = reminder("+15550102", 1)
        val settings = settingsOn(SettingsBackupFragment::class.java)

        settings.screen().findPreference<androidx.preference.Preference>("doBackupPref")!!.performClick()
        awaitDialog("Backup saved to").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(backup.length() > 0)

        // Ann's note edited; Bob's note and his reminder deleted
        val (ann, bob) = notes()
        // These changes come after the backup, so the restore has to add back what is gone and
        // keep what is still there.
        io {
            repository.updateNote(ann.note.apply { note = "Edited" })
            repository.deleteNote(bob.note)
            database.reminderDao.delete(database.reminderDao.findById(bobsReminder)!!)
        }
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        restore(settings, withReminders = true)
        awaitDialog("Restore finished")

        val restored = notes()
        assertEquals(listOf("Ann", "Bob", "Cid"), restored.map { it.note.name })
        // Ann is in both the backup and the database; her edited text stays, so the database's
        // version wins over the backup's.
        assertEquals("Edited", restored[0].note.note)
        assertEquals(listOf("roof", "garden", "roof"), restored.map { it.tags.single().tagName })
        assertEquals(setOf("+15550102", "bob@example.com"), restored[1].contactData.map { it.dataValue }.toSet())
        assertEquals(setOf("+15550101", "ann@example.com"), restored[0].contactData.map { it.dataValue }.toSet())
        // Ann's reminder stayed and Bob's is restored; a count of two means Ann's was not added a
        // second time.
        assertEquals(2, reminders().size)
        waitFor { alarms.peekNextScheduledAlarm() != null }
        // The next alarm belongs to the earliest reminder, Bob's, which was due one hour after it
        // was inserted.
        assertEquals(reminders().minOf { it.remindPlanDate }, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
    }

    @Test
    fun restoreLeavesRemindersOutWhenTheSwitchIsOff() {
        note("Ann", "+15550101", "ann@example.com", "roof")
        reminder("+15550101", 2)
        assertTrue(io { BackupRestore(app).exportToFile(backup.path) })
        // Empties every table, so only the restore can bring Ann back.
        io { database.clearAllTables() }

        restore(settingsOn(SettingsBackupFragment::class.java), withReminders = false)
        awaitDialog("Restore finished")
        assertEquals(listOf("Ann"), notes().map { it.note.name })
        assertEquals(0, reminders().size)
    }

    @Test
    fun restoreFromAFileThatIsNotABackupFailsAndChangesNothing() {
        note("Ann", "+15550101", "ann@example.com", "roof")
        // Plain text that is not a backup, handed to the restore as if it had been picked in the
        // chooser.
        val notBackup = File(app.filesDir, "notes.txt").apply { writeText("these are not my notes") }
        val settings = settingsOn(SettingsBackupFragment::class.java)

        settings.screen().findPreference<androidx.preference.Preference>("doRestorePref")!!.performClick()
        // The restore preference started a chooser for a result; answering it with the text file's
        // Uri selects that file.
        val chooser = shadowOf(settings).nextStartedActivityForResult
        shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(notBackup)))
        awaitDialog("Restore the notes").getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        awaitDialog("Restore failed")
        // Ann and her tag are still there, so the failed restore must not have cleared the data
        // first.
        assertEquals(listOf("Ann"), notes().map { it.note.name })
        assertEquals(listOf("roof"), notes().single().tags.map { it.tagName })
    }

    @Test
    fun exportWritesOneRowPerCallOfThePeriodWithTheAppsNote() {
        io {
            // The note holds a comma and quotes, so its CSV field has to be quoted, with each
            // inner quote doubled.
            val id = repository.insertNote(NoteRecord(name = "Ann", number = "+15550101", note = "Roof, \"soon\""))
            repository.insertContactData(ContactData(contactOwnerId = id, dataType = "phone", dataValue = "+15550101"))
        }
        val now = System.currentTimeMillis()
        // Four calls: Ann one hour and three hours ago, a missed call from Bob two hours ago, and
        // an outgoing call of Ann's ten days ago that the 7-day period must leave out.
        Robolectric.setupContentProvider(TestCallLogProvider::class.java, CallLog.AUTHORITY).apply {
            addCall("+15550101", now - hour, "")
            addCall("+15550101", now - 3 * hour, "")
            addCall("+15550199", now - 2 * hour, "Bob", CallLog.Calls.MISSED_TYPE)
            addCall("+15550101", now - 10 * 24 * hour, "", CallLog.Calls.OUTGOING_TYPE)
        }
        // Ann's contact note, Gate code 12, shows up in the column before the app's note.
        Robolectric.setupContentProvider(TestContactsProvider::class.java, ContactsContract.AUTHORITY).addContact("Ann", "Lee", "+15550101", "Gate code 12")
        val settings = settingsOn(SettingsExportFragment::class.java)

        settings.screen().findPreference<androidx.preference.Preference>("export2CSV")!!.performClick()
        val asked = shadowOf(settings).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // The results are fed back by hand; 0 is PackageManager.PERMISSION_GRANTED for both
        // permissions.
        settings.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, 0))

        val periods = ShadowDialog.getLatestDialog() as AlertDialog
        periods.findViewById<Spinner>(R.id.spinnerPeriod)!!.setSelection(2) // last 7 days
        periods.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitDialog("Call log exported to")

        // The file starts with a byte order mark and ends its rows with CRLF; dropping the empty
        // pieces leaves the header and three rows.
        val rows = File(app.getExternalFilesDir(null), "calllogwnotes.csv").readText().removePrefix("\uFEFF").split("\r\n").filter { it.isNotEmpty() }
        assertEquals(4, rows.size)
        // Rows come newest first: Ann at one hour, Bob at two, Ann at three; the ten-day-old call
        // is absent.
        assertTrue(rows[1], rows[1].startsWith("+15550101,Ann,") && rows[1].endsWith(",incoming,Gate code 12,\"Roof, \"\"soon\"\"\""))
        // Bob has no app note and no contact note, so his last two fields are empty.
        assertTrue(rows[2], rows[2].startsWith("+15550199,Bob,") && rows[2].endsWith(",missed,,"))
        // a second call of Ann's takes her name from the app's note too
        assertTrue(rows[3], rows[3].startsWith("+15550101,Ann,") && rows[3].endsWith(",incoming,Gate code 12,\"Roof, \"\"soon\"\"\""))
    }

    @Test
    fun vCardImportAddsANoteForEachContact() {
        // Two cards; Bob's has two TEL lines, so he should end up with three contact rows.
        val vcf = File(app.filesDir, "two.vcf").apply {
            writeText("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann Lee\r\nTEL:+15550101\r\nEMAIL:ann@example.com\r\nEND:VCARD\r\n" +
                "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Bob Ray\r\nTEL:+15550102\r\nTEL:+15550103\r\nEMAIL:bob@example.com\r\nEND:VCARD\r\n")
        }
        val settings = settingsOn(SettingsExportFragment::class.java)

        settings.screen().findPreference<androidx.preference.Preference>("vcardImport")!!.performClick()
        val chooser = shadowOf(settings).nextStartedActivityForResult
        shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(vcf)))
        // Bob sorts second, so the wait ends only when his three rows are in, not merely when both
        // notes exist.
        waitFor { notes().size == 2 && notes()[1].contactData.size == 3 }

        val (ann, bob) = notes()
        assertEquals("+15550101", ann.note.number)
        assertEquals(setOf("+15550101", "ann@example.com"), ann.contactData.map { it.dataValue }.toSet())
        assertEquals(setOf("+15550102", "+15550103", "bob@example.com"), bob.contactData.map { it.dataValue }.toSet())
    }
}
