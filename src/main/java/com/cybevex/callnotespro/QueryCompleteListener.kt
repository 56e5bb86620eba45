/*
 * Handles the finished cloud query for one user's notes. On success it starts a coroutine on the
 * main thread that gathers every cloud document id, compares each cloud note by last-edit time
 * with the local row that has the same id, and then uploads the local notes whose id is not among
 * the cloud ids. Database reads and writes run on the IO dispatcher. Cloud writes start without
 * waiting, and their results are only logged. onComplete returns as soon as the coroutine is
 * launched, so the merge outlasts the caller's wait.
 */
package com.cybevex.callnotespro

import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import com.cybevex.callnotespro.db.NoteRecord
import com.cybevex.callnotespro.db.NotesDatabase
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Merges the cloud notes into the local database, then uploads the local notes.
internal class QueryCompleteListener(private val database: NotesDatabase, private val firestore: FirebaseFirestore, private val userId:String, private val notes: List<NoteRecord>, private val auth: FirebaseAuth): OnCompleteListener<QuerySnapshot?> {
    override fun onComplete(task: Task<QuerySnapshot?>) {

        if (task.isSuccessful) {
            GlobalScope.launch(Dispatchers.Main) {
                // The ids are gathered before any merging so the upload loop can skip the notes
                // that the cloud already holds.
                var firebaseNotesIDs = ArrayList<String>()
                for (document in task.result!!) {
                    firebaseNotesIDs.add(document.id)
                }
                for (document in task.result!!) {
                    Log.d("CNP-CloudFilestoreSync", "Processing note: " + document.id + " => " + document.data)
                    val dbnote = withContext(Dispatchers.IO) {
                        database.noteDao().getById(document.id)
                    }

                    // The cloud time becomes epoch milliseconds as a string, the form editdate
                    // uses, so both sides compare through toLong(); a document without updated
                    // throws here.
                    val firebasedate = document.getTimestamp("updated")!!.toDate().time.toString()
                    Log.d("CNP-CloudFilestoreSync", "Firebase update date: $firebasedate ")

                    // The row is inserted under the cloud document id, so later syncs find it by
                    // getById.
                    if(dbnote==null){
                        //- если записи в БД нет, нужно добавить ее в БД
                        val note = NoteRecord()
                        Log.d("CNP-CloudFilestoreSync","No such note in the database. Creating new note. Note date: $firebasedate")
                        // A missing field reads as null, and toString() then stores the text
                        // "null".
                        note.number = document.get("number").toString()
                        note.note = document.get("note").toString()
                        note.id = document.id
                        note.editdate = "$firebasedate"
                        // A failed insert is printed and skipped, and the loop goes on to the next
                        // document.
                        try {
                            withContext(Dispatchers.IO){
                                database.noteDao().insert(note)
                            }
                        }catch (e:Exception){
                            e.printStackTrace()
                        }
                    }else{
                        Log.d("CNP-CloudFilestoreSync", "Note exist.")
                        //- если запись есть, нужно сравнить даты последнего обновления
                        // если дата из БД больше, чем дата в Firebase, то нужно обновить Firebase.
                        //если в БД дата меньше, то нужно обновить БД из Firebase
                        if(firebasedate.toLong() > dbnote.editdate.toLong()){
                            Log.d("CNP-CloudFilestoreSync","cloud have newer version, update db. Firebase: $firebasedate; DB date: ${dbnote.editdate}")
                            dbnote.note = document.get("note").toString()
                            dbnote.number = document.get("number").toString()
                            dbnote.editdate = "$firebasedate"
                            withContext(Dispatchers.IO){
                                database.noteDao().update(dbnote)
                            }
                        }else if(firebasedate.toLong() < dbnote.editdate.toLong()){
                            Log.d("CNP-CloudFilestoreSync","app have newer version, update cloud. Firebase: $firebasedate; DB date: ${dbnote.editdate}")
                            val firebaseNote = HashMap<String, Any?>()
                            firebaseNote["number"] = dbnote.number
                            firebaseNote["note"] = dbnote.note
                            // The milliseconds are wrapped in a Date so Firestore keeps a
                            // timestamp that getTimestamp can read back.
                            firebaseNote["updated"] = Date(dbnote.editdate.toLong())
                            val ref = firestore.collection("userdata/$userId/notes")
                            // set() replaces the whole document under the same id, and this write
                            // does not include the userid field.
                            val addNoteTask = ref.document(document.id).set(firebaseNote)
                            addNoteTask.addOnSuccessListener(UpdateSuccessListener)
                            addNoteTask.addOnFailureListener(UpdateFailureListener)
                        } else{
                            Log.d("CNP-CloudFilestoreSync","no need to update.")
                        }
                    }
                }
                // notes was read before the merge, so it holds the local rows as they were then.
                // Rows already in the cloud (merged above) are skipped; the rest are uploaded.
                for( note in notes){
                    // Any note whose id matched a cloud document was already handled by the merge
                    // loop above.
                    if (firebaseNotesIDs.contains(note.id)) continue
                    val firebaseNote = HashMap<String, Any?>()
                    firebaseNote["number"] = note.number
                    firebaseNote["note"] = note.note
                    firebaseNote["userid"] = auth.uid.toString()

                    firebaseNote["updated"] = Date(note.editdate.toLong())
                    // add() creates a new document with a generated id for every note not yet in
                    // the cloud.
                    val addNoteTask = firestore.collection("userdata/$userId/notes").add(firebaseNote)
                    // After the cloud assigns its id, the note takes that id and is written back
                    // on the IO dispatcher, so the next sync matches it by id.
                    addNoteTask.addOnSuccessListener{ documentReference ->
                        Log.d("CNP-CloudFilestoreSync", "note successfully added to cloud:" + documentReference.id)
                        GlobalScope.launch(Dispatchers.IO) {
                            note.id = documentReference.id
                            database.noteDao().update(note)
                        }
                    }
                    addNoteTask.addOnFailureListener(AddFailureListener)
                }
            }
        }else {
            // When the query fails, nothing is merged or uploaded in this run.
            Log.d("CNP-CloudFilestoreSync", "Error getting documents: ", task.getException())
        }
    }
}
