/*
 * Runs the cloud sync as a WorkManager worker. doWork stores the application context and reads the
 * MANUAL flag, then runSync loads all local notes and the signed-in user. It waits for that user's
 * Firestore notes query, whose NotesQueryListener reconciles both sides, and then saves the sync
 * start time as lastSync. Any exception is logged, printed and recorded in Crashlytics. For manual
 * runs, toasts are posted to the main thread at start, on completion and with the error message.
 */
package com.cybevex.callnotespro.sync

import android.content.Context
import android.os.Handler
import android.util.Log
import android.widget.Toast
import androidx.preference.PreferenceManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.cybevex.callnotespro.R
import com.cybevex.callnotespro.db.NotesDatabase
import java.util.Date

class CloudFilestoreSync(context: Context, params: WorkerParameters) : Worker(context, params) {
    private val crashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()
    /**
     * Set at the start of doWork; runSync and showToast depend on it being assigned first.
     */
    lateinit var mContext: Context

    private fun runSync(manual: Boolean): String {
        // Nullable because localizedMessage may be null; it stays empty unless an exception is
        // caught, and only a non-empty value is toasted.
        var result: String? = ""
        try {
            // Captured before any work so that the saved lastSync marks when this run began.
            val newSyncDateTime = Date()
            Log.d("CNP-CloudFilestoreSync", "Start CloudFileStore sync")
            if (manual)
                showToast(mContext.getString(R.string.syncStarted))
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext)
            val db = NotesDatabase.getDatabase(mContext)!!
            val dbNotes = db.noteDao().getNotes()
            val auth = FirebaseAuth.getInstance()
            val userId: String = auth.currentUser!!.uid
            val firebaseDb = FirebaseFirestore.getInstance()
            val settings = FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(true)
                .build()
            firebaseDb.firestoreSettings = settings

            // Each user's notes live under their own userdata/<uid>/notes collection, which
            // NotesQueryListener also writes to.
            val notes = firebaseDb.collection("userdata/$userId/notes")

            //Here we get notes from firestore, compare with local and update them both; the work
            //waits for the query, so a failed one throws into the catch and no success is shown
            Tasks.await(notes.get().addOnCompleteListener(NotesQueryListener(db, firebaseDb, userId, dbNotes, auth)))
            // The listener's reconciliation runs in its own coroutine, so this point can be
            // reached before that work has finished.
            if (manual)
                showToast(mContext.getString(R.string.syncCompleted))

            //set last sync time
            with(sharedPref.edit()) {
                // Stored as epoch milliseconds in string form, e.g. "1700000000000".
                putString("lastSync", "${newSyncDateTime.time}")
                // commit writes synchronously, which is acceptable on the worker's background
                // thread.
                commit()
            }
            Log.d("CNP-CloudFilestoreSync", "End of sync")
        } catch (e: Exception) {
            e.printStackTrace()
            result = e.localizedMessage
            crashlytics.recordException(e)

        } finally {
            // Shows the caught error only for manual runs; scheduled runs stay silent.
            if (manual && !result.isNullOrEmpty())
                showToast(result)
        }
        return ""
    }

    private fun showToast(message: String) {
        // Worker code runs off the main thread, so the toast is posted to the main looper to be
        // shown.
        Handler(mContext.mainLooper).post {
            Toast.makeText(mContext, message, Toast.LENGTH_LONG)
                .show()
        }
    }

    override fun doWork(): Result {
        mContext = applicationContext
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext)
        // Callers pass MANUAL=true in the input data to get progress and error toasts; it defaults
        // to false.
        val manual = inputData.getBoolean("MANUAL", false)
        val result = runSync(manual)
        // Reported as success whether or not runSync caught an error.
        return Result.success()
    }
}
