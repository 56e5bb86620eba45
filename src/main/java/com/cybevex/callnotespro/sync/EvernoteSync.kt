/*
 * Runs a two-way sync between the local note database and one chosen Evernote notebook as a
 * WorkManager job. The companion either schedules it periodically, requiring a connected network
 * and a battery that is not low, or enqueues a one-off manual run flagged in its input data.
 * doWork sets mContext, reads that flag and then calls runSync, in that order, because runSync and
 * showToast both read mContext. runSync first pushes local notes that are new or edited since
 * their last sync, then pulls notebook notes when the account's update count has passed the count
 * saved in preferences after the last successful run. runSync catches its own errors, and only
 * manual runs show them as a toast.
 */
package com.cybevex.callnotespro.sync

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.text.Html
import android.util.Log
import android.widget.Toast
import androidx.preference.PreferenceManager
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.evernote.auth.EvernoteAuth
import com.evernote.auth.EvernoteService
import com.evernote.client.android.EvernoteSession
import com.evernote.clients.ClientFactory
import com.evernote.edam.error.EDAMErrorCode
import com.evernote.edam.error.EDAMNotFoundException
import com.evernote.edam.error.EDAMSystemException
import com.evernote.edam.error.EDAMUserException
import com.evernote.edam.notestore.NoteFilter
import com.evernote.edam.notestore.NotesMetadataResultSpec
import com.evernote.edam.type.Note
import com.evernote.edam.type.NoteAttributes
import com.evernote.thrift.transport.TTransportException
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.cybevex.callnotespro.CallNotesApp
import com.cybevex.callnotespro.R
import com.cybevex.callnotespro.db.CachedNote
import com.cybevex.callnotespro.db.NotesDatabase
import com.cybevex.callnotespro.db.NotesRepository
import com.cybevex.callnotespro.utils.NoteTextUtils
import com.cybevex.callnotespro.NoteCacheWriter
import org.apache.commons.text.StringEscapeUtils
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * A worker whose single run pushes and then pulls, driven by doWork. Its only state between runs
 * is what it keeps in the default shared preferences and the note rows.
 */
class EvernoteSync (context: Context, params: WorkerParameters):
    Worker(context, params) {


    companion object {

        /**
         * Passed to the session builder and returned by getService. The note store auth below uses
         * the client library's own PRODUCTION constant.
         */
        private val evernoteService = EvernoteSession.EvernoteService.PRODUCTION
        private val scheduleWorkName = "EVERNOTE_SYNC_SCHEDULE"
        private val manualWorkName = "EVERNOTE_SYNC_MANUAL"
        /**
         * Input-data key for the manual flag. Periodic requests carry empty data, so doWork reads
         * the flag as false for them.
         */
        private val manualTag = "MANUAL"

        /**
         * Cancels any earlier schedule before enqueueing, so repeated calls leave one periodic
         * request instead of stacking them. WorkManager raises any period below its fifteen-minute
         * minimum to that minimum, so a value such as 60 still runs at most every fifteen minutes.
         */
        fun schedulePeriodicSync(periodInSeconds: Long) {
            WorkManager.getInstance().cancelAllWorkByTag(scheduleWorkName)

            val data = Data.Builder().build()

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build()

            val work = PeriodicWorkRequest
                .Builder(EvernoteSync::class.java, periodInSeconds, TimeUnit.SECONDS)
                .addTag(scheduleWorkName)
                .setInputData(data)
                .setConstraints(constraints)
                .build()

            WorkManager.getInstance().enqueue(work)
        }

        /**
         * Cancels any pending manual request with the same tag before adding a new one. The
         * periodic schedule is left untouched because it uses a different tag.
         */
        fun enqueueManualSync() {
            WorkManager.getInstance().cancelAllWorkByTag(manualWorkName)

            Log.d("CNP-EvernoteSync","running evernote sync service")

            val data = Data.Builder()
                .putBoolean(manualTag, true)
                .build()

            val work = OneTimeWorkRequest
                .Builder(EvernoteSync::class.java)
                .addTag(manualWorkName)
                .setInputData(data)
                .build()

            WorkManager.getInstance().enqueue(work)
        }

        /**
         * Stops only the periodic work. Manual requests carry their own tag and keep running.
         */
        fun cancelSchedule() {
            WorkManager.getInstance().cancelAllWorkByTag(scheduleWorkName)
        }

        /**
         * These getters return the private constants unchanged.
         */
        fun getManualWorkName(): String {
            return manualWorkName
        }

        fun getManualTag(): String {
            return manualTag
        }

        fun getScheduleWorkName(): String {
            return scheduleWorkName
        }

        fun getService(): EvernoteSession.EvernoteService {
            return evernoteService
        }
    }

    /**
     * Holds lastSyncENCount, lastSync and mSelectedNotebookGuid, which are read and written by
     * runSync.
     */
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Assigned at the start of doWork. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mContext: Context
    private val repository : NotesRepository
    private val crashlytics = FirebaseCrashlytics.getInstance()

    init {
        // Fails with ClassCastException when the worker is built if the application object is not
        // a CallNotesApp.
        val app = context.applicationContext as CallNotesApp
        repository = NotesRepository(app)
    }

    /**
     * The alternation lists the two-character pairs first, so a Windows line ending becomes one
     * break, not two. For example "a\r\nb\nc" becomes "a<br />b<br />c". Callers escape the body
     * before calling this, so the inserted tags themselves stay unescaped.
     */
    private fun convertNewlines(html: String): String = html.replace("(\r\n|\n\r|\r|\n)".toRegex(), "<br />")


    private fun runSync (manual: Boolean) {

        // Stays empty on success, so the finally block shows nothing beyond the start and
        // completion toasts.
        var responseMessage = ""
        // Number of the local note being processed, reported with user errors
        var number: String? = ""

        try {
            // The default of -1 forces a pull on the first run, since any server update count of 0
            // or more is greater.
            val lastSyncENCount = prefs.getInt("lastSyncENCount", -1)
            Log.i("CNP-EvernoteSync", "Saved sync count from prefs: $lastSyncENCount")

            // Taken before any network work and saved as lastSync only at the end, so lastSync
            // marks the start of the last successful run.
            val currentSync = Date()
            val currentSyncMillis = currentSync.time

            crashlytics.log("I/CNP-EvernoteSync: Start Evernote sync")

            if (manual) showToast(mContext.getString(R.string.syncStarted))

            // Get the database instance
            val db = NotesDatabase.getDatabase(mContext)

            // Get a list of all the local notes
            crashlytics.log("I/CNP-EvernoteSync: Getting all notes")
            val localNotesWithTags = repository.getNotesWithTags()

            // A missing key yields "" as well, so a notebook that was never chosen also ends the
            // run here through NoNotebook.
            val selectedNotebook = prefs.getString("mSelectedNotebookGuid", "")

            if (selectedNotebook == "") {
                crashlytics.log("I/CNP-EvernoteSync: ${mContext.getString(R.string.syncNoNotebook)}")
                throw  NoNotebook(mContext.getString(R.string.syncNoNotebook))
            }

            // asSingleton registers this session so that the getInstance call below returns it.
            // The builder value itself is not read again.
            val authBuilder = EvernoteSession.Builder(mContext)
                .setEvernoteService(evernoteService)
                .setSupportAppLinkedNotebooks(true)
                .setForceAuthenticationInThirdPartyApp(true)
                .build("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET")
                .asSingleton()

            // Authenticate a session with Evernote
            val mEvernoteSession: EvernoteSession = EvernoteSession.getInstance()
            val auth = EvernoteAuth(EvernoteService.PRODUCTION, mEvernoteSession.authToken)
            val userStoreHelper = ClientFactory(auth)
            val noteStore = userStoreHelper.createNoteStoreClient()

            crashlytics.log("I/CNP-EvernoteSync: Note store created")

            // Get state from the server
            val currentState = noteStore.syncState
            // Read before any push. It is compared only with the count saved at the end of the
            // previous run.
            val serverSyncCount = currentState.updateCount
            Log.i("CNP-EvernoteSync","Current update count: $serverSyncCount")

            // Push local notes to Evernote
            for (noteWithTag in localNotesWithTags) {

                // Kept in the outer variable so that a user error caught below names the note
                // being processed. Notes with blank titles are never pushed.
                number = noteWithTag.note.title
                if (number.trim().isEmpty()) continue

                // Both fields hold epoch-millisecond strings, and a null modifiedAt means the note
                // has never been synced. A value that does not parse throws NumberFormatException,
                // which the general catch turns into the end of the whole run.
                val editdate = java.lang.Long.valueOf(noteWithTag.note.editdate)
                val lastSyncedAt = if (noteWithTag.note.modifiedAt == null) 0L
                else java.lang.Long.parseLong(noteWithTag.note.modifiedAt)

                // For example, editdate 3000 with modifiedAt 2000 is pushed, while editdate 1500
                // with modifiedAt 2000 is skipped by the continue below.
                if (lastSyncedAt != 0L) {
                    // Already synced once: push only if edited locally since then
                    if (editdate > lastSyncedAt) {
                        crashlytics.log("I/CNP-EvernoteSync: Note is more fresh in database")
                        try {
                            // Fetches the stored server note with its content, then moves it into
                            // the selected notebook and replaces its content. Its title is kept.
                            val noteUpdated = noteStore.getNote(noteWithTag.note.noteGuid, true, false, false, false)
                            noteUpdated.notebookGuid = selectedNotebook
                            // The body is HTML-escaped first and then line-broken, which keeps the
                            // content valid ENML inside the en-note wrapper.
                            noteUpdated.content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\"><en-note>" +
                                convertNewlines(StringEscapeUtils.escapeHtml4(noteWithTag.note.body)) + "</en-note>"
                            noteStore.updateNote(noteUpdated)
                        } catch (e: EDAMNotFoundException) {
                            // The stored guid is no longer valid, so this falls back to an
                            // exact-title search in the selected notebook. A match is updated and
                            // its guid is stored; otherwise a new note is created.
                            crashlytics.log("I/CNP-EvernoteSync: No note with such url, trying to search for it.")
                            val filter = NoteFilter()
                            filter.notebookGuid = selectedNotebook
                            filter.words = "intitle:\"" + noteWithTag.note.title.trim() + "\""
                            NotesMetadataResultSpec().setIncludeTitle(true)
                            // Asks for at most one result, so only the first note with a matching
                            // title is ever updated.
                            val enNoteList = noteStore.findNotes(filter, 0, 1)
                            if (enNoteList.notes.size > 0) {
                                crashlytics.log("I/CNP-EvernoteSync: Found note for this number.")
                                val noteUpdated = enNoteList.notes[0]
                                noteUpdated.content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\"><en-note>" +
                                    convertNewlines(StringEscapeUtils.escapeHtml4(noteWithTag.note.body)) + "</en-note>"
                                noteStore.updateNote(noteUpdated)
                                noteWithTag.note.noteGuid = noteUpdated.guid
                            } else {
                                crashlytics.log("I/CNP-EvernoteSync: Do not found note, creating new.")
                                val enNote = Note()
                                // Any lookup failure is treated as having no contact name. For
                                // example, a title " 555 " with contact "Ann" becomes "555 [Ann]",
                                // and with no contact it becomes "555".
                                val contactName = try {
                                    NoteTextUtils.getContactName(mContext, noteWithTag.note.title)
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                    ""
                                }
                                if (contactName != null && contactName.length > 0) {
                                    enNote.title = noteWithTag.note.title.trim() + " [" + contactName + "]"
                                } else {
                                    enNote.title = noteWithTag.note.title.trim()
                                }
                                enNote.content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\"><en-note>" +
                                    convertNewlines(StringEscapeUtils.escapeHtml4(noteWithTag.note.body)) + "</en-note>"
                                val na = NoteAttributes()
                                na.sourceApplication = "CallNotesPro"
                                enNote.attributes = na
                                enNote.notebookGuid = selectedNotebook
                                val createdNote = noteStore.createNote(enNote)
                                noteWithTag.note.noteGuid = createdNote.guid
                            }
                        }
                        // Reached only once the note was pushed; an error leaves it for the next run.
                        crashlytics.log("I/CNP-EvernoteSync: Finally. Cache update etc..")
                        // Sets modifiedAt to a time after editdate, so the next run's editdate >
                        // lastSyncedAt check fails until the note is edited again. It also
                        // satisfies the pull condition's modifiedAt > editdate test.
                        noteWithTag.note.modifiedAt = System.currentTimeMillis().toString()
                        NoteCacheWriter.write(mContext, noteWithTag.note)
                        // getDatabase returns a nullable value, so !! throws here if it returned
                        // null. The general catch then reports that failure.
                        db!!.noteDao().update(noteWithTag.note)
                    }
                    // Already-synced notes never reach the new-note path below, whether or not
                    // they were pushed.
                    continue
                }

                // A note that has never been synced is first searched for by exact title, so an
                // existing server note is updated rather than duplicated.
                crashlytics.log("I/CNP-EvernoteSync: sync new notes from DB")
                val filter = NoteFilter()
                filter.notebookGuid = selectedNotebook
                filter.words = "intitle:\"" + noteWithTag.note.title.trim() + "\""
                NotesMetadataResultSpec().setIncludeTitle(true)
                val enNoteList = noteStore.findNotes(filter, 0, 1)
                crashlytics.log("I/CNP-EvernoteSync: Requested for the existing note")

                if (enNoteList.notes.size > 0) {
                    crashlytics.log("I/CNP-EvernoteSync: Founded existed successful!")
                    // Only the content is replaced. The server note keeps its title and notebook.
                    val noteUpdated = enNoteList.notes[0]
                    noteUpdated.content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\"><en-note>" +
                        convertNewlines(StringEscapeUtils.escapeHtml4(noteWithTag.note.body)) + "</en-note>"
                    noteStore.updateNote(noteUpdated)
                    noteWithTag.note.modifiedAt = System.currentTimeMillis().toString()
                    noteWithTag.note.noteGuid = noteUpdated.guid
                    NoteCacheWriter.write(mContext, noteWithTag.note)
                    db!!.noteDao().update(noteWithTag.note)
                    continue
                }

                crashlytics.log("I/CNP-EvernoteSync: Creating new note")
                val contactName = try {
                    NoteTextUtils.getContactName(mContext, noteWithTag.note.title)
                } catch (e: Exception) {
                    e.printStackTrace()
                    ""
                }

                val enNote = Note()

                if (contactName != null && contactName.length > 0) {
                    enNote.title = noteWithTag.note.title.trim() + " [" + contactName + "]"
                } else {
                    enNote.title = noteWithTag.note.title.trim()
                }

                enNote.content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\"><en-note>" +
                    convertNewlines(StringEscapeUtils.escapeHtml4(noteWithTag.note.body)) + "</en-note>"

                val na = NoteAttributes()
                na.sourceApplication = "CallNotesPro"
                enNote.attributes = na

                // Sets the server note's updated time to the local edit time, not the upload time.
                enNote.updated = java.lang.Long.valueOf(noteWithTag.note.editdate)

                enNote.notebookGuid = selectedNotebook

                val createdNote = noteStore.createNote(enNote)
                crashlytics.log("I/CNP-EvernoteSync: Note created in EN")

                // Update the local copy with the noteGuid
                noteWithTag.note.modifiedAt = System.currentTimeMillis().toString()
                noteWithTag.note.noteGuid = createdNote.guid

                // Generate old text files
                NoteCacheWriter.write(mContext, noteWithTag.note)

                db!!.noteDao().update(noteWithTag.note)
                crashlytics.log("I/CNP-EvernoteSync: DB metadata updated")
            }

            // Pull notes from Evernote only if the server changed since the last sync
            if (serverSyncCount > lastSyncENCount) {
                crashlytics.log("I/CNP-EvernoteSync: Getting all notes from EN")

                // Declare search parameters
                val filter = NoteFilter()
                filter.notebookGuid = selectedNotebook
                val spec = NotesMetadataResultSpec()
                spec.setIncludeTitle(true)

                // Maximum number of notes to request per batch
                val maxEntries = 30
                var maxNotes = -1
                var startIndex = 0

                // Perform the search so we can get the totalNotes
                var enNoteList = noteStore.findNotes(filter, startIndex, maxEntries)
                maxNotes = enNoteList.totalNotes

                while (startIndex < maxNotes) {
                    crashlytics.log("I/CNP-EvernoteSync: Requesting batch of notes.")

                    // If this is after the first run, run it again with new startIndex
                    if (startIndex != 0) enNoteList = noteStore.findNotes(filter, startIndex, maxEntries)

                    val notesToUpdate = enNoteList.notes
                    // An empty batch (notes deleted meanwhile) ends the loop.
                    if (notesToUpdate.isEmpty()) break

                    // Increment starting number for next note batch
                    startIndex += notesToUpdate.size

                    for (note in notesToUpdate) {

                        // Matches by server guid. Notes pushed above already have their guid
                        // stored, so they are found here and are not inserted twice.
                        val localNote = db!!.noteDao()
                            .findByGuid(note.guid)

                        // Pulls a server edit only if the note was synced after its last local
                        // edit and the server copy changed after that sync. E.g. editdate 1500,
                        // modifiedAt 2000 and server updated 2100 means the local body is overwritten.
                        if (
                            localNote != null
                            && java.lang.Long.parseLong(localNote.modifiedAt) > java.lang.Long.parseLong(localNote.editdate)
                            && java.lang.Long.parseLong(localNote.modifiedAt) < note.updated) {

                            val fullNote = noteStore.getNote(note.guid, true, false, false, false)

                            // Strips the ENML markup to plain text. Line breaks written by
                            // convertNewlines come back as newlines, and escaped characters are
                            // unescaped.
                            val body = Html.fromHtml(fullNote.content).toString()

                            crashlytics.log("I/CNP-EvernoteSync: Updating note")

                            // Update the local copy to Evernote's version
                            localNote.body = body
                            localNote.editdate = System.currentTimeMillis().toString()
                            // Setting this one millisecond after editdate keeps modifiedAt >
                            // editdate, so the pulled text is not pushed back on the next run.
                            localNote.modifiedAt = (System.currentTimeMillis() + 1).toString()

                            // Generate old text files
                            NoteCacheWriter.write(mContext, localNote)

                            db.noteDao().update(localNote)

                        } else if (localNote == null) {
                            // This note exists only on the server. Its editdate takes the server's
                            // updated time, while modifiedAt is now + 1, so both the push test and
                            // the pull test stay quiet for it later.
                            crashlytics.log("I/CNP-EvernoteSync: Creating new note")
                            val fullNote = noteStore.getNote(note.guid, true, false, false, false)

                            val noteBody = Html.fromHtml(fullNote.content).toString()

                            val newNote = CachedNote()
                            newNote.title = NoteTextUtils.sanitizeTitle(fullNote.title)!!
                            newNote.body = noteBody
                            newNote.editdate = note.updated.toString()
                            newNote.modifiedAt = (System.currentTimeMillis() + 1).toString()
                            newNote.noteGuid = fullNote.guid

                            // A failure while writing or inserting this one note is printed and
                            // skipped, and the loop goes on. Failures elsewhere end the run.
                            try {
                                // Generate old text files
                                NoteCacheWriter.write(mContext, newNote)

                                db.noteDao().insert(newNote)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            } else {
                crashlytics.log("I/CNP-EvernoteSync: No need to get data from EN.")
            }

            if (manual) showToast(mContext.getString(R.string.syncCompleted))

            // Read after this run's own pushes and pulls. Saving it means those uploads do not
            // trigger a pull on the next run.
            val latestState = noteStore.syncState
            val latestSyncCount = latestState.updateCount
            Log.i("CNP-EvernoteSync","Latest sync count: $latestSyncCount")

            // Reached only on success. After an error the old count and lastSync remain, so the
            // next run pulls again.
            with(prefs.edit()) {
                putString("lastSync", currentSyncMillis.toString())
                putInt("lastSyncENCount", latestSyncCount)
                commit()
            }

            crashlytics.log("I/CNP-EvernoteSync: End of sync")

        } catch (edu: EDAMUserException) {
            edu.printStackTrace()
            // Includes the title of the note that was being processed when the error was thrown.
            responseMessage = "Error EDAM_U: ${edu.errorCode}"
            if (number != null) responseMessage = "$responseMessage number: $number"
        } catch (edsE: EDAMSystemException) {
            edsE.printStackTrace()
            // A rate-limit error reports how many seconds the server asks the client to wait.
            // Other system errors report only their code.
            responseMessage = if (edsE.errorCode == EDAMErrorCode.RATE_LIMIT_REACHED) {
                "Rate limit reached. Retry your request in ${edsE.rateLimitDuration} seconds."
            } else "Error EDAM_S: ${edsE.errorCode}"
        } catch (tte: TTransportException) {
            tte.printStackTrace()
            responseMessage = "Error TT/EDAM: ${tte.message}"
        } catch (edsE: EDAMNotFoundException) {
            edsE.printStackTrace()
            responseMessage = "Error TT/EDAM: ${edsE.message}"
        } catch (nne: NoNotebook) {
            nne.printStackTrace()
            responseMessage = nne.message.toString()
        } catch (e: Exception) {
            // Only errors that none of the catches above handle are reported to Crashlytics. All
            // of them are printed.
            crashlytics.recordException(e)
            e.printStackTrace()
            responseMessage = e.message.toString()
        } finally {
            // Show the response message if so
            if (manual && responseMessage.isNotEmpty()) showToast(responseMessage)
        }
    }

    // Toasts must be shown from the main thread
    private fun showToast(text: String) {
        val mainLooper = mContext.mainLooper
        val handler = Handler(mainLooper)
        val runnable = Runnable { Toast.makeText(mContext, text, Toast.LENGTH_LONG).show() }
        handler.post(runnable)
    }

    /**
     * Returns success whatever runSync caught, so WorkManager never retries a failed run. A
     * periodic request simply runs again at its next interval.
     */
    override fun doWork(): Result {
        mContext = applicationContext

        val manual = inputData.getBoolean(manualTag, false)

        runSync(manual)

        return Result.success()
    }

    /**
     * Thrown and caught only within runSync. Its message is the string resource text shown to the
     * user.
     */
    inner class NoNotebook (message: String): Exception(message)
}
