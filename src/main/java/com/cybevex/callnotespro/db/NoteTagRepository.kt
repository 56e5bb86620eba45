/*
 * Wraps the tag and note DAOs from the NotesDatabase singleton and adds side effects to writes:
 * alarm scheduling when a note is inserted or updated, and WorkManager jobs that pass changes to
 * sync services. Tags are linked to notes through NoteTagCrossRef rows. Removing the last link to
 * a tag also deletes that tag. A sync job is queued only when the note has a non-empty guid for
 * that service, and the job's input Data carries a numeric action code.
 */
package com.cybevex.callnotespro.db

import android.app.Application
import android.os.AsyncTask
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.cybevex.callnotespro.AlarmScheduler
import com.cybevex.callnotespro.sync.InAppSyncWork
import com.cybevex.callnotespro.sync.cloud.CloudSyncWork

class NoteTagRepository(application: Application) {
    private var logTag = "CNP-CNPRepository"
    private var application: Application
    /**
     * getInstance returns a nullable value, and init dereferences it with !!, so a null database
     * makes construction throw.
     */
    private val database: NotesDatabase? = NotesDatabase.getInstance(application)
    private val tagDao: TagDao
    private val noteDao: NoteDao

    /**
     * Lazy, so the query is created only on first access, and every later caller gets the same
     * LiveData instance.
     */
    private val mAllNotes: LiveData<List<Note2>> by lazy {
            noteDao.getAllNotesLive()
    }
    private val mAllNotesDESC: LiveData<List<Note2>> by lazy {
            noteDao.getAllNotesDescLive()
    }

    init {
        this.application = application
        // Property initializers run before init in declaration order, so database is already set
        // here. The lazy fields read noteDao only on first access, after this block has assigned
        // it.
        tagDao = database!!.tagDao()
        noteDao = database!!.noteDao()
    }

    /**
     * includeNotes chooses which of two DAO queries runs, and it is false by default.
     */
    fun getTagRelations(includeNotes: Boolean = false): List<NoteWithTags> {
        return if (includeNotes) {
            tagDao.getAllNoteTagRelations()
        } else {
            tagDao.getAllTagRelations()
        }
    }

    fun getLiveNotesByTagId(tagId: Long): LiveData<List<Note2>> {
        return noteDao.getLiveNotesByTagId(tagId)
    }

    fun getLiveNotesByCrossId(crossId: Long): LiveData<List<Note2>> {
        return noteDao.getLiveNotesByCrossId(crossId)
    }

    fun getCrossRefsByNoteId(noteId: Long): List<NoteTagCrossRef> {
        return tagDao.getCrossRefsByNoteId(noteId)
    }

    fun getCrossRefsByTagId(tagId: Long): List<NoteTagCrossRef> {
        return tagDao.getCrossRefsByTagId(tagId)
    }

    fun getAllTags(): List<Tag> {
        return tagDao.getAllTags()
    }

    fun getTagByName(tagName: String): Tag? {
        return tagDao.getTagByName(tagName)
    }

    fun getTagRelationForNote(noteId: Long): NoteWithTags? {
        return tagDao.getNoteWithTagsById(noteId)
    }

    /**
     * Builds one TagSelection for every existing tag and marks it selected when the note's tag
     * list contains it. For example, with tags A, B and C and a note tagged only with B, the
     * result is A false, B true, C false.
     */
    fun getTagCheckStates(noteId: Long): ArrayList<TagSelection> {
        val result = ArrayList<TagSelection>()
        val allTags = getAllTags()
        // The !! throws when no NoteWithTags exists for noteId.
        val noteTags = getTagRelationForNote(noteId)?.tags!!

        for (tag in allTags) {
            val isSelected = noteTags.contains(tag)
            result.add(TagSelection(tag.id, tag.name, isSelected))
        }

        return result
    }

    fun getNoteTagsByIid(iid: String): NoteWithTags? {
        return tagDao.getNoteWithTagsByIid(iid)
    }

    fun getNoteTagsById(noteId: Long): NoteWithTags? {
        return tagDao.getNoteWithTagsById(noteId)
    }

    /**
     * Takes two lookups: the phone number resolves to a note, then that note's id loads its tags.
     * Returns null when no note matches.
     */
    fun getNoteTagsByPhoneNumber(pnumber: String): NoteWithTags? {
        return noteDao.getNoteByPhoneNumber(pnumber)?.let {
            tagDao.getNoteWithTagsById(it.id)
        }
    }

    fun getNoteByIid(iid: String): Note2? {
        return noteDao.getNoteByIid(iid)
    }

    fun getNoteById(noteId: Long): Note2? {
        return noteDao.getNoteById(noteId)
    }

    fun insertNote(note: Note2): Long {
        Log.d(logTag, "insert()")
        // The alarm is scheduled with the note object as given, before the insert returns its row
        // id.
        AlarmScheduler.schedule(application, note)
        return noteDao.insert(note)
    }

    suspend fun insertTag(tag: Tag): Long {
        Log.d(logTag, "insert()")
        return tagDao.insert(tag)
    }

    /**
     * The tag name is the lookup key. For example, if no tag named "work" exists, a new Tag is
     * inserted and the row id returned by that insert is used for both the cross reference and the
     * sync job.
     */
    suspend fun insertCrossReferenceByTagName(noteId: Long, tagName: String, updateSync: Boolean = true) {
        val tag = tagDao.getTagByName(tagName)
        if (tag != null) {
            tagDao.insert(NoteTagCrossRef(tag.id, noteId))
            if (updateSync) {
                // Both insert paths pass action code 12.
                addTagOnSyncServicesByIds(noteId, tag.id, 12)
            }
        } else {
            val newTag = Tag().apply { name = tagName }
            val tagId = tagDao.insert(newTag)
            tagDao.insert(NoteTagCrossRef(tagId, noteId))
            if (updateSync) {
                addTagOnSyncServicesByIds(noteId, tagId, 12)
            }
        }
    }

    /**
     * Nothing checks that the note or tag exists. The sync job is queued only if
     * addTagOnSyncServicesByIds finds both rows.
     */
    fun insertCrossReference(crossRef: NoteTagCrossRef, sync: Boolean = true) {
        Log.d(logTag, "insertCrossReference()")
        tagDao.insert(crossRef)
        if (sync) {
            addTagOnSyncServicesByIds(crossRef.noteId, crossRef.tagId, 12)
        }
    }

    /**
     * Unlike deleteNote, sync defaults to false here, so a plain update queues no cloud job.
     */
    fun updateNote(note: Note2, sync: Boolean = false) {
        Log.d(logTag, "update()")
        AlarmScheduler.schedule(application, note)
        noteDao.update(note)
        if (sync)
            updateNoteOnCloud2(note)
    }

    /**
     * deleteTagsReferences reads the links by note.id from the object passed in, so it still works
     * after the note row is gone. It passes sync=false for each link, so no per-tag jobs are
     * queued, and deleteNoteOnSyncServices then queues the note-level delete.
     */
    suspend fun deleteNote(note: Note2, sync: Boolean = true) {
        Log.d(logTag, "delete()")
        noteDao.delete(note)
        deleteTagsReferences(note)
        if (sync)
            deleteNoteOnSyncServices(note)
    }

    /**
     * The reset runs in DeleteSyncStatusTask off the calling thread, so this returns before the
     * rows change. The argument selects the service branch in doInBackground.
     */
    fun deleteAllCloudSyncStatus2() {
        Log.d(logTag, "deleteAllCloudSyncStatus()")
        DeleteSyncStatusTask(noteDao).execute(2)
    }

    fun deleteAllENSyncStatus2() {
        Log.d(logTag, "deleteAllENSyncStatus()")
        DeleteSyncStatusTask(noteDao).execute(0)
    }

    fun deleteAllONSyncStatus() {
        Log.d(logTag, "deleteAllONSyncStatus()")
        DeleteSyncStatusTask(noteDao).execute(1)
    }

    /**
     * The sync step comes before the orphan check on purpose. addTagOnSyncServicesByIds loads the
     * tag by id, so deleting the tag first would make that lookup return null and silently skip
     * the job.
     */
    suspend fun deleteCrossReference(crossRef: NoteTagCrossRef, sync: Boolean = true) {
        Log.d(logTag, "deleteCrossReference()")
        tagDao.delete(crossRef)
        if (sync) {
            addTagOnSyncServicesByIds(crossRef.noteId, crossRef.tagId, 13)
        }
        // When this was the tag's last link, the tag itself is removed.
        if (getCrossRefsByTagId(crossRef.tagId).isEmpty()) {
            deleteTagById(crossRef.tagId)
        }
    }

    /**
     * An id with no matching tag is ignored.
     */
    suspend fun deleteTagById(tagId: Long) {
        Log.d(logTag, "delete()")
        val tag = tagDao.getTagById(tagId)
        if (tag != null) {
            tagDao.deleteTag(tag)
        }
    }

    internal suspend fun deleteTagsReferences(note: Note2) {
        val refCursor = getCrossRefsByNoteId(note.id)
        for (ref in refCursor) {
            deleteCrossReference(ref, false)
        }
    }

    // Sync service codes: 0 = Evernote, 1 = OneNote, 2 = cloud
    private class DeleteSyncStatusTask internal constructor(private val dao: NoteDao) : AsyncTask<Int, Void, Void>() {

        /**
         * params[0] selects the service. Codes 0 and 1 reset the status and then clear the stored
         * guid, while code 2 only resets the status. Any other code does nothing.
         */
        override fun doInBackground(vararg params: Int?): Void? {
            when(params[0]) {
                2 -> {
                    dao.resetCloudSyncStatus()
                }
                0 -> {
                    dao.resetEnSyncStatus()
                    dao.clearEnSyncGuid()
                }
                1 -> {
                    dao.resetOnSyncStatus()
                    dao.clearOnSyncGuid()
                }
                else -> {return null}
            }
            return null
        }

    }

    /**
     * Public accessors hand out the same lazily created LiveData as the private getters.
     */
    fun getAllNotesDesc() : LiveData<List<Note2>> {
        return getAllNotesDescLive()
    }

    fun getAllNotes() : LiveData<List<Note2>> {
        return getAllNotesLive()
    }

    private fun getAllNotesLive(): LiveData<List<Note2>> {
        return mAllNotes
    }

    private fun getAllNotesDescLive(): LiveData<List<Note2>> {
        return mAllNotesDESC
    }

    /**
     * Quietly does nothing when either the note or the tag row is missing, for example after the
     * tag has already been deleted.
     */
    private fun addTagOnSyncServicesByIds(noteId: Long, tagId: Long, syncAction: Int) {
        val note = getNoteById(noteId)
        val tag = tagDao.getTagById(tagId)
        if (note != null && tag != null) {
            addTagOnSyncServices2(note, tag, syncAction)
        }
    }

    /**
     * Only enGuid gates this job, so a note that has only an onGuid gets no tag job. The request
     * waits for a connected network before running.
     */
    private fun addTagOnSyncServices2(note: Note2, tag: Tag, syncAction: Int) {
        if (note.enGuid.isNotEmpty()) {
            Log.d(logTag, "addTagOnSyncServices(): creating InAppSyncWork")
            val inAppConstraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val inAppSyncInputData = Data.Builder().apply {
                if (note.enGuid.isNotEmpty()) putString("KEY_ENGUID_ARG", note.enGuid)
                putInt("KEY_ACTION_TYPE_ARG", syncAction)
                putString("KEY_TAG_NAME_ARG", tag.name)
            }
            val inAppSyncWorkRequest = OneTimeWorkRequest.Builder(InAppSyncWork::class.java)
                    .addTag("INAPPSYNC_JOB_TAG")
                    .setInputData(inAppSyncInputData.build())
                    .setConstraints(inAppConstraints)
                    .build()

            WorkManager.getInstance().enqueue(inAppSyncWorkRequest)
        }
    }

    /**
     * The cloud job and the in-app job are decided independently, so a note with both a cloudGuid
     * and an en or on guid produces two jobs, each carrying action code 11.
     */
    private fun deleteNoteOnSyncServices(note: Note2) {
        if (note.cloudGuid.isNotEmpty()) {
            Log.d(logTag, "deleteNoteOnCloud(): updating cloud note")
            val cloudSyncBuilder = Data.Builder().apply {
                putString("KEY_CLOUD_GUID_ARG", note.cloudGuid)
                putInt("KEY_ACTION_TYPE_ARG", 11)
            }
            CloudSyncWork.enqueue(application, cloudSyncBuilder.build())
        }

        // The in-app job runs if either guid is set, and each guid is added to the input only when
        // it is non-empty.
        if (note.onGuid.isNotEmpty() || note.enGuid.isNotEmpty()) {
            Log.d(logTag, "delete(): creating InAppSyncWork")
            val inAppConstraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val inAppSyncInputData = Data.Builder().apply {
                if (note.enGuid.isNotEmpty()) putString("KEY_ENGUID_ARG", note.enGuid)
                if (note.onGuid.isNotEmpty()) putString("KEY_ONGUID_ARG", note.onGuid)
                putInt("KEY_ACTION_TYPE_ARG", 11)
            }
            val inAppSyncWorkRequest = OneTimeWorkRequest.Builder(InAppSyncWork::class.java)
                    .addTag("INAPPSYNC_JOB_TAG")
                    .setInputData(inAppSyncInputData.build())
                    .setConstraints(inAppConstraints)
                    .build()

            WorkManager.getInstance().enqueue(inAppSyncWorkRequest)
        }
    }

    /**
     * Only the cloud service gets an update job, using action code 14. No in-app job is queued on
     * update.
     */
    private fun updateNoteOnCloud2(note: Note2) {
        if (note.cloudGuid.isNotEmpty()) {
            Log.d(logTag, "updateNoteOnCloud(): updating cloud note")
            val cloudSyncBuilder = Data.Builder().apply {
                putString("KEY_CLOUD_GUID_ARG", note.cloudGuid)
                putInt("KEY_ACTION_TYPE_ARG", 14)
            }
            CloudSyncWork.enqueue(application, cloudSyncBuilder.build())
        }
    }

}
