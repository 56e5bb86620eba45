/*
 * Background worker that removes one note from linked services, using the per-service ids in its
 * input data. Each non-empty id runs its own branch, so a failure in one does not stop the others.
 * The Evernote note is deleted synchronously through a note store client. The OneNote delete is
 * handed to a silent Live login whose listener deletes the page later, after this method may have
 * returned. The Firebase id is only logged, and errors are sent to Crashlytics.
 */
package com.cybevex.callnotespro

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.evernote.auth.EvernoteAuth
import com.evernote.auth.EvernoteService
import com.evernote.client.android.EvernoteSession
import com.evernote.clients.ClientFactory
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.microsoft.services.msa.LiveAuthClient
import com.microsoft.services.msa.LiveAuthListener
import com.cybevex.callnotespro.OneNote.OneNoteConstants

class InAppSyncWork(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        Log.d("CNP-InAppSyncWork", "doWork()")
        // A missing key reads as null and, like an empty string, skips that service.
        val enguid = getInputData().getString("KEY_ENGUID_ARG")
        val onguid = getInputData().getString("KEY_ONGUID_ARG")
        val fbguid = getInputData().getString("KEY_FBGUID_ARG")
        if (enguid!= null && enguid.length > 0) {
            Log.d("CNP-InAppSyncWork", "removing in evernote")
            try {
                val CONSUMER_KEY = "YOUR_CONSUMER_KEY"
                val CONSUMER_SECRET = "YOUR_CONSUMER_SECRET"

                // Builds and registers the session singleton, which must happen before getInstance
                // on the next statement reads it.
                EvernoteSession.Builder(applicationContext)
                    .setEvernoteService(EvernoteConfig.SERVICE)
                    .setSupportAppLinkedNotebooks(true)
                    .setForceAuthenticationInThirdPartyApp(true)
                    .build(CONSUMER_KEY, CONSUMER_SECRET)
                    .asSingleton()

                val session = EvernoteSession.getInstance() // get the singleton session
                // The client talks to the production service with whatever token the singleton
                // session holds.
                val authInfo = EvernoteAuth(
                    EvernoteService.PRODUCTION,
                    session.authToken
                ) // get the auth token from the session

                val noteStore = ClientFactory(authInfo).createNoteStoreClient()
                noteStore.deleteNote(enguid)

            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)      // log the exception to crashlytics
                e.printStackTrace()
            }

        }
        if (onguid!= null && onguid.length > 0) {
            Log.d("CNP-InAppSyncWork", "removing in onenote")
            // This will do a silent login if possible
            try {
                // The listener keeps the page id so it can delete the page when login completes.
                val listener: LiveAuthListener = DeletePageAuthListener(onguid)
                // Throws ClassCastException unless the application is a CallNotesApp, which the
                // catch below records.
                val auth: LiveAuthClient = (applicationContext as CallNotesApp).getAuthClient()
                auth.loginSilent(OneNoteConstants.scopes, listener)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)      // log the exception to crashlytics
                e.printStackTrace()
            }

        }
        // Nothing is removed for this id, only logged.
        if (fbguid!= null && fbguid.length > 0) {
            Log.d("CNP-InAppSyncWork", "removing in firebase")
        }
        // Success is returned even when a branch failed, so WorkManager does not retry this work.
        return Result.success()
    }

}
