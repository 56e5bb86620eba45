/*
 * Pushes one note's change to the cloud sync service as background work. Scheduler.enqueue queues
 * a one-time request that waits for a network connection. doWork reads a cloud guid and an action
 * code from the input data, gets a Firebase ID token, and calls SyncAPI. Action 11 deletes the
 * cloud record. Action 14 compares timestamps, then either deletes a private note remotely or
 * uploads the local copy. Results that are not a success go through failOrRetry, which caps
 * retries by the attempt count.
 */
package com.cybevex.callnotespro.sync.cloud

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.preference.PreferenceManager
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.notes.NoteTagRepository
import billing.SubscriptionStore
import app.ui.getAppUserAgent
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.cybevex.cnp.shared.cloud.sync.Note
import com.cybevex.cnp.shared.cloud.sync.SyncAPI
import java.util.concurrent.TimeUnit

class CloudSyncWork (context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

     /**
      * Default preferences supply both the subscription token and the sync server URL.
      */
     val prefs: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(context) }
    private val cloudPrefs: SharedPreferences by lazy { context.getSharedPreferences("cnpcloud", Context.MODE_PRIVATE) }
    /**
     * Lazy, so the repository is only built when action 14 reads or updates a local note.
     */
    val noteRepository: NoteTagRepository by lazy { NoteTagRepository(applicationContext as Application) }

    override suspend fun doWork(): Result {

        // If the guid is missing from the input data, this throws instead of returning a failure.
        val cloudGuid = inputData.getString("KEY_CLOUD_GUID_ARG")!!
        // A missing action defaults to 0, which reaches the else branch and is retried like any
        // other failure.
        val actionType = inputData.getInt("KEY_ACTION_TYPE_ARG", 0)
        val userToken = prefs.getString("premiumSubsToken", "")

        // Cloud sync requires a premium subscription
        if (userToken.isNullOrEmpty()) {
            return Result.failure()
        }

        Log.d("CNP-CloudSyncWork", "doWork(): InAppSyncWork")

        val currentUser = Firebase.auth.currentUser
        // Passing false reuses a cached ID token instead of forcing a refresh. Tasks.await blocks
        // until the token task completes. If no user is signed in, the !! throws.
        val idToken = Tasks.await(currentUser?.getIdToken(false)!!)
        // The server URL can be overridden in preferences. Otherwise the built-in default is used.
        val cloudApi = SyncAPI(prefs.getString("cloudSyncWorkServerUrl", "https://api-v2-prod.example")!!, idToken.token!!, getAppUserAgent(applicationContext))

        return when (actionType) {
            11 -> {
                Log.d("CNP-CloudSyncWork", "removing note in CNP Cloud")
                try {
                    if (cloudApi.deleteNote(cloudGuid)) {
                        Result.success()
                    } else {
                        failOrRetry()
                    }
                } catch (e: Exception) { e.printStackTrace(); failOrRetry() }
            }
            14 -> {
                Log.d("CNP-CloudSyncWork", "updating note in CNP Cloud")

                val cloudRecord: Note? = cloudApi.getNote(cloudGuid)
                val phoneNote = noteRepository.getFullNoteByIid(cloudGuid)

                // If either the cloud record or the local note is missing, the job is retried
                // rather than marked as failed.
                if (cloudRecord != null && phoneNote != null) {

                    /** Check if we really need to upload note in cloud **/
                    if (cloudRecord.lastupdate >= phoneNote.note.editdate) {
                        /** We will signal that failure because note in cloud is newer or identical timestamp **/
                        return Result.failure()
                    }

                    /** Removing note in cloud if it is marked for removal **/

                    if (phoneNote.note.privateNote) {
                        try {
                            // A successful remote delete returns early, so private notes never
                            // reach the upload below.
                            if (cloudApi.deleteNote(cloudGuid, true)) {
                                // Clearing firebaseGuid after a successful delete unlinks the local
                                // note from the deleted cloud record.
                                phoneNote.note.firebaseGuid = ""
                                noteRepository.updateNote(phoneNote.note, false)
                                return Result.success()
                            } else { return failOrRetry() }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            return failOrRetry()
                        }
                    }

                    // Only notes that are not private and are newer locally than in the cloud get
                    // here.
                    try {
                        val request = CloudSync.toCloudNote(phoneNote)
                        if (cloudApi.updateNote(request, false)) { Result.success() }
                        else { failOrRetry() }
                    } catch (e: SyncAPI.PaymentRequiredResponseException) {
                        // A payment-required response records an empty, inactive subscription,
                        // then falls through to the usual retry logic.
                        SubscriptionStore.saveSubscription(applicationContext, "", "", "", false)
                        e.printStackTrace()
                        failOrRetry()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        failOrRetry()
                    }
                } else {
                    failOrRetry()
                }
            }
            else -> failOrRetry()
        }
    }

    private fun failOrRetry(): Result {
        Log.d("CNP-CloudSyncWork", "fail or retry")
        // runAttemptCount starts at 0, so attempts 0 to 9 return retry and attempt 10 fails. That
        // allows at most eleven runs in total.
        return if (runAttemptCount < 10) Result.retry() else Result.failure()
    }

    companion object Scheduler {
        fun enqueue(context: Context, requestData: Data) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // The shared tag lets all sync jobs be observed or cancelled together. Each call
            // queues a separate, non-unique request.
            val request = OneTimeWorkRequest.Builder(CloudSyncWork::class.java)
                .addTag("CLOUD_SYNC_JOB_TAG")
                .setInputData(requestData)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 300000, TimeUnit.MILLISECONDS)
                .build()

            // With linear backoff at 300000 ms, retry delays grow by five minutes per attempt: 5,
            // 10, 15 minutes, and so on.
            WorkManager.getInstance(context)
                .enqueue(request)
        }
    }
}
