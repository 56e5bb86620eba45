/*
 * Keeps the editing state of one call note: the note record, the text being edited and the note's
 * contact data entries (e-mails, phones, links). On creation it reads a contact id or phone number
 * from saved state. It then either loads the stored note, looks one up by phone, or starts a new
 * note seeded with that phone. Edits set a dirty flag, and saveClient writes on the IO dispatcher
 * only when something changed. A contactId of -1 marks a note not yet stored, which decides
 * whether contact entries are written at once or queued until the first save.
 */
package com.cybevex.callnotespro.viewmodel

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.text.format.DateFormat
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import app.notes.ContactData
import app.notes.NoteRecord
import app.notes.NoteTagRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Date

class SingleNoteViewModel(savedStateHandle: SavedStateHandle, mRepository: NoteTagRepository, application: Application) : AndroidViewModel(application) {

    var logTag = "CNP-SingleNoteViewModel"
        private set

    val repository = mRepository

    val app: Application = application

    /**
     * Replaced in init; -1 means unsaved, and it becomes the real id after loadByPhoneNumber finds
     * a match or after the first insert.
     */
    var contactId: Long = 0

    var isNewClient by mutableStateOf(false)
    /**
     * Set by every editing method and read only by saveClient to decide whether a write happens.
     */
    private var dirty = false
    private var phoneNumber: String? = null

    var noteState = mutableStateOf(NoteRecord())
        private set

    // Contact data entries of the note; for a note without an id they wait here until it is saved
    var pendingContacts = mutableStateListOf<ContactData>()
        private set

    var noteText by mutableStateOf(TextFieldValue(""))

    // Whether the editor shows the contact block (name, numbers, e-mails, links) expanded
    var showContactInfo by mutableStateOf(true)

    init {
        // A missing key falls back to -1, which leads to the phone-number path below.
        contactId = savedStateHandle.get<Long>("INAPP_CONTACT_ID") ?: -1
        phoneNumber = savedStateHandle.get<String>("PHONE_NUMBER")

        if (contactId == -1L) {
            isNewClient = true
        }
        if (contactId != -1L) loadNote(contactId)
        else loadByPhoneNumber()
    }

    fun saveClient() {
        // Typing changes noteText but not noteState, so comparing the two catches text edits that
        // never set dirty.
        if (noteState.value.note != noteText.text) {
            dirty = true
        }
        if (dirty) {
            viewModelScope.launch {
                Log.d(logTag, "Data to save: ${noteState.value}")
                withContext(Dispatchers.IO){
                    saveClientBlocking()
                }
            }
        }
    }

    /**
     * Must be called off the main thread; it writes editdate and note into the current record in
     * place before storing it. For a new note, contactId must be assigned from insertNote before
     * updateContactData runs, because that id becomes the owner of every queued entry; loadNote
     * then swaps the queue for the stored rows.
     */
    suspend fun saveClientBlocking() {
        noteState.value.editdate = Date().time.toString()
        noteState.value.note = noteText.text
        Log.d(logTag, "Data to save: ${noteState.value}")
        if (contactId != -1L) {
            repository.updateNote(noteState.value, true)
            sendUpdateBroadcast()
        } else {
            contactId = repository.insertNote(noteState.value)
            updateContactData()
            loadNote(contactId)
            sendUpdateBroadcast()
        }
    }

    /**
     * Rebuilds each queued entry with the new owner id, since entries added while unsaved were
     * created with owner -1.
     */
    private suspend fun updateContactData() {
        for ( contact in pendingContacts) {
            val filledContactData = ContactData(contactOwnerId = contactId,
                dataType = contact.dataType,
                dataValue = contact.dataValue,
                dataMeta = contact.dataMeta)
            repository.insertContactData(filledContactData)
        }
    }

    /**
     * Runs only for an unsaved note that has no name yet and only with READ_CONTACTS granted. The
     * first PhoneLookup row supplies the display name, and updateNoteState also marks the note
     * dirty. Any exception is printed and otherwise ignored.
     */
    private fun getDataForNewClientFromContacts(number: String) {

        if (contactId == -1L && noteState.value.name.isNullOrEmpty()) {
            if (ContextCompat.checkSelfPermission(app, Manifest.permission.READ_CONTACTS ) == PackageManager.PERMISSION_GRANTED) {
                viewModelScope.launch {
                    Log.d(logTag, "getDataForNewClientFromContacts")
                    try {
                        val uri = Uri.withAppendedPath(
                            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode(number)
                        )
                        val cr = app.contentResolver

                        val c: Cursor? = cr.query(uri, null, null, null, null)

                        if (c != null && c.moveToFirst()) {
                            val name = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME))
                            if (name != null && name.isNotEmpty()) {
                                updateNoteState(noteState.value.copy(name = name))
                            }
                        }
                        c?.close()

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * The id becomes the entry's owner; the address is trimmed before storing.
     */
    fun addEmail(id: Long, email: String) {
        dirty = true
        val editContactData = ContactData(contactOwnerId = id, dataType = "email", dataValue = email.trim())
        insertMetadata(editContactData)
    }

    fun addPhone(id: Long, number: String) {
        dirty = true
        val editContactData = ContactData(contactOwnerId = id, dataType = "phone", dataValue = number.trim())
        insertMetadata(editContactData)
        // Only the first phone added to a note without a number becomes the note's own number.
        if (noteState.value.number.isNullOrBlank()) noteState.value.number = number
        if (contactId == -1L) {
            getDataForNewClientFromContacts(number)
        }
    }

    fun addUrl(id: Long, url: String, name: String) {
        dirty = true
        val editContactData = ContactData(contactOwnerId = id, dataType = "url", dataValue = url.trim(), dataMeta = name.trim())
        insertMetadata(editContactData)
    }

    fun insertDateTime() {
        // When the preference is off or missing, only the date is inserted.
        var useDateTime =
                PreferenceManager.getDefaultSharedPreferences(app).getBoolean("prefInsertDateTime", false)

        val date = Date()
        val timestamp: String = if (useDateTime) {
            DateFormat.getDateFormat(app).format(date) + " " + DateFormat.getTimeFormat(app).format(date)  + "\n"
        } else {
            DateFormat.getDateFormat(app).format(date)  + "\n"
        }
        // Uses the selection end, so any selected text stays in place and the stamp follows it.
        // Example: "abc" with the cursor at 3 becomes "abc\n" + date + "\n", which puts the stamp
        // on its own line.
        val selStart: Int = noteText.selection.end
        val sb = StringBuilder()
        sb.append(noteText.text)
        sb.insert(selStart, "\n$timestamp")
        val newNoteText = sb.toString()
        noteText = noteText.copy(text = newNoteText)
    }

    /**
     * Replaces the whole record rather than editing fields, so Compose observers of noteState see
     * the change.
     */
    fun updateNoteState(newItem: NoteRecord) {
        dirty = true
        noteState.value = newItem
    }

    /**
     * Unsaved notes only queue the entry, and updateContactData writes it on the first save. Saved
     * notes insert it at once, and it is shown only if the insert did not return -1, carrying the
     * returned row id.
     */
    private fun insertMetadata(data: ContactData) {
        viewModelScope.launch {
            if (contactId == -1L) {
                pendingContacts.add(data)
                return@launch
            }
            val result = withContext(Dispatchers.IO) {
                repository.insertContactData(data)
            }
            if (result != -1L) {
                pendingContacts.add(data.copy(contactDataId = result))
            }

        }
    }

    /**
     * Deletes from storage only for a saved note; the list entry is removed in both cases by
     * equality, so data must match the listed entry.
     */
    fun removeContactData(data: ContactData) {
        dirty = true
        viewModelScope.launch {
            if (contactId != -1L) {
                withContext(Dispatchers.IO) {
                    repository.deleteContactData(data)
                }
            }
            pendingContacts.remove(data)
        }
    }

    /**
     * Without a phone number nothing is loaded and the note stays empty. A match sets contactId
     * before loading. With no match, addPhone runs with owner -1, which queues the number and
     * tries the device contacts for a name.
     */
    private fun loadByPhoneNumber() {
        phoneNumber?.let {
            viewModelScope.launch {
                val id = withContext(Dispatchers.IO) {
                    repository.getNoteIdByPhone(it)
                }
                if (id != null) {
                    contactId = id
                    loadNote(id)
                } else {
                    addPhone(contactId, it)
                }
            }
        }
    }

    private fun loadNote(id: Long) {
        viewModelScope.launch {
            val tmpClient = withContext(Dispatchers.IO) {
                repository.getNoteWithContactData(id)
            } ?: return@launch
            noteState.value = tmpClient.note
            noteText = noteText.copy(text = noteState.value.note)
            // Replaces the list with the stored rows, so later removals refer to entries that
            // carry database ids.
            pendingContacts.clear()
            pendingContacts.addAll(tmpClient.contactData)
        }
    }

    /**
     * Deletes the record currently held in noteState; the caller chooses the dispatcher.
     */
    suspend fun deleteNote() {
        repository.deleteNote(noteState.value)
    }

    /**
     * Tells receivers to reload; any exception while sending is swallowed so a save still
     * completes.
     */
    private fun sendUpdateBroadcast() {
        try {
            val intent = Intent("com.example.callnotespro.update")
                .putExtra("status", "just_reload")
            app.sendBroadcast(intent)
        } catch (e: java.lang.Exception) {}
    }

}
