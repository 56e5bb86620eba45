package app.notes

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

/* ---------- DAO: NoteRecord ---------- */

@Dao
interface NoteDao {

    /**
     * FAIL makes a constraint conflict throw instead of replacing the row. An id of 0 gets a newly
     * generated id, which is returned.
     */
    @Insert(onConflict = OnConflictStrategy.FAIL)
    fun insertNote(note: NoteRecord): Long

    @Update(onConflict = OnConflictStrategy.FAIL)
    fun updateNote(note: NoteRecord)

    @Query("SELECT * FROM contactData WHERE contactOwnerId = :noteId")
    fun getContactDataForNote(noteId: Long): List<ContactData>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertContactData(contactData: ContactData): Long

    @Delete
    suspend fun deleteContactData(contactData: ContactData)

    @Delete
    suspend fun deleteNote(note: NoteRecord)

    @Query("SELECT * from notes ORDER BY pinned DESC, CASE WHEN pinned = 1 THEN id ELSE 0 END, editdate ASC")
    fun getNotesAscending(): LiveData<List<NoteRecord>>

    /**
     * Returns null when no phone row matches; PHONE_NUMBERS_EQUAL compares the values as phone
     * numbers.
     */
    @Query("SELECT contactOwnerId FROM contactData WHERE dataType='phone' AND PHONE_NUMBERS_EQUAL (dataValue , :phoneNumber)")
    fun findContactOwnerIdByPhone(phoneNumber: String): Long?

    @Query("SELECT * from notes ORDER BY pinned DESC, CASE WHEN pinned = 1 THEN id ELSE 0 END, editdate DESC")
    fun getNotesDescending(): LiveData<List<NoteRecord>>

    @Query("SELECT * FROM notes WHERE id = :id")
    fun getNoteById(id: Long): NoteRecord?

    /**
     * Returns null when absent. number may repeat, so the first match is returned.
     */
    @Query("SELECT * FROM notes WHERE PHONE_NUMBERS_EQUAL (number , :number)")
    fun getNoteByNumber(number: String): NoteRecord?

    @Query("SELECT * FROM notes WHERE firebase_guid = :id")
    fun getNoteByFirebaseGuid(id: String): NoteRecord?

    @Transaction
    @Query("SELECT * from notes WHERE id = :noteId")
    fun getNoteWithContactData(noteId: Long): NoteWithContactData?

    @Query("SELECT * FROM notes INNER JOIN tagnotecrossref ON notes.id = tagnotecrossref.id  WHERE tagnotecrossref.tagId = :tagId ORDER BY pinned DESC, CASE WHEN pinned = 1 THEN notes.id ELSE 0 END, editdate ASC")
    fun getNotesForTagAscending(tagId: Long): LiveData<List<NoteRecord>>

    /**
     * Emits the notes linked to the tag, pinned first, then the newest edits.
     */
    @Query("SELECT * FROM notes INNER JOIN tagnotecrossref ON notes.id = tagnotecrossref.id  WHERE tagnotecrossref.tagId = :tagId ORDER BY pinned DESC, CASE WHEN pinned = 1 THEN notes.id ELSE 0 END, editdate DESC")
    fun getNotesForTagDescending(tagId: Long): LiveData<List<NoteRecord>>

    @Query("SELECT * from notes ORDER BY editdate DESC")
    fun getAllNotes(): List<NoteRecord>

    @Query("SELECT * FROM notes WHERE on_guid = :id")
    fun getByOneNoteId(id: String): NoteRecord?

    @Query("UPDATE notes SET on_guid=''")
    fun clearOnSyncGuid()

    @Query("UPDATE notes SET on_syncdate='0'")
    fun resetOnSyncStatus()

}
