/*
 * Checks the notes content provider against the same database that NotesDatabase's DAO writes. A
 * note inserted through the DAO is read through the ContentResolver, by the table URI and by its
 * id URI. Rows are then inserted, updated and deleted through the resolver, and each change is
 * read back through the DAO. A path the provider does not match must throw
 * IllegalArgumentException.
 */
package com.cybevex.callnotespro

import android.content.ContentValues
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import app.notes.NoteRecord
import com.cybevex.callnotespro.db.NotesDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class ContentProviderTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val notes = Uri.parse("content://com.cybevex.callnotespro.contentprovider/notes")

    @Test
    fun otherAppsReadAndChangeTheNotesTable() {
        val dao = NotesDatabase.getDatabase(context)!!.notesDao
        // The id that insertNote returns is the row id that the "notes/<id>" URI addresses below.
        val id = io { dao.insertNote(NoteRecord(number = "+15550001", name = "Ann", note = "likes tea")) }
        val resolver = context.contentResolver

        // The table URI with no selection returns every row, and only this one note exists.
        resolver.query(notes, null, null, null, null)!!.use {
            assertEquals(1, it.count)
        }
        // The projection order fixes the column indexes: 0 is name, 1 is note.
        resolver.query(Uri.withAppendedPath(notes, "$id"), arrayOf("name", "note"), null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("Ann", it.getString(0))
            assertEquals("likes tea", it.getString(1))
        }

        // Every text column starts as "" and both flags as 0; the later puts for number and name
        // replace those blanks.
        val values = ContentValues().apply {
            for (column in listOf("number", "name", "company", "title", "note", "editdate", "syncdate", "enguid",
                    "on_syncdate", "on_guid", "firebase_guid", "cached_contact_uri", "color")) put(column, "")
            put("pinned", 0)
            put("private_note", 0)
            put("number", "+15550002")
            put("name", "Bob")
        }
        // The returned URI ends in the new row id, which lastPathSegment reads back for the DAO
        // lookup.
        val inserted = resolver.insert(notes, values)!!
        assertEquals("Bob", io { dao.getNoteById(inserted.lastPathSegment!!.toLong()) }!!.name)

        // An update on an id URI returns the count of rows changed, which is 1 here.
        assertEquals(1, resolver.update(Uri.withAppendedPath(notes, "$id"), ContentValues().apply { put("note", "coffee") }, null, null))
        assertEquals("coffee", io { dao.getNoteById(id) }!!.note)
        // The delete goes through the table URI and selects the row by its id column.
        assertEquals(1, resolver.delete(notes, "id = ?", arrayOf("$id")))
        assertNull(io { dao.getNoteById(id) })
    }

    @Test(expected = IllegalArgumentException::class)
    fun anUnknownUriIsRefused() {
        context.contentResolver.query(Uri.parse("content://com.cybevex.callnotespro.contentprovider/reminders"), null, null, null, null)
    }
}
