/*
 * Backs up notes (each with its tags and contact data) and reminders to a JSON file holding a
 * "clients" array and a "reminders" array, and restores them from a file path or a content Uri.
 * Export builds the whole document in memory with org.json and writes it in one go. Import streams
 * the JSON with Gson's JsonReader: readBackup fills the clients and reminders lists, then
 * parseData inserts them through the database and repository. A restore that reports no error then
 * queues a background cache job through WorkManager.
 */
package com.cybevex.callnotespro

import android.content.Context
import android.database.sqlite.SQLiteConstraintException
import android.net.Uri
import android.util.Log
import androidx.work.Constraints
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.notes.ContactData
import app.notes.NoteRecord
import app.notes.NoteTagRepository
import app.notes.NoteWithTagsAndContactData
import app.notes.Reminder
import app.notes.Tag
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.stream.JsonReader
import com.cybevex.callnotespro.db.NotesDatabase
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader
import java.util.Date

/**
 * One instance holds the lists parsed during an import, so the database inserts in parseData read
 * whatever readBackup has added to them.
 */
class BackupRestore(val context: Context) {

    private var logTag = "CNP-BackupRestore"
    /**
     * Filled by readBackup and read by parseData; the shown code only appends to it.
     */
    val clients: ArrayList<NoteWithTagsAndContactData> = ArrayList()
    val reminders: ArrayList<Reminder> =  ArrayList()
    /**
     * Nullable, so every database call below uses safe calls and is skipped when no database is
     * returned.
     */
    var database: NotesDatabase? = NotesDatabase.getDatabase(context)
        private set
    val crashlytics = FirebaseCrashlytics.getInstance()

    private val repository: NoteTagRepository = NoteTagRepository(context.applicationContext as CallNotesApp)


    /**
     * Parsing finishes before the first insert, so a malformed file throws here before any row is
     * written. A database error other than a constraint failure stops the loop and leaves the
     * notes inserted so far in place.
     */
    private suspend fun parseData(reader: JsonReader, alarms: Boolean) {
        readBackup(reader)
        for (client in clients) {
            // A note whose id is still on the device is refused (INSERT OR FAIL) and skipped.
            val clientId = try { database?.notesDao?.insertNote(client.note) } catch (e: SQLiteConstraintException) { -1L }

            // A null id (no database) or -1 (a refused duplicate) skips the tags and contact data,
            // so they are never attached to a note that already existed.
            if(clientId != null && clientId != -1L) {
                // Tags are linked by name only; the tagId read from the file is not used here.
                client.tags.forEach {
                    repository.insertCrossReferenceByTagName(clientId, it.tagName)
                }
                client.contactData.forEach {
                    // Sets the owner to the row id the insert returned, whatever owner
                    // readContactData gave it. This matters when "contactData" came before "id" in
                    // the JSON object, which leaves the parsed owner at -1.
                    it.contactOwnerId = clientId
                    repository.insertContactData(it)
                }
            }
        }
        // Reminders are restored, and alarms rescheduled, only when the caller asks for it.
        // Otherwise the parsed reminders are left unused.
        if(alarms){
            reminders.forEach {
                runBlocking {
                    database?.reminderDao?.insert(it)
                }
            }
            scheduleAlarm(context)
        }
        reader.close()
    }

    /**
     * Cancelling by the shared tag before enqueuing keeps at most one queued cache job from this
     * code, even after several imports.
     */
    private fun scheduleCacheWork() {
        // cancel previously queued cache work
        WorkManager.getInstance().cancelAllWorkByTag("CACHE_JOB_TAG")
        Log.d(logTag, "running cache work job")
        // No constraints are set, so the job may run as soon as WorkManager allows.
        val constraints: Constraints = Constraints.Builder()
            .build()

        val integrityWorkRequest: OneTimeWorkRequest = OneTimeWorkRequest.Builder(InAppCacheWorker::class.java)
            .addTag("CACHE_JOB_TAG")
            .setConstraints(constraints)
            .build()

        WorkManager.getInstance()
            .enqueue(integrityWorkRequest)
    }

    /**
     * Returns true only when every byte was written and flushed. Failure to create the file or any
     * IOException returns false.
     */
    private fun writeFile(filepath: String, content: String): Boolean {
        val file = File( filepath)
        // Creates any missing folders, so an export can target a new subdirectory.
        file.parentFile.mkdirs()
        if (!file.exists()) {
            try {
                file.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
                return false
            }
        }


        val bytes = content.toByteArray()

        var fos: FileOutputStream? = null
        try {
            // FileOutputStream without append mode truncates an existing file, so a previous
            // backup at the same path is fully replaced.
            fos = FileOutputStream(file)
            fos.write(bytes)
            fos.flush()
            fos.close()
            return true
        } catch (e: IOException) {
            crashlytics.recordException(e)
            e.printStackTrace()
        } finally {
            fos?.close()
        }
        return false
    }

    /**
     * Builds the complete JSON in memory before writing, so a JSONException on any item returns
     * false and no file is written at all. The key names here must match those read back in
     * readClient, readTag, readContactData and readReminder.
     */
    fun exportToFile(filename:String):Boolean {

        val notesData: List<NoteWithTagsAndContactData>? = repository.getFullNotes(false)
        val remindersData: List<Reminder>? = database?.reminderDao?.getAll()
        val jsonObject = JSONObject()
        val clientsArray = JSONArray()
        val remindersArray = JSONArray()

        if (notesData != null) {
            for(item in notesData){
                val jsonClient = JSONObject()
                val tagsArray = JSONArray()
                val contactsArray = JSONArray()
                try { // adding fields to json object
                    // The note id is exported and restored as-is, so an import into a device that
                    // already has that id is refused for that note.
                    jsonClient.put("id", item.note.id)
                    jsonClient.put("phone", item.note.number)
                    jsonClient.put("note", item.note.note)
                    jsonClient.put("lastupdate", item.note.editdate)
                    jsonClient.put("color", item.note.color)
                    jsonClient.put("pinned", item.note.pinned)
                    jsonClient.put("privateNote", item.note.privateNote)
                    // org.json drops a key whose value is null, and readClient then keeps its
                    // default for that field.
                    jsonClient.put("name", item.note.name)
                    jsonClient.put("company", item.note.company)
                    jsonClient.put("title", item.note.title)
                    jsonClient.put("cloudSyncId", item.note.firebaseGuid)
                    for (tagItem in item.tags) {
                        val obj1 = JSONObject()
                        obj1.put("tagId", tagItem.tagId)
                        obj1.put("tagName", tagItem.tagName)
                        tagsArray.put(obj1)
                    }
                    jsonClient.put("tags", tagsArray)
                    // The owner id of contact data is not written. On import it is set from the
                    // newly inserted note id.
                    for (contactItem in item.contactData) {
                        val obj1 = JSONObject()
                        obj1.put("dataType", contactItem.dataType)
                        obj1.put("dataValue", contactItem.dataValue)
                        obj1.put("dataMeta", contactItem.dataMeta)
                        obj1.put("dataPrimary", contactItem.dataPrimary)
                        contactsArray.put(obj1)
                    }
                    jsonClient.put("contactData", contactsArray)
                    clientsArray.put(jsonClient)
                } catch (e: JSONException) {
                    crashlytics.recordException(e)
                    e.printStackTrace()
                    return false
                }
            }
        }

            // Reminder timestamps are written as numbers, and readReminder reads them back with
            // nextLong.
            if (remindersData != null) {
                for (item in remindersData) {
                    val jsonReminder = JSONObject()
                    try { // adding fields to json object
                        jsonReminder.put("id", item.reminderId)
                        jsonReminder.put("phone", item.number)
                        jsonReminder.put("remind_plan_date", item.remindPlanDate)
                        jsonReminder.put("remind_actual_date", item.remindActualDate)
                        jsonReminder.put("note", item.note)
                        jsonReminder.put("type", item.type)
                        jsonReminder.put("active", item.isActive)
                        jsonReminder.put("recurring", item.isRecurring)
                        jsonReminder.put("recurring_option", item.recurringOption)
                        jsonReminder.put("created_date", item.createdDate)
                        remindersArray.put(jsonReminder)
                    } catch (e: JSONException) {
                        crashlytics.recordException(e)
                        e.printStackTrace()
                        return false
                    }
                }
            }
        try{
            jsonObject.put("clients", clientsArray)
            jsonObject.put("reminders", remindersArray)
        }
        catch (e: JSONException) {
            crashlytics.recordException(e)
            e.printStackTrace()
            return false
        }
        // The result of the export is that of the file write: false if the file could not be
        // created or written.
        return writeFile(filename, jsonObject.toString())
    }

    /**
     * Returns an empty string on success, and only then queues the cache job. A missing file
     * returns a message prefixed "IO Error: ERROR: ". Any other exception returns "ERROR: " plus
     * its message; a null message still gives a non-empty result.
     */
    suspend fun importFromFile(file:String, alarms: Boolean): String {
        var returnMessage = ""
        try {
            val reader = JsonReader(FileReader(file))
            // use closes the reader and the underlying FileReader even if parsing throws.
            reader.use { parseData(it, alarms) }
        } catch (e: FileNotFoundException) {
            returnMessage = "ERROR: " + e.localizedMessage
            crashlytics.recordException(e)
            e.printStackTrace()
            return "IO Error: $returnMessage"
        } catch (e: Exception) {
            returnMessage = "ERROR: " + e.localizedMessage
            crashlytics.recordException(e)
            e.printStackTrace()
        }
        if (returnMessage == "")
            scheduleCacheWork()
        return returnMessage
    }

    /**
     * Same result rule as importFromFile, but every failure, including an unreadable Uri, gives a
     * plain "ERROR: " message.
     */
    suspend fun importFromUri(uri: Uri, alarms: Boolean): String {
        var returnMessage = ""
        try {
            val inputStream: InputStream? = context.contentResolver.openInputStream(uri)
            // If openInputStream returns null, reading fails and the exception is caught below as
            // an import error.
            val bufferedReader = BufferedReader(InputStreamReader(inputStream))
            val jsonBuilder = StringBuilder()
            // Lines are joined without separators. This is harmless for JSON, because a line break
            // can only be whitespace between tokens.
            bufferedReader.forEachLine { jsonBuilder.append(it) }

            inputStream?.close()
            val jsonObject: String? = jsonBuilder.toString()
            if (jsonObject != null) {
                val jsonReader = JsonReader(StringReader(jsonObject))
                // The whole stream is in memory by now. An empty source makes the first
                // beginObject in readBackup throw, which is reported as an error.
                parseData(jsonReader, alarms)
            }

        } catch (e: Exception) {
            returnMessage = "ERROR: " + e.localizedMessage
            crashlytics.recordException(e)
            e.printStackTrace()
        }
        if (returnMessage == "")
            scheduleCacheWork()
        return returnMessage
    }


    /**
     * Missing keys keep their defaults: empty strings and false. Unknown keys are skipped, so
     * extra fields do not break parsing. A JSON null in a string field makes nextString throw and
     * fails the whole import.
     */
    fun readContactData(reader: JsonReader, ownerId: Long): ContactData {
        reader.beginObject()
        var dataType = ""
        var dataValue = ""
        var dataMeta = ""
        var dataPrimary = false
        while (reader.hasNext()) {
            val name = reader.nextName()
            when (name) {
                "dataValue" -> {
                    dataValue = reader.nextString()
                }
                "dataType" -> {
                    dataType = reader.nextString()
                }
                "dataMeta" -> {
                    dataMeta = reader.nextString()
                }
                "dataPrimary" -> {
                    dataPrimary = reader.nextBoolean()
                }
                else -> {
                    reader.skipValue()
                }
            }
        }

        reader.endObject()
        return ContactData(
            contactOwnerId = ownerId,
            dataType = dataType,
            dataValue = dataValue,
            dataMeta = dataMeta,
            dataPrimary = dataPrimary
        )
    }

    /**
     * Only the two top-level arrays are read, in either order. Anything else is skipped. A missing
     * array adds nothing to its list.
     */
    fun readBackup(reader: JsonReader) {
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            if (name == "clients") {
                reader.beginArray()
                while (reader.hasNext()) {
                    clients.add(readClient(reader))
                }
                reader.endArray()
            }
            else if (name == "reminders") {
                reader.beginArray()
                while (reader.hasNext()) {
                    reminders.add(readReminder(reader))
                }
                reader.endArray()
            }
            else {
                reader.skipValue()
            }
        }
    }

    /**
     * Fields absent from the object keep the defaults below. For example, a client without "id"
     * keeps -1, and one without "lastupdate" gets the current time in milliseconds as a string.
     */
    fun readClient(reader: JsonReader): NoteWithTagsAndContactData {

        // initialize data
        var id: Long = -1
        var number = ""
        var note = ""
        var color = ""
        var editdate: String = Date().time.toString()
        var pinned = false
        var privateNote = false
        var name = ""
        var company = ""
        var title = ""
        var cloudSyncId = ""

        val tags = ArrayList<Tag>()
        val contactDataList = ArrayList<ContactData>()

        reader.beginObject()
        while (reader.hasNext()) {
            val name1 = reader.nextName()
            when (name1) {
                "id" -> {
                    id = reader.nextLong()
                }
                "phone" -> {
                    number = reader.nextString()
                }
                "note" -> {
                    note = reader.nextString()
                }
                "tags" -> {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        tags.add(readTag(reader))
                    }
                    reader.endArray()
                }
                "contactData" -> {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        // Uses the id read so far, so it is -1 if "id" appears later in the
                        // object. parseData replaces the owner after insertion.
                        contactDataList.add(readContactData(reader, id))
                    }
                    reader.endArray()
                }
                "color" -> {
                    color = reader.nextString()
                }
                "lastupdate" -> {
                    editdate = reader.nextString()
                }
                "pinned" -> {
                    pinned = reader.nextBoolean()
                }
                "privateNote" -> {
                    privateNote = reader.nextBoolean()
                }
                "name" -> {
                    name = reader.nextString()
                }
                "company" -> {
                    company = reader.nextString()
                }
                "title" -> {
                    title = reader.nextString()
                }
                "cloudSyncId" -> {
                    cloudSyncId  = reader.nextString()
                }
                else -> {
                    reader.skipValue()
                }
            }
        }
        reader.endObject()


        // The fields are copied onto a fresh NoteRecord, so anything NoteRecord holds beyond these
        // keeps its own default.
        val mClient = NoteRecord()
        mClient.id = id
        mClient.number = number
        mClient.note = note
        mClient.color = color
        mClient.editdate = editdate
        mClient.pinned = pinned
        mClient.privateNote = privateNote
        mClient.name = name
        mClient.company = company
        mClient.title = title
        mClient.firebaseGuid = cloudSyncId
        return NoteWithTagsAndContactData(mClient, tags, contactDataList)
    }

    /**
     * Keys absent from the file leave whatever Reminder() sets. The id is restored as-is when
     * present.
     */
    fun readReminder(reader: JsonReader): Reminder {
        val mReminder = Reminder()
        reader.beginObject()
        while (reader.hasNext()) {
            val name1 = reader.nextName()
            when (name1) {
                "id" -> {
                    mReminder.reminderId = reader.nextLong()
                }
                "phone" -> {
                    mReminder.number = reader.nextString()
                }
                "remind_plan_date" -> {
                    mReminder.remindPlanDate = reader.nextLong()
                }
                "remind_actual_date" -> {
                    mReminder.remindActualDate = reader.nextLong()
                }
                "note" -> {
                    mReminder.note = reader.nextString()
                }
                "type" -> {
                    // nextInt throws if the value is not a whole number that fits in an Int, and
                    // this aborts the import.
                    mReminder.type = reader.nextInt()
                }
                "active" -> {
                    mReminder.isActive = reader.nextBoolean()
                }
                "recurring" -> {
                    mReminder.isRecurring = reader.nextBoolean()
                }
                "recurring_option" -> {
                    mReminder.recurringOption = reader.nextString()
                }
                "created_date" -> {
                    mReminder.createdDate = reader.nextLong()
                }
                else -> {
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return mReminder
    }

    /**
     * A tag missing either key comes back with -1 or an empty name. parseData uses only the name.
     */
    fun readTag(reader: JsonReader): Tag {
        var tagId: Long = -1
        var tagName = ""

        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            if (name == "tagId") {
                tagId = reader.nextLong()
            } else if (name == "tagName") {
                tagName = reader.nextString()
            } else {
                reader.skipValue()
            }
        }
        reader.endObject()
        return Tag(tagId, tagName)
    }

}
