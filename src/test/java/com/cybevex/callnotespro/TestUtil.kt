package com.cybevex.callnotespro

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.cybevex.callnotespro.db.NotesDatabase
import com.cybevex.callnotespro.db.DatabaseHelper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Closes and forgets the open database singletons (the app's start opened them), so that the next
 * use opens the file anew. AppTestRunner does the same before each test.
 */
fun resetDatabase() {
    for ((owner, name) in listOf(NotesDatabase::class.java to "instance", DatabaseHelper::class.java to "dbHandler")) {
        val field = owner.getDeclaredField(name)
        field.isAccessible = true
        when (val open = field.get(null)) { is androidx.room.RoomDatabase -> open.close(); is AutoCloseable -> open.close() }
        field.set(null, null)
    }
}

/** Runs [block] off the main thread, as the app does its database work, and returns its result. */
fun <T> io(block: suspend () -> T): T = kotlinx.coroutines.runBlocking(kotlinx.coroutines.Dispatchers.IO) { block() }

/** Runs the main looper until [done] holds: the app's work hops between background threads and main. */
fun waitFor(what: String = "it", done: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out waiting for $what")
}

/** MainActivity as the launcher starts it. */
fun startMainActivity(): MainActivity = launchMainActivity().get()

/** The same, with its controller (to recreate or destroy it). */
fun launchMainActivity(): ActivityController<MainActivity> {
    val app = ApplicationProvider.getApplicationContext<Application>()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return Robolectric.buildActivity(MainActivity::class.java, launch).setup()
}
