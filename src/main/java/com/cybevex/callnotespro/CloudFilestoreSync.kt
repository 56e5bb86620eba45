/*
 * Runs one sync of the local notes with the signed-in user's Firestore notes collection as a
 * WorkManager job. doWork stores the application context, reads the MANUAL flag from the input
 * data and calls doSync. doSync loads the local notes, starts the cloud query and blocks until it
 * answers, while QueryCompleteListener does the merging. Manual runs show toasts for start,
 * completion and any error, and each run that gets past the query saves the lastSync time.
 */
package com.cybevex.callnotespro

import android.content.Context
import android.os.Handler
import android.util.Log
import android.widget.Toast
import androidx.preference.PreferenceManager
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.cybevex.callnotespro.db.NotesDatabase
import java.util.Date

class CloudFilestoreSync (context: Context, params: WorkerParameters):
    Worker(context, params) {

    /**
     * Set at the start of doWork; doSync and showToast must not run before it.
     */
    lateinit var mContext: Context

    private val crashlytics = FirebaseCrashlytics.getInstance()

    private fun doSync(manual:Boolean):String {
        var resultstring: String? = ""
        try {
            // Taken before the query starts, so lastSync marks when this run began, in epoch
            // milliseconds.
            val currentTime = Date().time
            Log.d("CNP-CloudFilestoreSync","Start CloudFileStore sync")
            if(manual) showToast(mContext.getString(R.string.syncStarted))
            val preferences = PreferenceManager.getDefaultSharedPreferences(this.mContext)
            val db = NotesDatabase.getInstance(this.mContext)!!
            val notesCursor = db.noteDao().allNotes
            val auth = FirebaseAuth.getInstance()
            // With no signed-in user this throws, and the catch below turns it into the error
            // message.
            val uid = auth.currentUser!!.uid
            val db_firebase = FirebaseFirestore.getInstance()
            val settings = FirebaseFirestoreSettings.Builder()
                    .setPersistenceEnabled(true)
                    .build()
            db_firebase.firestoreSettings = settings
            // get() only starts the query; the work waits for it, so the toast and lastSync below
            // follow its answer, and a failed query throws into the catch. Merging runs in
            // QueryCompleteListener.
            Tasks.await(db_firebase.collection("userdata/$uid/notes").get()
                    .addOnCompleteListener(QueryCompleteListener(db, db_firebase, uid, notesCursor, auth)))
            if(manual) showToast(mContext.getString(R.string.syncCompleted))
            val editor = preferences.edit()
            editor.putString("lastSync", currentTime.toString())
            editor.commit()
            Log.d("CNP-CloudFilestoreSync","End of sync")
        }catch (e:Exception) {
            e.printStackTrace()
            // localizedMessage may be null, which is why the toast check below also tests for
            // null.
            resultstring = e.localizedMessage
            crashlytics.recordException(e)
        }finally {
            // An error toast appears only for manual runs, and only when the exception had a
            // non-empty message.
            if(manual && resultstring != null && resultstring.isNotEmpty()){ showToast(resultstring)
            }
        }


        // The caller always gets an empty string, even after an error.
        return ""
    }

    private fun showToast(message: String) {
        // The worker runs off the main thread, so the toast is posted to the main looper.
        val handler = Handler(mContext.mainLooper)
        handler.post{
            Toast.makeText(mContext,message,Toast.LENGTH_LONG).show()
        }
    }

    override fun doWork(): Result {
        mContext = applicationContext
        val preferences = PreferenceManager.getDefaultSharedPreferences(mContext)
        val manual = inputData.getBoolean("MANUAL",false)
        val output = doSync(manual)
        // Reports success whatever doSync met, so WorkManager does not retry a failed sync.
        return Result.success()
    }
}
