/*
 * Handles a successful Firestore add of a local note by logging the new document ID, then, in a
 * background IO coroutine, storing that ID as the note's cloudId and updating its local database
 * row, so later syncs match it to that cloud document.
 */
package com.cybevex.callnotespro.sync

import android.util.Log
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentReference
import com.cybevex.callnotespro.db.Note
import com.cybevex.callnotespro.db.NotesDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AddSuccessListener(
    private val database: NotesDatabase,
    private val note: Note
) : OnSuccessListener<DocumentReference> {
    override fun onSuccess(document: DocumentReference) {
        Log.d("CNP-CloudFilestoreSync", "note successfully added to cloud:${document.id}")
        GlobalScope.launch(Dispatchers.IO) {
            note.cloudId = document.id
            database.noteDao().update(note)
        }
    }
}
