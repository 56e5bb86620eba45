/*
 * Runs cloud sync through the settings screen against a local CloudSyncServer. setUp fakes a
 * validated network and a charged battery, points both server-URL preferences at the local server
 * and opens the cloud sub-screen. Each test then signs in through the terms dialog and the account
 * chooser, stores a subscription and presses "Sync now"; syncNow and awaitWork poll WorkManager
 * until the tagged work has finished. Assertions compare the server's stored JSON notes with the
 * local repository. The order of subscribe and signIn matters, because a subscription already
 * stored at sign-in schedules the periodic sync, which two tests rely on.
 */
package com.cybevex.callnotespro.sync.cloud

import android.accounts.AccountManager
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.notes.ContactData
import app.notes.NoteRecord
import app.notes.NoteTagRepository
import billing.SubscriptionStore
import cloudserver.CloudSyncServer
import com.cybevex.callnotespro.AppTestRunner
import com.cybevex.callnotespro.R
import com.cybevex.callnotespro.SettingsActivity
import com.cybevex.callnotespro.io
import com.cybevex.callnotespro.settings.SettingsCloudFragment
import com.cybevex.callnotespro.waitFor
import com.cybevex.cnp.shared.cloud.sync.SyncAPI
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Cloud sync as the user runs it: Settings, "Cloud sync", sign in (terms, then the account chooser),
 * "Sync now"; against the server replacement on 127.0.0.1.
 */
@RunWith(AppTestRunner::class)
class CloudSyncTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private val server = CloudSyncServer()
    private val repo = NoteTagRepository(app)
    private val user = "ann@example.com"
    /**
     * The activity is built when the test instance is created, so setUp can open its cloud
     * sub-screen; tearDown destroys it.
     */
    private val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
    /**
     * Assigned in setUp, before any test method runs.
     */
    private lateinit var cloud: SettingsCloudFragment

    @Before
    fun setUp() {
        // What the device gives: a validated network and a battery that is not low.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // The shadow network starts without these capabilities, so both are added to the active
        // network.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100))

        // Both URLs point at the same local server; commit stores them before the cloud fragment
        // opens.
        prefs.edit().putString("cloudSyncServerUrl", server.url).putString("cloudSyncWorkServerUrl", server.url).commit()
        cloud = openCloudSettings(settings.get())
    }

    @After
    fun tearDown() {
        settings.destroy()
        Firebase.auth.signOut()
        server.close()
    }

    @Test
    fun syncNowUploadsLocalNotesAndDownloadsTheServersOnes() {
        signIn()
        subscribe(paid = true)
        addNote("Ann", "+15550001", "likes tea", "vip")
        addNote("Bob", "+15550002", "call after 5", "supplier")
        // A note already on the server for this user, with an old lastupdate of "1000", which sync
        // should bring down.
        server.addNote(user, Json.parseToJsonElement("""{"name":"Carol","phone":"+15550003","note":"from the tablet",
            "lastupdate":"1000","color":"","tags":["family"],"pinned":false,
            "contactData":[{"dataType":"phone","dataValue":"+15550003"}]}""").jsonObject)

        syncNow()

        // Keyed by name, so two notes with the same name would collapse into one entry; the key
        // set must be exactly the three names.
        val onServer = server.notes(user).associateBy { it["name"]!!.jsonPrimitive.content }
        assertEquals(setOf("Ann", "Bob", "Carol"), onServer.keys)
        assertEquals("""["vip"]""", onServer["Ann"]!!["tags"].toString())
        assertEquals("""[{"dataType":"phone","dataValue":"+15550002"}]""", onServer["Bob"]!!["contactData"].toString())
        val local = io { repo.getFullNotes(false) }.associateBy { it.note.name }
        assertEquals(setOf("Ann", "Bob", "Carol"), local.keys)
        assertEquals("from the tablet", local["Carol"]!!.note.note)
        assertEquals(listOf("family"), local["Carol"]!!.tags.map { it.tagName })
        assertEquals(listOf("+15550003"), local["Carol"]!!.contactData.map { it.dataValue })
        // Every local note must have been given a cloud guid by the sync.
        assertTrue(local.values.all { it.note.firebaseGuid.isNotEmpty() })
    }

    @Test
    fun aFirstSyncEndsWhenNotesAreDeletedOnAnotherDeviceMeanwhile() {
        signIn()
        subscribe(paid = true)
        // 51 notes: one more than the page of 50 that the hook's skip value marks.
        val ids = (1..51).map { server.addNote(user, Json.parseToJsonElement("""{"name":"N$it","note":"","lastupdate":"1000","color":"","tags":[],"pinned":false}""").jsonObject) }
        // one deleted after the count was taken: the second page comes back empty
        server.meanwhile = { path, query -> if (path == "/notes/list" && query["skip"] == "50") server.deleteNote(user, ids[0]) }

        syncNow()
        // Sync must end with the 50 notes of the first page, not fail or keep paging.
        assertEquals(50, io { repo.getFullNotes(false) }.size)
    }

    @Test
    fun editsGoBothWaysADeletedNoteIsDeletedThereAndThePeriodicSyncStays() {
        subscribe(paid = true)
        signIn() // with a stored subscription: the periodic sync is scheduled and runs at once
        // The periodic run is detected by the "lastSyncCloud" key appearing in the "cnpcloud"
        // preferences.
        waitFor("the periodic sync's first run") { app.getSharedPreferences("cnpcloud", 0).contains("lastSyncCloud") }
        val id = addNote("Ann", "+15550001", "likes tea", "vip")
        syncNow()

        val note = io { repo.getNoteById(id) }!!
        // The edit date is set 1 s ahead, so the local copy is newer than the cloud one.
        io { repo.updateNote(note.copy(note = "now prefers coffee", editdate = "${System.currentTimeMillis() + 1000}")) }
        syncNow()
        assertEquals("now prefers coffee", server.notes(user).single()["note"]!!.jsonPrimitive.content)

        // renamed on another device: the newer cloud copy's name and title come here
        val device2 = SyncAPI(server.url, user, "test")
        // lastupdate is set 2 s ahead, later than the local edit's 1 s, so the cloud copy is the
        // newer one on the next sync.
        io { device2.updateNote(device2.getNote(note.firebaseGuid)!!.apply { name = "Ann Lee"; title = "CTO"; lastupdate = "${System.currentTimeMillis() + 2000}" }) }
        syncNow()
        assertEquals("Ann Lee" to "CTO", io { repo.getNoteById(id)!! }.let { it.name to it.title })

        // After a local delete, the test waits for the work tagged "CLOUD_SYNC_JOB_TAG" to finish
        // and expects the server to hold no notes.
        io { repo.deleteNote(repo.getNoteById(id)!!) }
        awaitWork { it.getWorkInfosByTag("CLOUD_SYNC_JOB_TAG").get() }
        assertEquals(emptyList<Any>(), server.notes(user))
        // the manual syncs left the periodic one scheduled
        assertEquals(listOf(WorkInfo.State.ENQUEUED), WorkManager.getInstance(app).getWorkInfosByTag(CloudSync.scheduledWorkTag).get().map { it.state })
    }

    @Test
    fun anUnpaidPurchaseClearsTheSubscriptionAndStopsThePeriodicSync() {
        addNote("Ann", "+15550001", "likes tea", "vip")
        subscribe(paid = false)
        signIn() // signed in with a stored subscription: the screen schedules the periodic sync

        val work = awaitWork { it.getWorkInfosByTag(CloudSync.scheduledWorkTag).get() }
        // The purchase was never marked paid, so the periodic work must end cancelled, the stored
        // token must be emptied, and the local note must not be uploaded.
        assertEquals(WorkInfo.State.CANCELLED, work.single().state)
        assertEquals("", prefs.getString("premiumSubsToken", null))
        assertEquals(emptyList<Any>(), server.notes(user))
    }

    private fun openCloudSettings(activity: SettingsActivity): SettingsCloudFragment {
        // Finds the root screen, clicks the entry whose fragment is SettingsCloudFragment, then
        // idles so the replacement is committed.
        val root = activity.supportFragmentManager.findFragmentById(R.id.setttings_container) as PreferenceFragmentCompat
        (0 until root.preferenceScreen.preferenceCount).map { root.preferenceScreen.getPreference(it) }
            .first { it.fragment == SettingsCloudFragment::class.java.name }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The cast fails if the container still shows any other fragment.
        return activity.supportFragmentManager.findFragmentById(R.id.setttings_container) as SettingsCloudFragment
    }

    /** "Sign in", accept the terms, pick the Google account in the chooser. */
    private fun signIn() {
        // The first click shows the terms dialog; its positive button leads on to the account
        // chooser, started for a result.
        cloud.findPreference<Preference>("pref_key_cloud")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val chooser = shadowOf(settings.get()).nextStartedActivityForResult
        // Feeds back the chooser's result with the account name, as the system picker returns it.
        shadowOf(settings.get()).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, user))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The purchase stored as the subscription screen stores it; paid: the store confirmed it to the server. */
    private fun subscribe(paid: Boolean) {
        // The purchase id "purchase-1" is what markPaid uses to tie the server's paid state to
        // this stored purchase.
        SubscriptionStore.saveSubscription(app, "order-1", "purchase-1", "cloud_subs_1month", false)
        if (paid) server.markPaid("purchase-1")
    }

    private fun addNote(name: String, phone: String, text: String, tag: String): Long = io {
        // insertNote returns the new note's id, which the tag link and the contact data row need.
        val id = repo.insertNote(NoteRecord(number = phone, name = name, note = text))
        repo.insertCrossReferenceByTagName(id, tag)
        repo.insertContactData(ContactData(contactOwnerId = id, dataType = "phone", dataValue = phone))
        id
    }

    private fun syncNow() {
        cloud.findPreference<Preference>("pref_key_cloud_syncnow")!!.performClick()
        // Waits for all work under the manual tag, earlier manual syncs included, to reach a
        // finished state.
        awaitWork { it.getWorkInfosByTag(CloudSync.manualWorkTag).get() }
    }

    /** Runs the main looper until the work has run and finished (a periodic one: was cancelled). */
    private fun awaitWork(query: (WorkManager) -> List<WorkInfo>): List<WorkInfo> {
        // An empty result keeps the wait going; isFinished covers succeeded, failed and cancelled
        // work alike.
        waitFor("the work to finish") { query(WorkManager.getInstance(app)).let { work -> work.isNotEmpty() && work.all { it.state.isFinished } } }
        return query(WorkManager.getInstance(app))
    }
}
