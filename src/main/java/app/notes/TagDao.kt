package app.notes

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface TagDao {

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertLink(link: NoteTagCrossRef)

    @Delete
    suspend fun deleteTag(tag: Tag)

    @Query("SELECT * from tags ORDER BY tagName")
    fun getAllTags(): List<Tag>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertTag(tag: Tag): Long

    /**
     * The links of one tag, whatever notes it is on.
     */
    @Query("SELECT * from TagNoteCrossRef WHERE tagId = :id")
    fun findLinksByTagId(id: Long): List<NoteTagCrossRef>

    @Query("SELECT * from TagNoteCrossRef WHERE id = :id")
    fun findLinksByNoteId(id: Long): List<NoteTagCrossRef>

    @Transaction
    @Query("SELECT * FROM notes")
    fun getAllFullNotes(): List<NoteWithTagsAndContactData>

    @Transaction
    @Query("SELECT * from notes WHERE id = :id")
    fun getNoteWithTagsById(id: Long): app.notes.NoteWithTags?

    @Transaction
    @Query("SELECT * from notes WHERE firebase_guid = :tagName")
    /**
     * Looks the note up by its cloud id. If more rows match, Room returns only the first.
     */
    fun findFullNoteByFirebaseGuid(tagName: String): NoteWithTagsAndContactData?

    @Transaction
    @Query("SELECT * FROM notes WHERE private_note!=1")
    /**
     * Every note that is not private, with its tags and contact data.
     */
    fun getNonPrivateFullNotes(): List<NoteWithTagsAndContactData>

    @Query("SELECT * from tags Where tagId=:tagId")
    fun findTagById(tagId: Long): Tag?

    @Query("SELECT * from tags Where tagName=:tagName")
    fun findTagByName(tagName: String): Tag?

    @Delete
    suspend fun deleteLink(link: NoteTagCrossRef)

}
