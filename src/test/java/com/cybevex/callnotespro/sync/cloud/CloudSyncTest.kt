package com.cybevex.callnotespro.sync.cloud

import com.cybevex.callnotespro.AppTestRunner
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import app.notes.ContactData
import app.notes.NoteRecord
import app.notes.NoteTagRepository
import billing.SubscriptionStore
import cloudserver.CloudSyncServer
import com.cybevex.callnotespro.io
import com.cybevex.callnotespro.resetDatabase
import com.google.firebase.auth.GoogleAuthProvider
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(AppTestRunner::class)
class CloudSyncTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private val server = CloudSyncServer()
    private val repo = NoteTagRepository(app)
    private val user = "ann@example.com"

    @Before
    fun setUp() {
        // What the device gives: WorkManager started (Robolectric runs no androidx.startup provider),
        // a validated network and a battery that is not low.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100))
        resetWorkManager()
        WorkManager.initialize(app, Configuration.Builder().build())

        prefs.edit().putString("cloudSyncServerUrl", server.url).putString("cloudSyncWorkServerUrl", server.url).commit()
        Firebase.auth.signInWithCredential(GoogleAuthProvider.getCredential(user, null))
        SubscriptionStore.saveSubscription(app, "order-1", "purchase-1", "cloud_subs_1month", false)
    }

    @After
    fun tearDown() {
        server.close()
        resetDatabase()
        resetWorkManager()
    }

    @Test
    fun syncNowUploadsLocalNotesAndDownloadsTheServersOnes() {
        server.markPaid("purchase-1")
        addNote("Ann", "+15550001", "likes tea", "vip")
        addNote("Bob", "+15550002", "call after 5", "supplier")
        server.addNote(user, Json.parseToJsonElement("""{"name":"Carol","phone":"+15550003","note":"from the tablet",
            "lastupdate":"1000","color":"","tags":["family"],"pinned":false,
            "contactData":[{"dataType":"phone","dataValue":"+15550003"}]}""").jsonObject)

        syncNow()

        val onServer = server.notes(user).associateBy { it["name"]!!.jsonPrimitive.content }
        assertEquals(setOf("Ann", "Bob", "Carol"), onServer.keys)
        assertEquals("""["vip"]""", onServer["Ann"]!!["tags"].toString())
        assertEquals("""[{"dataType":"phone","dataValue":"+15550002"}]""", onServer["Bob"]!!["contactData"].toString())
        val local = io { repo.getTags(false) }.associateBy { it.note.name }
        assertEquals(setOf("Ann", "Bob", "Carol"), local.keys)
        assertEquals("from the tablet", local["Carol"]!!.note.note)
        assertEquals(listOf("family"), local["Carol"]!!.tags.map { it.tagName })
        assertEquals(listOf("+15550003"), local["Carol"]!!.contactData.map { it.dataValue })
        assertTrue(local.values.all { it.note.firebaseGuid.isNotEmpty() })
    }

    @Test
    fun anEditedNoteIsUpdatedOnTheServerAndADeletedOneDeletedThere() {
        server.markPaid("purchase-1")
        val id = addNote("Ann", "+15550001", "likes tea", "vip")
        syncNow()

        val note = io { repo.getNoteById(id) }!!
        io { repo.updateNote(note.copy(note = "now prefers coffee", editdate = "${System.currentTimeMillis() + 1000}")) }
        syncNow()
        assertEquals("now prefers coffee", server.notes(user).single()["note"]!!.jsonPrimitive.content)

        io { repo.deleteNote(repo.getNoteById(id)!!) }
        awaitWork { it.getWorkInfosByTag("CLOUD_SYNC_JOB_TAG").get() }
        assertEquals(emptyList<Any>(), server.notes(user))
    }

    @Test
    fun anUnpaidPurchaseClearsTheSubscriptionAndStopsThePeriodicSync() {
        addNote("Ann", "+15550001", "likes tea", "vip")
        CloudSync.schedulePeriodicSync(app, ExistingPeriodicWorkPolicy.KEEP)

        val work = awaitWork { it.getWorkInfosByTag(CloudSync.scheduledWorkTag).get() }
        assertEquals(WorkInfo.State.CANCELLED, work.single().state)
        assertEquals("", prefs.getString("premiumSubsToken", null))
        assertEquals(emptyList<Any>(), server.notes(user))
    }

    private fun addNote(name: String, phone: String, text: String, tag: String): Long = io {
        val id = repo.insertNote(NoteRecord(number = phone, name = name, note = text))
        repo.insertCrossReference2(id, tag)
        repo.insertContactData(ContactData(contactOwnerId = id, dataType = "phone", dataValue = phone))
        id
    }

    private fun syncNow() {
        CloudSync.enqueueManualSync(app)
        awaitWork { it.getWorkInfosForUniqueWork(CloudSync.uniqueWorkName).get() }
    }

    /** WorkManager is a static too: forget the one of an earlier test, so that this test starts its own. */
    private fun resetWorkManager() {
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    /** Runs the main looper until the work has run and finished (a periodic one: was cancelled). */
    private fun awaitWork(query: (WorkManager) -> List<WorkInfo>): List<WorkInfo> {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            val work = query(WorkManager.getInstance(app))
            if (work.isNotEmpty() && work.all { it.state.isFinished }) return work
            Thread.sleep(50)
        }
        throw AssertionError("work did not finish: ${query(WorkManager.getInstance(app))}")
    }
}
