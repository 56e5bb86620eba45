package com.cybevex.callnotespro

import android.content.Context
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.cybevex.callnotespro.db.NotesDatabase

/**
 * Refreshes the contact link cached on every note (cached_contact_uri), as fillNoteContactLink
 * does for one note: after a restore, and once after an update of the app.
 */
class InAppCacheWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val dao = NotesDatabase.getDatabase(applicationContext)!!.notesDao
        dao.getAllNotes().forEach { note ->
            fillNoteContactLink(applicationContext, note)
            dao.updateNote(note)
        }
        return Result.success()
    }

    companion object {
        fun runNow() {
            val request = OneTimeWorkRequest.Builder(InAppCacheWorker::class.java)
                .addTag("CACHE_JOB_TAG")
                .build()
            @Suppress("DEPRECATION")
            WorkManager.getInstance().enqueue(request)
        }
    }
}
