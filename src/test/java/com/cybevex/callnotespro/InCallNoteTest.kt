/*
 * Follows the in-call note from the phone-state broadcast to the overlay window, and also checks
 * NoteProvider's text on its own. setUp grants the contacts, call log and phone state permissions
 * and allows overlays. saveNote writes a note with a company and a phone row. startCallService
 * idles the main looper so the receiver runs, then builds CallNotesService from the intent the
 * receiver started. windows lists the views added to the WindowManager. noteText sets data_to_show
 * and builds NoteProvider's text directly, without going through a call.
 */
package com.cybevex.callnotespro

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.notes.ContactData
import app.notes.NoteRecord
import com.cybevex.callnotespro.db.NotesDatabase
import com.cybevex.callnotespro.ui.ClientsEditor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * The in-call note as a call brings it: the phone-state broadcast, CallReceiver, CallNotesService,
 * NoteProvider and the window of InCallNoteOverlay; and the rules by which data_to_show picks the
 * sections of the note.
 */
@RunWith(AppTestRunner::class)
class InCallNoteTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * The telephony shadow sets the call state that the app reads during the call.
     */
    private val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
    /**
     * The window manager's shadow exposes the views that the overlay code adds and removes.
     */
    private val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE)
        // Overlays are allowed, so the service is able to add its window.
        ShadowSettings.setCanDrawOverlays(true)
    }

    @Test
    fun ringingCallShowsTheNoteUntilTheCallEnds() {
        saveNote("+15550100")
        prefs.edit().putString("data_to_show", "[!!company!!]OV=#=VO[!!inappnote!!]").commit()

        // The call state is set before the broadcast so that both report the same ringing number.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "+15550100")
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
            .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+15550100"))
        val service = startCallService()
        // The window appears some time after the service starts, so the test polls for it.
        waitFor { windows.views.isNotEmpty() }

        val window = windows.views.single()
        assertEquals("\u200DAcme Ltd\nOwes us a call back", window.findViewById<TextView>(R.id.noteText).text.toString())
        window.findViewById<View>(R.id.editNote).performClick()
        val editor = shadowOf(app).nextStartedActivity
        assertEquals(ClientsEditor::class.java.name, editor.component!!.className)
        assertEquals("+15550100", editor.getStringExtra("PHONE_NUMBER"))

        // Both the call state and the broadcast go to idle, which ends the call for the receiver.
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(windows.views.isEmpty())
        // Ending the call removes the window, and the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun outgoingCallShowsNothingWhenShowOutgoingIsOff() {
        saveNote("+15550101")
        prefs.edit().putBoolean("showOutgoingPref", false).commit()

        app.sendBroadcast(Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "+15550101"))
        val service = startCallService()
        // With showOutgoingPref off, the service stops itself without adding any window.
        waitFor { shadowOf(service).isStoppedBySelf }
        assertTrue(windows.views.isEmpty())
    }

    @Test
    fun markerOnlyNoteAndNationalNumber() {
        // A note that is only the cut marker is cut to nothing.
        saveNote("+15550104", "---cut---")
        prefs.edit().putBoolean("cutAfterStringPref", true).commit()
        // With cutAfterStringPref on, the note section is empty, and only the company line is
        // left.
        assertEquals("\u200DAcme Ltd", noteText("+15550104", "[!!company!!]OV=#=VO[!!inappnote!!]"))
        // A number in national form takes the device's country.
        assertEquals("\u200DMountain View, CA", noteText("6502530000", "[!!location!!]"))
    }

    @Test
    fun appServiceOverlayGoesWithTheService() {
        val service = Robolectric.buildService(AppService::class.java).create().startCommand(0, 1)
        // Starting AppService adds exactly one overlay, and destroying the service removes it.
        assertEquals(1, windows.views.size)
        service.destroy()
        assertTrue(windows.views.isEmpty())
    }

    @Test
    fun nothingSelectedGivesNoText() {
        saveNote("+15550103")
        assertEquals("", noteText("+15550103", ""))
    }

    // An in-app note as the editor saves it: the record and its phone row.
    private fun saveNote(number: String, note: String = "Owes us a call back") = io {
        val db = NotesDatabase.getDatabase(app)!!
        // company and title are set on every saved note, and the number is repeated as a phone row
        // for the lookup.
        val id = db.notesDao.insertNote(NoteRecord(number = number, company = "Acme Ltd", title = "Boss", note = note))
        db.notesDao.insertContactData(ContactData(contactOwnerId = id, dataType = "phone", dataValue = number))
    }

    private fun noteText(number: String, dataToShow: String): String {
        prefs.edit().putString("data_to_show", dataToShow).commit()
        // NoteProvider is built inside io, and buildNoteText is called on the object that io
        // returns.
        return io { NoteProvider(app, number, 0) }.buildNoteText().toString()
    }

    // The broadcast reaches CallReceiver on the main looper; Robolectric leaves creating the
    // service it asked for to the test.
    private fun startCallService(): CallNotesService {
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedService returns the intent that CallReceiver started.
        val intent = shadowOf(app).nextStartedService
        return Robolectric.buildService(CallNotesService::class.java, intent).create().startCommand(0, 1).get()
    }

}
