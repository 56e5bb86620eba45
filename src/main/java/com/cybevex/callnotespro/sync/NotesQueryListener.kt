/*
 * Reconciles the user's Firestore notes with the local notes once the cloud query completes, in
 * three passes. It first collects every cloud document ID. Next, for each cloud document it finds
 * the local note by cloudId: a missing note is inserted, and an existing one has its editdate
 * compared with the document's "updated" time, both in epoch milliseconds, so that the older side
 * is overwritten. Finally, each local note whose cloudId matches no cloud document is added to
 * Firestore, and AddSuccessListener writes the new ID back. Database calls switch to
 * Dispatchers.IO inside a Main-dispatched coroutine.
 */
package com.cybevex.callnotespro.sync

import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import com.cybevex.callnotespro.db.Note
import com.cybevex.callnotespro.db.NotesDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Date

/**
 * notes is the local list read before the query, so notes inserted during the cloud pass are not
 * re-uploaded in the final pass.
 */
class NotesQueryListener(
    private val database: NotesDatabase,
    private val firestore: FirebaseFirestore,
    private val uid: String,
    private val notes: List<Note>,
    private val auth: FirebaseAuth
) : OnCompleteListener<QuerySnapshot> {

    override fun onComplete(task: Task<QuerySnapshot>) {
        if (task.isSuccessful) {
            // The coroutine runs in GlobalScope, so onComplete returns at once and the
            // reconciliation outlives the worker's wait.
            GlobalScope.launch(Dispatchers.Main) {
                val firebaseNotesIDs = ArrayList<String>()

                // result is non-null here because the task succeeded; the IDs are gathered first
                // so the final pass can skip already-synced notes.
                for (document in task.result!!) {
                    firebaseNotesIDs.add(document.id)
                }
                for (document in task.result!!) {
                    Log.d("CNP-CloudFilestoreSync", "Processing note: ${document.id} => ${document.data}")
                    //Check if note exist in DB
                    var note: Note? = withContext(Dispatchers.IO) {
                        database.noteDao().getNoteByCloudId(document.id)
                    }
                    // A document without an "updated" timestamp throws here and stops the
                    // remaining processing in this coroutine.
                    val updateData = document.getTimestamp("updated")!!.toDate().time.toString()
                    Log.d("CNP-CloudFilestoreSync", "Firebase update date: ${updateData} ")
                    // No local note carries this document's ID, so the cloud copy becomes a new
                    // local note with the cloud time as its editdate.
                    if (note == null) {
                        note = Note()
                        Log.d("CNP-CloudFilestoreSync", "No such note in the database. Creating new note. Note date: ${updateData}")
                        // A missing field becomes the string "null", since toString is called on a
                        // null value.
                        note!!.number = document.get("number").toString()
                        note!!.note = document.get("note").toString()
                        note!!.cloudId = document.id
                        note!!.editdate = updateData
                        // A failed insert is only printed, and processing moves on to the next
                        // document.
                        try {
                            withContext(Dispatchers.IO) {
                                database.noteDao().insertNote(note!!)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {//if note exist
                        Log.d("CNP-CloudFilestoreSync", "Note exist.")
                        //Compare versions and update db if needed
                        if (updateData.toLong() > note!!.editdate.toLong()) {
                            // Example: cloud 1700000005000 against local "1700000000000" means the
                            // cloud is newer, so its text, number and time overwrite the local
                            // note.
                            Log.d(
                                "CNP-CloudFilestoreSync",
                                "cloud have newer version, update db. Firebase: $updateData; DB date: ${note!!.editdate}"
                            )
                            note!!.note = document.get("note").toString()
                            note!!.number = document.get("number").toString()
                            note!!.editdate = updateData
                            withContext(Dispatchers.IO) {
                                database.noteDao().update(note)
                            }
                        } else if (updateData.toLong() < note!!.editdate.toLong()) {
                            // Example: cloud 1700000000000 against local "1700000005000" means the
                            // local edit is newer and is pushed to the same cloud document; equal
                            // times change nothing.
                            Log.d(
                                "CNP-CloudFilestoreSync",
                                "app have newer version, update cloud. Firebase: $updateData; DB date: ${note!!.editdate}"
                            )
                            // This map shadows the outer note, but its initializer still reads the
                            // outer Note because the new name is not yet in scope.
                            val note = hashMapOf(
                                "number" to note!!.number,
                                "note" to note!!.note,
                                "updated" to Date(note!!.editdate.toLong())
                            )
                            val userNotes = firestore.collection("userdata/$uid/notes")
                            val docRef = userNotes.document(document.id)
                            // set replaces the whole document with just these three fields, and
                            // the result is only logged by the shared listeners.
                            docRef.set(note)
                                .addOnSuccessListener(UpdateSuccessListener)
                                .addOnFailureListener(UpdateFailureListener)
                        } else {
                            Log.d("CNP-CloudFilestoreSync", "no need to update.")
                        }
                    }
                }
                //add local notes to the firestore, those not there yet
                for (note in notes) {
                    // Any local note whose cloudId is not among the cloud IDs, including one never
                    // uploaded, is added as a new document.
                    if (firebaseNotesIDs.contains(note.cloudId)) continue
                    val tmpNote = hashMapOf(
                        "number" to note.number,
                        "note" to note.note,
                        "userid" to auth.uid.toString(),
                        "updated" to Date(note.editdate.toLong()),
                    )
                    // add lets Firestore generate the document ID, which AddSuccessListener then
                    // saves into the local note.
                    firestore.collection("userdata/$uid/notes")
                        .add(tmpNote)
                        .addOnSuccessListener(AddSuccessListener(database, note))
                        .addOnFailureListener(AddFailureListener)
                }
            }
        } else {
            // A failed query is only logged here; the worker sees the same failure through its
            // Tasks.await.
            Log.d("CNP-CloudFilestoreSync", "Error getting documents: ", task.exception)
        }
    }
}
