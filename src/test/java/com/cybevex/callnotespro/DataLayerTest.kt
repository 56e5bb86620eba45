/*
 * Exercises the data layer below the screens. The first test is the database migration from a
 * hand-built version 3 file to version 8. The second is NoteTagRepository saving a note with tags
 * and contact data, and deleting it along with its links. The third is
 * ReminderRepository.markAsDone on a monthly reminder. Every database call is wrapped in io, which
 * returns the block's result, and results are read back through NotesDatabase's DAOs or the
 * repository.
 */
package com.cybevex.callnotespro

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import app.notes.ContactData
import app.notes.NoteRecord
import app.notes.NoteTagRepository
import app.notes.Reminder
import app.notes.ReminderRepository
import com.cybevex.callnotespro.db.NotesDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.util.Calendar

@RunWith(AppTestRunner::class)
class DataLayerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun aVersion3DatabaseMigratesTo8AndKeepsItsNotes() {
        // the app's start opened (and created) the database: start over from an old file
        resetDatabase()
        app.deleteDatabase("callnotes")
        // mkdirs makes the databases directory in case it is missing, so that openOrCreateDatabase
        // can create the file.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("callnotes").apply { parentFile!!.mkdirs() }, null).use { db ->
            db.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, note TEXT, editdate TEXT, syncdate TEXT, enguid TEXT, on_syncdate TEXT, on_guid TEXT)")
            db.execSQL("CREATE TABLE statussync (_id INTEGER PRIMARY KEY AUTOINCREMENT, status TEXT)")
            // The second row has NULL in both note and editdate, which tests how the migration
            // treats missing values.
            db.execSQL("INSERT INTO notes (number, note, editdate) VALUES ('+15550001', 'old note', '1600000000000'), ('+15550002', NULL, NULL)")
            // Version 3 on the file makes getDatabase run the migrations from 3 up to 8 when it
            // opens the file.
            db.version = 3
        }

        val dao = NotesDatabase.getDatabase(app)!!.notesDao
        // The rows are sorted by number, so the asserts do not depend on the order getAllNotes
        // returns them in.
        val notes = io { dao.getAllNotes() }.sortedBy { it.number }
        assertEquals(listOf("+15550001", "+15550002"), notes.map { it.number })
        // The NULL note from the old row comes back as an empty string.
        assertEquals(listOf("old note", ""), notes.map { it.note })
        // 7 to 8 gives every note its number as a phone row
        assertEquals("+15550002", io { dao.getContactDataForNote(notes[1].id) }.single().dataValue)
    }

    @Test
    fun aNoteIsSavedWithItsTagsAndContactDataAndDeletingItRemovesItsLinks() {
        val repository = NoteTagRepository(app)
        // "kept" also gets the vip tag, so deleting the other note must not remove that tag.
        val kept = io { repository.insertNote(NoteRecord(name = "kept")) }
        val id = io {
            repository.insertNote(NoteRecord(number = "+15550001", name = "Ann", company = "Acme")).also { id ->
                repository.insertCrossReferenceByTagName(id, "supplier")
                repository.insertCrossReferenceByTagName(kept, "vip")
                // "vip" is linked by name a second time; the single vip in allTags at the end
                // shows that both links share one tag.
                repository.insertCrossReferenceByTagName(id, "vip")
                repository.insertContactData(ContactData(contactOwnerId = id, dataType = "phone", dataValue = "+15550001"))
                repository.insertContactData(ContactData(contactOwnerId = id, dataType = "email", dataValue = "ann@acme.example"))
            }
        }

        // getFullNotes(false) returns notes with their tags and contact data, and single picks out
        // Ann's among the two.
        val saved = io { repository.getFullNotes(false) }.single { it.note.id == id }
        assertEquals("Acme", saved.note.company)
        assertEquals(setOf("vip", "supplier"), saved.tags.map { it.tagName }.toSet())
        assertEquals(setOf("phone", "email"), saved.contactData.map { it.dataType }.toSet())

        // deleteNote takes the whole record rather than the id.
        io { repository.deleteNote(saved.note) }
        assertEquals(null, io { repository.getNoteById(id) })
        assertTrue(io { repository.getCrossRefsForNote(id) }.isEmpty())
        assertTrue(io { repository.getContactDataForNote(id) }.isEmpty())
        // a tag left on no note goes; one still on another note stays
        assertEquals(listOf("vip"), io { repository.allTags }.map { it.tagName })
        assertEquals(listOf("vip"), io { repository.getNoteWithTags(kept) }!!.tags.map { it.tagName })
    }

    @Test
    fun markAsDoneMovesARecurringReminderOn() {
        val repository = ReminderRepository(app)
        val dao = NotesDatabase.getDatabase(app)!!.reminderDao
        // January 31, 2030, 10:00 local time is used because February has no 31st, so the next
        // month must not spill over into March.
        val plan = Calendar.getInstance().apply { set(2030, Calendar.JANUARY, 31, 10, 0) }.timeInMillis
        val monthly = Reminder(number = "1", remindPlanDate = plan, isRecurring = true, recurringOption = "monthly")
        io {
            // The id from the insert is stored back on the object, so markAsDone and findById
            // address the same row.
            monthly.reminderId = dao.insert(monthly)
            repository.markAsDone(monthly)
        }

        val movedOn = io { dao.findById(monthly.reminderId) }!!
        assertTrue(movedOn.isActive)
        // Only the month is checked: a move to February 28 passes, while a roll into March fails.
        assertEquals(Calendar.FEBRUARY, Calendar.getInstance().apply { timeInMillis = movedOn.remindPlanDate }.get(Calendar.MONTH))
    }
}
