package app.notes

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
interface TagDao {

    @Insert
    suspend fun insertLink(link: NoteTagCrossRef)

    @Update
    suspend fun updateTag(tag: Tag)

    @Query("SELECT * FROM tags")
    fun getAllTags(): List<Tag>

    @Insert
    suspend fun insertTag(tag: Tag): Long

    /**
     * The links table pairs reminders with tags, many to many.
     */
    @Query("SELECT * FROM links WHERE reminderId = :id")
    fun findLinksByReminderId(id: Long): List<NoteTagCrossRef>

    @Query("SELECT * FROM links WHERE tagId = :id")
    fun findLinksByTagId(id: Long): List<NoteTagCrossRef>

    @Transaction
    @Query("SELECT * FROM tags")
    fun getAllTagStatuses(): List<NoteWithTagsAndContactData>

    @Transaction
    @Query("SELECT * FROM tags WHERE tagId = :id")
    fun getTagStatusById(id: Long): app.notes.NoteWithTags?

    @Transaction
    @Query("SELECT DISTINCT contact_data.* FROM contact_data INNER JOIN " +
            "links ON contact_data.reminderId = links.reminderId INNER JOIN " +
            "tags ON tags.tagId = links.tagId WHERE tags.tagName = :tagName")
    /**
     * DISTINCT collapses a contact reached through several links. If more rows still match, Room
     * returns only the first.
     */
    fun findTagStatusByName(tagName: String): NoteWithTagsAndContactData?

    @Transaction
    @Query("SELECT contact_data.* FROM contact_data " +
            "INNER JOIN links on contact_data.reminderId = links.reminderId " +
            "WHERE contact_data.active = 1 ORDER BY remindPlanDate")
    /**
     * The inner join drops notes with no link. A note with two links appears twice because there
     * is no DISTINCT.
     */
    fun getActiveTagStatuses(): List<NoteWithTagsAndContactData>

    @Query("SELECT * FROM tags WHERE tagId = :tagId")
    fun findTagById(tagId: Long): Tag?

    @Query("SELECT * FROM tags WHERE tagName = :tagName")
    fun findTagByName(tagName: String): Tag?

    @Delete
    fun deleteLink(link: NoteTagCrossRef)

}
