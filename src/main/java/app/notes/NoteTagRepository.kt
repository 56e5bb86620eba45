/*
 * Wraps the note and tag DAOs of NotesDatabase so callers work with notes, tags, contact data and
 * note–tag links through one object. Notes get a contact link filled in by fillNoteContactLink
 * before each insert or update. Updates and deletes can also queue a CloudSyncWork job, but only
 * for notes with a non-empty firebaseGuid. Deleting a note runs in a fixed order: the note row,
 * then its tag links, then any tag left with no links, then its contact rows, then the optional
 * cloud job.
 */
package app.notes

import android.app.Application
import android.os.AsyncTask
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.work.Data
import com.cybevex.callnotespro.db.NotesDatabase
import com.cybevex.callnotespro.fillNoteContactLink
import com.cybevex.callnotespro.sync.cloud.CloudSyncWork

class NoteTagRepository(private val application: Application) {
    val logTag = "CNP-CNPRepository"

    /**
     * The lazy initializer reads noteDao, which is declared further down. It runs only on the
     * first read of notesLive, after construction, and every later read returns the same LiveData.
     */
    private val notesLiveData: LiveData<List<NoteRecord>> by lazy {
        noteDao.getNotesAscending()
    }
    private val notesDescLiveData: LiveData<List<NoteRecord>> by lazy {
        noteDao.getNotesDescending()
    }

    private val database = NotesDatabase.getDatabase(application)
    private val tagDao = database!!.tagDao
    private val noteDao = database!!.notesDao

    // Note Dao
    // region note operations
    fun getNoteByIid(iid: String): NoteRecord? {
        // Looks up the cloud guid column, not the local row id.
        return noteDao.getNoteByFirebaseGuid(iid)
    }

    fun getNoteById(id: Long): NoteRecord? {
        return noteDao.getNoteById(id)
    }

    fun getNoteWithContactData(id: Long): NoteWithContactData? {
        return noteDao.getNoteWithContactData(id)
    }

    fun getFullNoteByIid(iid: String): NoteWithTagsAndContactData? {
        return tagDao.findFullNoteByFirebaseGuid(iid)
    }

    fun getNotesLiveForTag(id: Long): LiveData<List<NoteRecord>> {
        return noteDao.getNotesForTagAscending(id)
    }

    fun getNotesLiveForTagDesc(id: Long): LiveData<List<NoteRecord>> {
        return noteDao.getNotesForTagDescending(id)
    }

    fun getTagByName(tagName: String): Tag? {
        return tagDao.findTagByName(tagName)
    }
    // endregion

    fun insertNote(note: NoteRecord): Long {
        Log.d(logTag, "insert()")
        fillNoteContactLink(application, note)
        // The contact link is filled first so the stored row carries it. The DAO returns the new
        // row id.
        return noteDao.insertNote(note)
    }

    // region note operations
    fun updateNote(note: NoteRecord, updateCloud: Boolean = false) {
        Log.d(logTag, "update()")
        fillNoteContactLink(application, note)
        noteDao.updateNote(note)
        if (updateCloud) {
            updateNoteOnCloud(note)
        }
    }

    suspend fun deleteNote(note: NoteRecord, updateCloud: Boolean = true) {
        Log.d(logTag, "delete()")
        noteDao.deleteNote(note)
        // Links are removed after the note row. Each removal can also delete its tag if no other
        // note still links to it.
        deleteTagsReferences(note)
        deleteContactData(note)
        if (updateCloud) {
            deleteNoteOnCloud(note)
        }
    }

    val notesLive get() = notesLiveData
    val notesLiveDesc get() = notesDescLiveData

    fun getContactDataForNote(id: Long): List<ContactData> {
        return noteDao.getContactDataForNote(id)
    }

    suspend fun insertContactData(contactData: ContactData): Long {
        return noteDao.insertContactData(contactData)
    }

    suspend fun deleteContactData(contactData: ContactData) {
        noteDao.deleteContactData(contactData)
    }

    /**
     * Private overload, picked by parameter type. It deletes each ContactData row owned by the
     * note's id one at a time.
     */
    private suspend fun deleteContactData(note: NoteRecord) {
        val cd = getContactDataForNote(note.id)
        cd.forEach { deleteContactData(it) }
    }
    // endregion

    // region tag operations
    suspend fun insertTag(tag: Tag): Long {
        Log.d(logTag, "insert()")
        return tagDao.insertTag(tag)
    }


    /**
     * true leaves private notes out; false lists every note.
     */
    fun getFullNotes(nonPrivateOnly: Boolean = false): List<NoteWithTagsAndContactData> {
        return if (nonPrivateOnly)
            tagDao.getNonPrivateFullNotes()
        else tagDao.getAllFullNotes()
    }

    val allTags get() = tagDao.getAllTags()
    fun getNoteWithTags(id: Long)  = tagDao.getNoteWithTagsById(id)

    /**
     * Builds one entry per existing tag, flagged by whether this note links to it. Example: tags
     * A, B and C with the note holding B gives A false, B true, C false. The note must exist, or
     * the !! below throws.
     */
    fun getTagSelections(id: Long): ArrayList<TagWithStatus> {
        val result = ArrayList<TagWithStatus>()
        val allTags = allTags
        val withTags = getNoteWithTags(id)
        val tags = withTags?.tags!!
        // contains relies on Tag equality against the tags loaded through the junction.
        allTags.forEach { tag -> result.add(TagWithStatus(tag.tagId, tag.tagName, tags.contains(tag))) }
        return result
    }
    // endregion

    fun getNoteByPhone(phone: String): NoteRecord? {
        // Two steps: find the owner id of a contact row with this phone, then load that note. The
        // result is null when no contact row matches.
        val id = noteDao.findContactOwnerIdByPhone(phone)
        return if (id != null) { getNoteById(id) } else null
    }

    fun getNoteIdByPhone(phone: String): Long? {
        return noteDao.findContactOwnerIdByPhone(phone)
    }

    fun getCrossRefsForNote(id: Long): List<NoteTagCrossRef> {
        return tagDao.findLinksByNoteId(id)
    }

    fun getCrossRefsForTag(id: Long): List<NoteTagCrossRef> {
        return tagDao.findLinksByTagId(id)
    }

    suspend fun insertCrossReferenceByTagName(noteId: Long, tagName: String, uploadChange: Boolean = true)
    {
        // Reuses a tag of the same name if one exists. Otherwise it inserts a new Tag and links
        // the note to its returned id.
        val tag0 = tagDao.findTagByName(tagName)
        if (tag0 != null) {
            tagDao.insertLink(NoteTagCrossRef(tag0.tagId, noteId))
        }
        else{
            val tag = Tag()
            tag.tagName = tagName
            val tagId = tagDao.insertTag(tag)
            tagDao.insertLink(NoteTagCrossRef(tagId, noteId))
        }
    }

    fun addCrossReference(crossRef: NoteTagCrossRef, uploadChange: Boolean = true)
    {
        Log.d(logTag, "insertCrossReference()")
        tagDao.insertLink(crossRef)
    }

    suspend fun deleteCrossReference(crossRef: NoteTagCrossRef, uploadChange: Boolean = true)
    {
        Log.d(logTag, "deleteCrossReference()")
        tagDao.deleteLink(crossRef)
        // the entry is only removed once no other reference points to it
        val refs = getCrossRefsForTag(crossRef.tagId)
        // While any other note still links to this tag, the tag is kept.
        if (refs.isNotEmpty()) return
        deleteTagById(crossRef.tagId)
    }

    private suspend fun deleteTagsReferences(note: NoteRecord) {
        val refs = getCrossRefsForNote(note.id)
        // Each removal may also trigger deleteTagById when no reference to that id remains.
        refs.forEach{deleteCrossReference(it)}
    }

    suspend fun deleteTagById(id: Long) {
        Log.d(logTag, "delete()")
        // The tag is looked up first, so an id with no tag does nothing.
        val tag0 = tagDao.findTagById(id)
        if (tag0 != null) {
            tagDao.deleteTag(tag0)
        }
    }

    fun deleteAllONSyncStatus() {
        Log.d(logTag, "deleteAllONSyncStatus()")
        // Both resets run on the AsyncTask executor, and this method returns before they finish.
        AsyncTask.execute {
            noteDao.resetOnSyncStatus()
            noteDao.clearOnSyncGuid()
        }
    }

    private fun updateNoteOnCloud(note: NoteRecord) {
        val cloudGuid = note.firebaseGuid
        // An empty guid skips the job entirely, so there is no cloud work for that note.
        if (cloudGuid.isNotEmpty()) {
            Log.d(logTag, "updateNoteOnCloud(): updating cloud note")
            // The job input carries the guid and an action code. The code is 14 here and 11 in
            // deleteNoteOnCloud, which the worker reads to choose its action.
            val data = Data.Builder()
                .putString("KEY_CLOUD_GUID_ARG", cloudGuid)
                .putInt("KEY_ACTION_TYPE_ARG", 14)
                .build()
            CloudSyncWork.enqueue(application, data)
        }
    }

    private fun deleteNoteOnCloud(note: NoteRecord) {
        val cloudGuid = note.firebaseGuid
        if (cloudGuid.isNotEmpty()) {
            Log.d(logTag, "deleteNoteOnCloud(): updating cloud note")
            val data = Data.Builder()
                .putString("KEY_CLOUD_GUID_ARG", cloudGuid)
                .putInt("KEY_ACTION_TYPE_ARG", 11)
                .build()
            CloudSyncWork.enqueue(application, data)
        }
    }

    companion object
}
