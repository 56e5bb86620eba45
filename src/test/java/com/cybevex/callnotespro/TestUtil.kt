package com.cybevex.callnotespro

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.cybevex.callnotespro.db.NotesDatabase
import com.cybevex.callnotespro.db.DatabaseHelper
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric gives every test a new app and files, but statics live on: forget the database
 * singletons so the next test opens its own file.
 */
fun resetDatabase() {
    for ((owner, name) in listOf(NotesDatabase::class.java to "instance", DatabaseHelper::class.java to "dbHandler")) {
        val field = owner.getDeclaredField(name)
        field.isAccessible = true
        when (val open = field.get(null)) { is androidx.room.RoomDatabase -> open.close(); is AutoCloseable -> open.close() }
        field.set(null, null)
    }
}

/** Waits (running the main looper) until the LiveData has a value that satisfies [until]. */
fun <T> LiveData<T>.await(until: (T) -> Boolean = { true }): T {
    var last: T? = null
    val observer = Observer<T> { last = it }
    observeForever(observer)
    try {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            last?.let { if (until(it)) return it }
            Thread.sleep(20)
        }
        throw AssertionError("LiveData never got the expected value; last: $last")
    } finally {
        removeObserver(observer)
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
