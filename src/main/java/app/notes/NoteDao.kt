package app.notes

import android.os.Build
import androidx.annotation.RequiresApi
import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

/* ---------- DAO: NoteDB ---------- */

@Dao
@RequiresApi(Build.VERSION_CODES.TIRAMISU)
interface NoteDao {

    /**
     * REPLACE deletes any row with the same id before inserting. An id of 0 gets a newly generated
     * id, which is returned.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertNote(note: NoteDB): Long

    @Update
    suspend fun updateNote(note: NoteDB)

    @Query("SELECT * FROM contact_data WHERE contactOwnerId = :ownerId")
    fun getContactDataByOwner(ownerId: Long): List<ContactData>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertContactData(contactData: ContactData): Long

    @Delete
    suspend fun deleteContactData(contactData: ContactData)

    @Delete
    fun deleteNote(note: NoteDB)

    @Query("SELECT * FROM notes ORDER BY editdate DESC")
    fun observeAllNotes(): LiveData<List<NoteDB>>

    /**
     * Returns null when no note has this guid. firebase_guid is not unique, so duplicates yield
     * one arbitrary id.
     */
    @Query("SELECT id FROM notes WHERE firebase_guid = :guid LIMIT 1")
    fun getIdByGuid(guid: String): Long?

    @Query("SELECT * FROM notes ORDER BY editdate DESC")
    fun observeNotes(): LiveData<List<NoteDB>>

    @Query("SELECT * FROM notes WHERE id = :id LIMIT 1")
    fun getNoteById(id: Long): NoteDB

    /**
     * Returns null when absent. number may repeat, so LIMIT 1 picks any one match.
     */
    @Query("SELECT * FROM notes WHERE number = :number LIMIT 1")
    fun findNoteByNumber(number: String): NoteDB?

    @Query("SELECT * FROM notes WHERE firebase_guid = :guid LIMIT 1")
    fun findNoteByGuid(guid: String): NoteDB?

    @Transaction
    @Query("SELECT * FROM notes WHERE id = :id")
    fun getNoteSummary(id: Long): NoteWithContactData?

    @Query("SELECT * FROM contact_data WHERE contactOwnerId = :ownerId")
    fun observeNotesByOwner(ownerId: Long): LiveData<List<NoteDB>>

    /**
     * Emits a list of at most one note, or an empty list when the id is absent.
     */
    @Query("SELECT * FROM notes WHERE id = :contactId")
    fun observeNotesByContact(contactId: Long): LiveData<List<NoteDB>>

    @Query("SELECT * FROM notes")
    fun getAllNotes(): List<NoteDB>

}
