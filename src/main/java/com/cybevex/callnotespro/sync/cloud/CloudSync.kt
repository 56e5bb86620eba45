/*
 * Runs cloud note synchronization as a WorkManager background job, either once on demand or on a
 * repeating schedule. doWork sets up the context, Firebase auth and a notification channel, then
 * doSync gets an ID token and checks the stored subscription fields. It then applies server
 * deletions, pushes local notes edited since the last sync, and pulls cloud notes: only the
 * changed ones after a first sync, or in pages of 50 on the first. A local and a cloud copy of the
 * same note are reconciled by updateMoreRecent, which keeps whichever has the later edit time. The
 * last sync time lives in the "cnpcloud" preferences and is written only after every step
 * succeeds; the companion object enqueues manual and periodic work and converts local notes to
 * cloud form.
 */
package com.cybevex.callnotespro.sync.cloud

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import billing.SubscriptionStore
import com.google.android.gms.tasks.Tasks.await
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.cybevex.callnotespro.CallNotesApp
import com.cybevex.callnotespro.R
import com.cybevex.cnp.shared.cloud.sync.ContactDataCloud
import com.cybevex.cnp.shared.cloud.sync.Note
import com.cybevex.cnp.shared.cloud.sync.PurchaseData
import com.cybevex.cnp.shared.cloud.sync.SyncAPI
import kotlinx.coroutines.Dispatchers
import app.notes.ContactData
import app.notes.NoteRecord
import app.notes.NoteTagRepository
import app.notes.NoteWithTagsAndContactData
import app.ui.getAppUserAgent
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * mContext, auth, mNM and mBuilder are lateinit and assigned only in doWork and initNotifications,
 * so any other method that uses them must run after doWork has started, or it throws
 * UninitializedPropertyAccessException.
 */
class CloudSync(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    lateinit var mContext: Context

    /**
     * prefs supplies the sync server URL and the three subscription fields; cloudPrefs stores only
     * lastSyncCloud, a millisecond timestamp kept as a string.
     */
    val prefs by lazy { PreferenceManager.getDefaultSharedPreferences(context) }
    val cloudPrefs by lazy { context.getSharedPreferences("cnpcloud", Context.MODE_PRIVATE) }

    private val crashlytics = FirebaseCrashlytics.getInstance()
    private lateinit var auth: FirebaseAuth
    /**
     * Rebuilt on every doSync with a fresh ID token; processInternalNote, processCloudNotes and
     * updateMoreRecent use it, so they work only after doSync has assigned it.
     */
    lateinit var syncAPI: SyncAPI
    private lateinit var mNM: NotificationManager
    private lateinit var mBuilder: NotificationCompat.Builder
    private val database = NoteTagRepository(context.applicationContext as CallNotesApp)
    /**
     * CoroutineWorker runs doWork on this dispatcher, so the blocking token await, network calls
     * and database calls all run on an IO thread.
     */
    override val coroutineContext = Dispatchers.IO
    private val notificationChannelId = "sync_notif"
    /**
     * A fixed id means each showNotification replaces the previous sync notification instead of
     * adding another.
     */
    private var notificationId = 78

    /**
     * Must run before showNotification. The channel is created only on API 26 and later because
     * earlier versions have no channels; creating a channel that already exists leaves it in
     * place.
     */
    private fun initNotifications() {
        mNM = mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_LOW

            val mChannel = NotificationChannel(notificationChannelId, "Sync notification", importance)

            mChannel.enableVibration(false)
            mChannel.enableLights(false)

            mNM.createNotificationChannel(mChannel)
        }

        //Create a notification for sync progress
        mBuilder = NotificationCompat.Builder(mContext, notificationChannelId)
            .setOngoing(true)
            .setContentTitle("Cloud Sync")
            .setSmallIcon(R.drawable.status_bw_48)
    }

    private fun showNotification(message: String, indeterminate: Boolean) {
        // With a maximum of 0, passing true shows an indeterminate progress bar and passing false
        // removes the bar, leaving only the message.
        mBuilder.setProgress(0, 0, indeterminate)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
        mNM.notify(notificationId, mBuilder.build())
    }

    fun postToast(text: String) {
        // doWork runs on an IO thread without a Looper, so the Toast is posted to the main looper
        // to be shown.
        val handler = Handler(mContext.mainLooper)
        handler.post { Toast.makeText(mContext, text, Toast.LENGTH_LONG).show() }
    }

    /**
     * Maps a cloud note to a new local row. The cloud lastupdate becomes editdate, so a later
     * updateMoreRecent sees equal times and does nothing. A note without an id throws at id!!;
     * doSync's generic catch handles it.
     */
    fun toDatabaseNote(cloudNote: Note) : NoteRecord {
        val noteRecord = NoteRecord()

        noteRecord.number = cloudNote.phone
        noteRecord.color = cloudNote.color
        noteRecord.editdate = cloudNote.lastupdate
        noteRecord.pinned = cloudNote.pinned
        noteRecord.note = cloudNote.note
        noteRecord.firebaseGuid = cloudNote.id!!
        noteRecord.name = cloudNote.name.trim()
        noteRecord.title = cloudNote.title.trim()
        noteRecord.company = cloudNote.company.trim()

        return noteRecord
    }

    private suspend fun doSync(manualRun: Boolean) {
        Log.i("CNP-CloudSync", "Start cloud sync")
        // Taken before any network work, so a note edited while the sync runs has an editdate
        // above this value and is pushed on the next run.
        val syncDate =  Date().time
        // An empty message means the finally block shows nothing; only the catch blocks set it.
        var message: String? = ""

        try {
            if (manualRun) {
                showNotification(mContext.getString(R.string.syncStarted), true)
            }

            // getIdToken(false) reuses the cached token unless it has expired. With no signed-in
            // user, the !! throws and the generic catch handles it.
            val token = await(auth.currentUser?.getIdToken(false)!!)
            syncAPI = SyncAPI(prefs.getString("cloudSyncServerUrl", "https://api.sync.example")!!, token.token!!, getAppUserAgent(mContext))

            // The default "0" sends the first sync down the paged full download and skips the
            // deletion pass.
            val lastsync = cloudPrefs.getString("lastSyncCloud", "0")!!.toLong()

            val purchaseToken =  prefs.getString("premiumSubsToken","")
            val orderId =  prefs.getString("premiumSubsOderID","")
            val sku =  prefs.getString("premiumSubsSku","")

            // If any subscription field is missing, the sync ends without calling the server and
            // without advancing lastSyncCloud; only a manual run tells the user.
            if (purchaseToken.isNullOrEmpty() || orderId.isNullOrBlank() || sku.isNullOrBlank()) {
                if (manualRun) {
                    postToast(mContext.getString(R.string.error_subscription_not_found))
                    val errorText = mContext.getString(R.string.error_subscription_not_found)
                    showNotification(errorText, false)
                }
                // The return still passes through finally, where the empty message keeps it from
                // showing a second notice.
                return
            }
            // Sent before any note call; if the server refuses the subscription here or later,
            // control jumps to the PaymentRequired catch.
            syncAPI.updatePurchaseData(PurchaseData(orderId, purchaseToken, sku))

            if (lastsync > 0) {
                val deletedNotes = syncAPI.getDeletedNotes(lastsync)
                Log.d("CNP-CloudSync", "Processing notes for delete. Size: ${deletedNotes.size}")

                deletedNotes.forEach{deletednote ->
                    val noteToDel = database.getNoteByIid(deletednote.id!!)
                    if (noteToDel !== null) database.deleteNote(noteToDel, false)
                }
            }

            // push local changes made after the last sync
            val allNotes = database.getFullNotes(true)
            // Pushing before pulling gives each newly created note its cloud id first, so if the
            // pull returns that note, it matches by id instead of being inserted a second time.
            processInternalNote(allNotes, lastsync)

            var startNotes = 0
            lateinit var allNotesCloud: ArrayList<Note>
            if (lastsync > 0) {
                // After a first sync, only notes changed since lastsync are fetched, in a single
                // call.
                allNotesCloud = syncAPI.getAllNotes(lastsync)
                processCloudNotes(allNotesCloud)
            } else {
                // The first sync fetches 50 notes from offset 0 and then counts; the loop below
                // pages through the rest.
                allNotesCloud = syncAPI.getAllNotes(0, 50)
                val countResult = syncAPI.countNotes()
                Log.d("CNP-CloudSync", "Notes total: $countResult")

                // startNotes advances by the size of each returned bunch, e.g. a count of 120
                // fetches offsets 0, 50 and 100 (20 notes) and stops at 120; an empty bunch (notes
                // deleted since the count) ends it.
                while (startNotes < countResult) {
                    Log.d("CNP-CloudSync", "Processing bunch of notes. Processed so far: $startNotes")

                    // the first bunch was already fetched before counting
                    if (startNotes != 0) allNotesCloud = syncAPI.getAllNotes(startNotes, 50)
                    if (allNotesCloud.isEmpty()) break
                    startNotes += allNotesCloud.size
                    processCloudNotes(allNotesCloud)
                }
            }

            // commit writes synchronously, and this is reached only when no step threw, so a
            // failed run leaves the old timestamp and the next run repeats from the same point.
            with (cloudPrefs.edit()) {
                putString("lastSyncCloud", syncDate.toString())
                commit()
            }

            if (manualRun) {
                postToast(mContext.getString(R.string.syncCompleted))
                showNotification(mContext.getString(R.string.syncCompleted), false)
            }

            Log.i("CNP-CloudSync", "End of sync. Sync date: $syncDate")
        } catch (exception: SyncAPI.PaymentRequiredResponseException) {

            //not auth, because no subscription
            Log.e("CNP-CloudSync", "Exception: ${exception.message}")

            // reset stored subscription data
            SubscriptionStore.saveSubscription(this.mContext, "", "", "",false)

            // The "SERVER: " prefix marks that the server, not the local check, refused the
            // subscription.
            message = "SERVER: " + mContext.getString(R.string.error_subscription_not_found)
            // Stops the periodic sync once the server rejects the subscription; a manual sync can
            // still be enqueued.
            cancelScheduledWork()
            exception.printStackTrace()

        } catch (exception: Exception) {
            Log.e("CNP-CloudSync", "Exception: ${exception.message}")

            exception.printStackTrace()
            message = exception.message.toString()
        } finally {
            // Only manual runs surface an error to the user; scheduled runs only log it.
            if (manualRun && !message.isNullOrEmpty()) {
                showNotification(message, false)
                postToast(message)
            }
        }
    }

    /**
     * Considers only local notes with an editdate later than lastsync. For example, with lastsync
     * 1000, a note edited at 1500 with no cloud id is created in the cloud and its returned id
     * saved locally; one edited at 900 is skipped. A note that has a cloud id is fetched and
     * reconciled, and if the server returns no copy nothing is done.
     */
    private suspend fun processInternalNote(allNotes: List<NoteWithTagsAndContactData>,
                                            lastsync: Long) {
        allNotes.forEach { note ->
            if (note.note.editdate.toLong() > lastsync) {
                var cloudNote: Note?
                if (note.note.firebaseGuid.isNotEmpty()) {
                    cloudNote = syncAPI.getNote(note.note.firebaseGuid)
                    if (cloudNote !== null) {
                        updateMoreRecent(cloudNote, note)
                    }
                } else {
                    //let's create new note in the cloud
                    cloudNote = toCloudNote(note, true)

                    val noteId = syncAPI.createNote(cloudNote)
                    if (noteId !== null) {
                        note.note.firebaseGuid = noteId
                        database.updateNote(note.note)
                    }
                }
            }
        }
    }

    /**
     * Inserts each cloud note whose id has no local match, along with its contact data and tags;
     * notes that already exist locally are reconciled by updateMoreRecent.
     */
    suspend fun processCloudNotes(
        notesToProcess: ArrayList<Note>
    ) {
        notesToProcess.forEach { note ->
            val localNote = database.getFullNoteByIid(note.id!!)

            if (localNote === null) {
                // The returned row id owns the contact data and tag links inserted below.
                val newNoteId = database.insertNote(toDatabaseNote(note))

                for (item in note.contactData) {
                    database.insertContactData(ContactData(
                        contactOwnerId = newNoteId,
                        dataType = item.dataType,
                        dataValue = item.dataValue,
                        dataMeta = item.dataMeta))
                }
                // When the cloud note lists no contact data, its phone number is stored as a
                // single "phone" entry.
                if (note.phone.isNotEmpty() && note.contactData.isEmpty()) {
                    Log.d("CNP-CloudSync", "inserting CONTACT_DATA_TYPE_PHONE")
                    database.insertContactData(
                        ContactData(
                        contactOwnerId = newNoteId,
                        dataType = "phone",
                        dataValue = note.phone,
                        dataMeta = ""))
                }

                note.tags.forEach{tag ->
                    database.insertCrossReferenceByTagName(newNoteId, tag, false)
                }
            } else {
                updateMoreRecent(note, localNote)
            }
        }
    }

    /**
     * Compares the cloud lastupdate with the local editdate; the newer side overwrites the other.
     * When the two are equal, neither side changes. For example, cloud 2000 and local 2500 copies
     * local into the passed cloud note and uploads it.
     */
    suspend fun updateMoreRecent(note: Note, localNote: NoteWithTagsAndContactData) {
        when {
            note.lastupdate < localNote.note.editdate -> {
                //move all data to cloud
                val contactDataSync = arrayListOf<ContactDataCloud>()
                localNote.contactData.forEach { item ->
                    contactDataSync.add(ContactDataCloud(item.dataType, item.dataValue, item.dataMeta))
                }

                note.note = localNote.note.note
                note.pinned = localNote.note.pinned
                note.color = localNote.note.color
                note.lastupdate = localNote.note.editdate
                note.phone = localNote.note.number
                // The cloud tag list is replaced entirely with the local tag names.
                note.tags = arrayListOf<String>().apply { addAll(localNote.tags.map { tagItem -> tagItem.tagName })}
                note.title = localNote.note.title.trim()
                note.company = localNote.note.company.trim()
                note.name = localNote.note.name.trim()
                note.contactData = contactDataSync

                syncAPI.updateNote(note)
            }
            // The cloud copy is newer. Local fields are overwritten, cloud tags are linked by
            // name, and this branch removes no local tag.
            note.lastupdate > localNote.note.editdate -> {
                localNote.note.note = note.note
                localNote.note.pinned = note.pinned
                localNote.note.color = note.color
                localNote.note.editdate = note.lastupdate
                localNote.note.number = note.phone
                localNote.note.name = note.name.trim()
                localNote.note.title = note.title.trim()
                localNote.note.company = note.company.trim()
                database.updateNote(localNote.note)

                //insert tags
                note.tags.forEach{tag ->
                    database.insertCrossReferenceByTagName(localNote.note.id, tag, false)
                }

                //sync contactData
                val listToCompare =  arrayListOf<ContactDataCloud>()

                // If the cloud list is non-empty, each local entry missing from it is deleted and
                // the rest are kept. Each cloud entry not kept is then inserted. Example: local
                // {A,B}, cloud {B,C} deletes A, keeps B and inserts C. An empty cloud list keeps
                // all local entries. Matching uses equals on ContactDataCloud.
                localNote.contactData.forEach { item ->
                    if (note.contactData.size > 0 && !note.contactData.contains(ContactDataCloud(item.dataType, item.dataValue, item.dataMeta))) {
                        database.deleteContactData(item)
                    } else {
                        listToCompare.add(ContactDataCloud(item.dataType, item.dataValue, item.dataMeta))
                    }
                }

                note.contactData.forEach { item ->
                    if (!listToCompare.contains(ContactDataCloud(item.dataType, item.dataValue, item.dataMeta))) {
                        database.insertContactData(ContactData(
                            contactOwnerId = localNote.note.id,
                            dataType = item.dataType,
                            dataValue = item.dataValue,
                            dataMeta = item.dataMeta))
                    }
                }
            }
        }
    }

    /**
     * Returns success even when doSync caught an error, so WorkManager never retries; a failure
     * shows up only in the logs or, on manual runs, in a notification.
     */
    override suspend fun doWork(): Result {
        mContext = applicationContext
        auth = Firebase.auth
        initNotifications()

        // Only enqueueManualSync sets this flag; the periodic request passes empty Data, so
        // scheduled runs read false.
        val manualRun = inputData.getBoolean(manualRunArgKey, false)

        doSync(manualRun)

        return Result.success()
    }

    companion object {
        var manualRunArgKey = "MANUAL"
        var manualWorkTag = "CLOUD_SYNC_MANUAL"
        var scheduledWorkTag = "CLOUD_SYNC_SCHEDULE"
        val uniqueWorkName = "CloudSyncUniqueWork"

        /**
         * Cancels every request tagged for the periodic sync, whether pending or running.
         */
        fun cancelScheduledWork() {
            WorkManager.getInstance().cancelAllWorkByTag(scheduledWorkTag)
        }

        /**
         * Run once, on the first start of this version: drops the cloud sync work an earlier version
         * scheduled, so that start-up schedules it anew only when a subscription is stored.
         */
        fun migrate() {
            cancelScheduledWork()
        }

        /**
         * clearId is true when creating a note, so the request carries no id and
         * processInternalNote stores the id the server returns. Contact data values are trimmed,
         * as are name, company and title.
         */
        fun toCloudNote(databaseNote: NoteWithTagsAndContactData, clearId: Boolean = false) : Note {

            val noteData = arrayListOf<ContactDataCloud>()

            databaseNote.contactData.forEach { item ->
                noteData.add(ContactDataCloud(
                    item.dataType,
                    item.dataValue.trim(),
                    item.dataMeta))
            }

            val guid = if (clearId) null else databaseNote.note.firebaseGuid

            val noteTags = arrayListOf<String>()
            noteTags.addAll(databaseNote.tags.map{tag -> tag.tagName})

            val cloudNote = Note(
                    id = guid,
                    name = databaseNote.note.name.trim(),
                    company = databaseNote.note.company.trim(),
                    title = databaseNote.note.title.trim(),
                    phone = databaseNote.note.number,
                    note = databaseNote.note.note,
                    lastupdate = databaseNote.note.editdate,
                    color = databaseNote.note.color,
                    tags = noteTags,
                    contactData = noteData,
                    pinned = databaseNote.note.pinned)

            return cloudNote
        }

        /**
         * A null context enqueues nothing.
         */
        fun enqueueManualSync(context: Context?) {
            Log.d("CNP-CloudSync", "running cloud KEY_MANUALRUN_ARG sync service")

            val dataBuild = Data.Builder().putBoolean(manualRunArgKey, true).build()
            val myWork = OneTimeWorkRequestBuilder<CloudSync>()
                .addTag(manualWorkTag)
                .setInputData(dataBuild)
                .build()

            if (context != null) {
                Log.d("CNP-CloudSync", "WorkManager.enqueueUniqueWork")
                // REPLACE cancels any pending or running manual sync and starts this one; the
                // manual tag names it, as the periodic sync holds uniqueWorkName.
                WorkManager.getInstance(context).enqueueUniqueWork(
                    manualWorkTag,
                    ExistingWorkPolicy.REPLACE,
                    myWork
                )
            }
        }

        /**
         * The interval comes from Remote Config in minutes, with a fallback of 30 if reading it
         * throws. WorkManager raises any value below its 15-minute minimum to that minimum.
         */
        fun schedulePeriodicSync(context: Context, existingPeriodicPolicy: ExistingPeriodicWorkPolicy) {
            Log.d("CNP-CloudSync", "scheduling cloud sync periodic work")

            var interval : Long
            try {
                val remoteConfig = Firebase.remoteConfig

                remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

                interval = remoteConfig.getLong("cloud_sync_interval")
            }  catch (exception: Exception) {
                interval = 30
                exception.printStackTrace()
            }
            Log.d("CNP-CloudSync", "cloud_sync_interval: $interval")

            val dataBuild = Data.Builder().build()

            // Periodic runs wait for a connected network and a battery that is not low; the manual
            // request sets no constraints.
            val constraints: Constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build()

            val syncWork = PeriodicWorkRequestBuilder<CloudSync>(interval, TimeUnit.MINUTES)
                .addTag(scheduledWorkTag)
                .setInputData(dataBuild)
                .setConstraints(constraints)
                .build()

            // The caller's policy decides whether an existing periodic sync under this name is
            // kept or replaced.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                uniqueWorkName,
                existingPeriodicPolicy,
                syncWork
            )
        }
    }

}
