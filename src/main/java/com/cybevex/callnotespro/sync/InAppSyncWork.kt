/*
 * Runs as a WorkManager coroutine job that mirrors one local note action to Evernote and, for
 * deletions, to OneNote. Note ids, the action code and a tag name arrive as input data, and a
 * preference decides whether tag changes are sent. The Evernote part builds a session, takes its
 * token and calls the note store directly. The OneNote part only starts a silent login, and the
 * page is deleted later in a listener callback. Caught errors go to Crashlytics, and the job
 * reports success either way.
 */
package com.cybevex.callnotespro.sync

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.preference.PreferenceManager
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.evernote.auth.EvernoteAuth
import com.evernote.auth.EvernoteService
import com.evernote.client.android.EvernoteSession
import com.evernote.clients.ClientFactory
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.microsoft.services.msa.LiveAuthException
import com.microsoft.services.msa.LiveAuthListener
import com.microsoft.services.msa.LiveConnectSession
import com.microsoft.services.msa.LiveStatus
import com.cybevex.callnotespro.CallNotesApp
import com.cybevex.callnotespro.sync.OneNote.API
import com.cybevex.callnotespro.sync.OneNote.OneNoteConstants

class InAppSyncWork(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params){
    /**
     * Lazy, so the default preferences are only opened once doWork reads them.
     */
    val prefs: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(context)
    }
    override suspend fun doWork(): Result {
        Log.d("CNP-InAppSyncWork", "doWork(): InAppSyncWork")
        // Missing keys give null strings, and a missing action code gives 0, which matches no
        // branch below.
        val evernoteNoteGuid = inputData.getString("KEY_ENGUID_ARG")
        val onenoteNoteGuid = inputData.getString("KEY_ONGUID_ARG")
        val syncActionType = inputData.getInt("KEY_ACTION_TYPE_ARG", 0)
        val tagName = inputData.getString("KEY_TAG_NAME_ARG")
        // This flag gates only the tag actions 12 and 13; deletion runs whatever its value.
        val prefEnSyncTags = prefs.getBoolean("prefEnSyncTags", false)
        try {
            // A null or empty Evernote id skips the whole Evernote part, but the OneNote check
            // below still runs.
            if(evernoteNoteGuid!=null && evernoteNoteGuid.isNotEmpty()) {
                val evernoteSession = EvernoteSession.Builder(applicationContext)
                    .setEvernoteService(EvernoteSync.Companion.getEvernoteService())
                    .setSupportAppLinkedNotebooks(true)
                    .setForceAuthenticationInThirdPartyApp(true)
                    .build(
                        "YOUR_CONSUMER_KEY",
                        "YOUR_CONSUMER_SECRET"
                    );
                // Registering the session as the singleton is what lets getInstance on the next
                // line return it.
                evernoteSession.asSingleton();
                var authToken = EvernoteSession.getInstance().authToken;
                val auth = EvernoteAuth(EvernoteService.PRODUCTION, authToken)
                val evernoteClient = ClientFactory(auth)
                val noteStore = evernoteClient.createNoteStoreClient();
                // Action codes are 11 for deleting the note, 12 for adding tagName and 13 for
                // removing it.
                when (syncActionType) {
                    11 -> {
                        Log.d("CNP-InAppSyncWork", "removing note from Evernote")
                        noteStore.deleteNote(evernoteNoteGuid);
                    }
                    12 -> {
                        if(prefEnSyncTags) {
                            Log.d("CNP-InAppSyncWork", "addtag to Evernote")
                            val tagNames = noteStore.getNoteTagNames(evernoteNoteGuid)
                            // The four false flags leave out the note content and resource data,
                            // so only note metadata is loaded. The tag names come from the
                            // separate call above.
                            var note = noteStore.getNote(
                                evernoteNoteGuid,
                                false,
                                false,
                                false,
                                false
                            )
                            tagNames.add(tagName)
                            note.tagNames = tagNames
                            noteStore.updateNote(note)
                        }
                    }
                    13 -> {
                        if(prefEnSyncTags) {
                            Log.d("CNP-InAppSyncWork", "remove tag from Evernote")
                            val tagNames = noteStore.getNoteTagNames(evernoteNoteGuid)
                            var note = noteStore.getNote(
                                evernoteNoteGuid,
                                false,
                                false,
                                false,
                                false
                            )
                            tagNames.remove(tagName)
                            note.tagNames = tagNames
                            // The tag id list is emptied so that the update carries only the
                            // edited name list.
                            note.tagGuids = emptyList()
                            noteStore.updateNote(note)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Catching here keeps an Evernote failure from stopping the OneNote deletion step.
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
        // Only deletion is sent to OneNote; the tag actions have no OneNote side.
        if(onenoteNoteGuid!=null && onenoteNoteGuid.isNotEmpty() && syncActionType == 11) {

            Log.d("CNP-InAppSyncWork", "removing in onenote")
            try {
                (applicationContext as CallNotesApp).getAuthClient().loginSilent(
                    OneNoteConstants.scopes,
                    DeletePageAuthListener(onenoteNoteGuid)
                )
            } catch (e: Exception){
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }
        }
        // Success is returned even after caught errors, so WorkManager will not retry this job.
        return Result.success()
    }
    // Deletes the OneNote page once the silent login has completed
    class DeletePageAuthListener(private val pageId:String?) : LiveAuthListener {
        override fun onAuthComplete(
            status: LiveStatus?,
            session: LiveConnectSession?,
            userState: Any?
        ) {
            val token = session?.accessToken
            Log.d("CNP-InAppSyncWork", "Auth successful")
            try {
                // Errors from the page delete are dropped with no log line or Crashlytics report.
                API.deletePageByID(token, pageId)
            } catch (e: Exception) {

            }
        }

        /**
         * On an auth error the stack trace is only printed, and the page is left in place.
         */
        override fun onAuthError(exception: LiveAuthException?, userState: Any?) {
            if (exception != null) {
                exception.printStackTrace()
            }
        }
    }
}
