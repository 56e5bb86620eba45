/*
 * Tests drive the ClientsEditor activity under Robolectric by reading and acting on its Compose
 * semantics through ComposeTree, then check what reached the database through db.notesDao and
 * db.tagDao. setUp must register ComposeTree before any activity is built, so that the Compose
 * roots a test creates are the ones it finds. A test either seeds a note with savedNote and opens
 * the editor on its id with open, or reaches the editor from the main screen. Rows of contact data
 * are added through the dialog steps grouped in addRow.
 */
package com.cybevex.callnotespro.ui

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.paging.PagingConfig
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.test.core.app.ApplicationProvider
import app.notes.ContactData
import app.notes.NoteRecord
import com.cybevex.callnotespro.TestCallLogProvider
import com.cybevex.callnotespro.TestContactsProvider
import com.cybevex.callnotespro.AppTestRunner
import com.cybevex.callnotespro.R
import com.cybevex.callnotespro.db.NotesDatabase
import com.cybevex.callnotespro.io
import com.cybevex.callnotespro.startMainActivity
import com.cybevex.callnotespro.waitFor
import contacts.CallLogPagingSource
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
class EditorTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Lazy, so the database is fetched only when a test first touches it; the !! fails the test if
     * getDatabase returns null.
     */
    private val db by lazy { NotesDatabase.getDatabase(app)!! }

    @Before
    fun setUp() {
        // Clears the roots recorded by the previous test and installs the creation callback, so
        // later lookups see only views created from here on.
        ComposeTree.track()
    }

    /**
     * The extras lambda configures the intent before the activity is built; setup() then runs it
     * through create, start and resume, so it is on screen when this returns.
     */
    private fun open(extras: Intent.() -> Unit): ActivityController<ClientsEditor> =
        Robolectric.buildActivity(ClientsEditor::class.java, Intent(app, ClientsEditor::class.java).apply(extras)).setup()

    /** The add icon below the title, a row of [kind], [value] typed into the dialog's [field], Add. */
    private fun addRow(kind: String, field: String, value: String) {
        // iconBelow takes the first clickable node without text whose top is at or below the
        // bottom of the "Title" node, in semantics tree order.
        ComposeTree.click(ComposeTree.iconBelow("Title"))
        ComposeTree.click(kind)
        ComposeTree.type(field, value)
        ComposeTree.click("Add")
    }

    /**
     * The id that insertNote returns owns the phone row and is handed back, so a test can open the
     * editor on exactly this note.
     */
    private fun savedNote(name: String, number: String): Long = io {
        val id = db.notesDao.insertNote(NoteRecord(name = name, number = number, company = "Acme", note = "call back"))
        db.notesDao.insertContactData(ContactData(contactOwnerId = id, dataType = "phone", dataValue = number))
        id
    }

    @Test
    @Config(qualifiers = "h1400dp") // the whole editor on screen: nothing scrolled out of reach
    fun aNewNoteIsSavedWhenTheUserLeavesAndShownWhenOpenedAgain() {
        // the floating menu's "new client"
        val main = startMainActivity()
        // Robolectric does not launch the started activity; it records the intent, and
        // nextStartedActivity takes it off that record.
        main.findViewById<View>(R.id.fab_new_inapp).performClick()
        val start = shadowOf(main).nextStartedActivity
        assertEquals(ClientsEditor::class.java.name, start.component!!.className)
        // Built from the recorded intent, so the editor gets exactly the extras the main screen
        // set.
        val editor = Robolectric.buildActivity(ClientsEditor::class.java, start).setup()

        ComposeTree.type("Name", "Ann Client")
        ComposeTree.type("Company", "Acme")
        addRow("Phone", "Phone number", "+15551234567")

        // The value has no @ sign, so the dialog refuses it and stays open for the retry below.
        addRow("Email", "E-mail", "ann.example.com")
        // refused: the dialog stays, its field says why
        assertEquals("Invalid input", ComposeTree.find("E-mail").config.getOrNull(SemanticsProperties.Error))
        // SetText replaces the whole field, so the rejected value does not linger in front of the
        // new one.
        ComposeTree.type("E-mail", "ann@example.com")
        ComposeTree.click("Add")

        addRow("URL", "URL", "example.com")

        // the Tags icon saves the new note first; its rows still show once
        ComposeTree.click(ComposeTree.topBarIcons()[2])
        // The dialog appears only after the save that the Tags icon starts, so the test waits for
        // it instead of reading it at once.
        waitFor("the tags dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().dismiss()
        // A count of exactly one per value shows that saving the note did not duplicate the rows
        // already on screen.
        for (text in listOf("+15551234567", "ann@example.com", "http://example.com")) {
            assertEquals(text, 1, ComposeTree.nodes().count { text in ComposeTree.texts(it) })
        }

        ComposeTree.type("Note", "Call back on Monday")
        // The last top-bar icon is the menu; its "Color" entry opens the swatches.
        ComposeTree.click(ComposeTree.topBarIcons().last())
        ComposeTree.click("Color")
        // Swatches are found as the nodes that carry a Selected property; indexing by
        // NoteColor.Blue.ordinal assumes they appear in enum order and that no other node carries
        // that property before them.
        ComposeTree.click(ComposeTree.nodes().filter { it.config.getOrNull(SemanticsProperties.Selected) != null }[NoteColor.Blue.ordinal])

        // Leaving the editor is what saves the note; nothing before this has saved the name, note
        // text or colour.
        editor.get().onBackPressed()
        waitFor("the note to be saved") { io { db.notesDao.getAllNotes() }.isNotEmpty() }
        // single() also fails the test if leaving produced more than one note.
        val note = io { db.notesDao.getAllNotes() }.single()
        assertEquals(listOf("Ann Client", "Acme", "+15551234567", "Call back on Monday", "blue"),
                listOf(note.name, note.company, note.number, note.note, note.color))
        // Waited for separately, because the contact data rows can arrive after the note row
        // itself.
        waitFor("its contact data") { io { db.notesDao.getContactDataForNote(note.id) }.size == 3 }
        assertEquals(setOf("phone" to "+15551234567", "email" to "ann@example.com", "url" to "http://example.com"),
                io { db.notesDao.getContactDataForNote(note.id) }.map { it.dataType to it.dataValue }.toSet())
        // The first editor is torn down before a second instance opens the same note.
        editor.pause().stop().destroy()

        open { putExtra("NOTE_TYPE", 1).putExtra("INAPP_CONTACT_ID", note.id) }
        waitFor("the note to load") { ComposeTree.exists("Ann Client") }
        for (text in listOf("Acme", "+15551234567", "ann@example.com", "http://example.com", "Call back on Monday")) {
            assertTrue(text, ComposeTree.exists(text))
        }

        // a phone added and deleted in one visit is gone from the database
        ComposeTree.click(ComposeTree.iconBelow("http://example.com"))
        // addRow reaches the add icon below "Title" again, so this row joins the others on the
        // reopened note.
        addRow("Phone", "Phone number", "+15550399")
        waitFor("the new phone") { ComposeTree.exists("+15550399") }
        // The long press opens a list dialog; its second item is picked and the positive button
        // confirms.
        ComposeTree.longClick("+15550399")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Both conditions are required: the row must be gone from the database and from the
        // screen.
        waitFor("the phone to go") { io { db.notesDao.getContactDataForNote(note.id) }.none { it.dataValue == "+15550399" } && !ComposeTree.exists("+15550399") }
    }

    @Test
    fun thePhoneDialogTakesANumberFromTheRecentCalls() {
        // Granted before the editor opens, so the phone dialog can list the recent calls.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        Robolectric.setupContentProvider(TestCallLogProvider::class.java, CallLog.AUTHORITY).addCall("+15550001", 1700000000000L, name = "Dora")
        open { putExtra("INAPP_CONTACT_ID", -1L) }

        ComposeTree.click(ComposeTree.iconBelow("Title"))
        ComposeTree.click("Phone")
        // A recent call's row reads as its name and its number joined by a space.
        ComposeTree.click("Dora +15550001")
        ComposeTree.click("Add")

        assertTrue(ComposeTree.exists("+15550001"))
    }

    @Test
    fun theRecentCallsReloadAtTheCallTheListWasScrolledTo() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        val calls = Robolectric.setupContentProvider(TestCallLogProvider::class.java, CallLog.AUTHORITY)
        // "%04d" gives +15550000 to +15550099, each call a minute older than the one before, so
        // index 0 is the newest.
        repeat(100) { calls.addCall("+1555%04d".format(it), 1700000000000L - it * 60000L) }
        val source = CallLogPagingSource(app)
        // Refresh with a null key loads the 60 newest calls (indices 0 to 59); the cast fails the
        // test if the source returns anything other than a page.
        val first = runBlocking { source.load(PagingSource.LoadParams.Refresh(null, 60, false)) } as PagingSource.LoadResult.Page
        // Appending from the first page's nextKey loads 20 more, indices 60 to 79.
        val second = runBlocking { source.load(PagingSource.LoadParams.Append(first.nextKey!!, 20, false)) } as PagingSource.LoadResult.Page

        // an invalidation while the 71st newest call is on screen
        val key = source.getRefreshKey(PagingState(listOf(first, second), 70, PagingConfig(20), 0))
        // With anchorPosition 70, which is +15550070 across the two pages, the refresh key makes
        // the reloaded page start at +15550060, so the anchored call is still inside it.
        val reloaded = runBlocking { source.load(PagingSource.LoadParams.Refresh(key, 60, false)) } as PagingSource.LoadResult.Page
        assertEquals("+15550060", reloaded.data.first().number)
        assertTrue(reloaded.data.any { it.number == "+15550070" })
    }

    @Test
    fun theTagsDialogAddsANewTagToTheNote() {
        val id = savedNote("Bob", "+15550002")
        val editor = open { putExtra("INAPP_CONTACT_ID", id) }
        waitFor("the note to load") { ComposeTree.exists("Bob") }

        // Index 2 of the top bar is the Tags icon, counting from the back button.
        ComposeTree.click(ComposeTree.topBarIcons()[2])
        waitFor("the tags dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // rotated: the dialog comes back for the same note
        val first = ShadowDialog.getLatestDialog()
        // Recreating the activity stands for rotation; the check below needs a different dialog
        // object that is showing, not the old one still open.
        editor.recreate()
        waitFor("the tags dialog again") { ShadowDialog.getLatestDialog().let { it !== first && it.isShowing } }
        val dialog = ShadowDialog.getLatestDialog()
        // The tag is entered in the dialog's own views, which are not Compose nodes.
        dialog.findViewById<EditText>(R.id.editTextTagName).setText("vip")
        dialog.findViewById<Button>(R.id.btnAddTag).performClick()

        waitFor("the tag link") { io { db.tagDao.findLinksByNoteId(id) }.isNotEmpty() }
        // The single link's tagId is resolved back to its tag to check the stored name.
        assertEquals("vip", io { db.tagDao.findTagById(db.tagDao.findLinksByNoteId(id).single().tagId) }!!.tagName)
    }

    @Test
    fun deleteAsksAndRemovesTheNote() {
        val id = savedNote("Bob", "+15550002")
        val editor = open { putExtra("INAPP_CONTACT_ID", id) }
        waitFor("the note to load") { ComposeTree.exists("Bob") }

        // Index 3 of the top bar is the delete icon.
        ComposeTree.click(ComposeTree.topBarIcons()[3])
        val question = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(question.isShowing)
        // The note must still exist while the question is open; deleting happens only after
        // confirmation.
        assertNotNull(io { db.notesDao.getNoteById(id) })
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        waitFor("the note to go") { io { db.notesDao.getNoteById(id) } == null }
        // After deleting, the editor finishes itself.
        waitFor("the editor to close") { editor.get().isFinishing }
    }

    @Test
    fun shareAsTextSendsTheNameAndNumber() {
        val id = savedNote("Bob", "+15550002")
        val editor = open { putExtra("INAPP_CONTACT_ID", id) }
        waitFor("the note to load") { ComposeTree.exists("Bob") }

        // Index 4 of the top bar opens the share menu.
        ComposeTree.click(ComposeTree.topBarIcons()[4])
        ComposeTree.click("Share as text")

        waitFor("the share intent") { shadowOf(editor.get()).peekNextStartedActivity() != null }
        // The share intent is taken from Robolectric's record of started activities and checked as
        // ACTION_SEND.
        val share = shadowOf(editor.get()).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        val text = share.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("Bob") && text.contains("+15550002"))
    }

    @Test
    fun aVCardFileIsSharedThroughTheFileProvider() {
        val id = savedNote("Bob", "+15550002")
        val editor = open { putExtra("INAPP_CONTACT_ID", id) }
        waitFor("the note to load") { ComposeTree.exists("Bob") }
        // an app that takes vCards
        val send = Intent(Intent.ACTION_SEND).setType("text/x-vcard")
        // Registers an activity for ACTION_SEND with the vCard type, so the share finds a
        // receiver.
        shadowOf(app.packageManager).addResolveInfoForIntent(send, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "contacts.app"; name = "Import" }
        })

        ComposeTree.click(ComposeTree.topBarIcons()[4])
        ComposeTree.click("Share vCard file")

        waitFor("the share intent") { shadowOf(editor.get()).peekNextStartedActivity() != null }
        val uri = shadowOf(editor.get()).nextStartedActivity.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream is expected to be served by the app's file provider authority.
        assertEquals("com.cybevex.callnotespro.fileprovider", uri.authority)
        // Reading the uri through the content resolver checks the file the provider serves, not
        // just the intent.
        val card = app.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
        assertTrue(card, card.contains("FN:Bob") && card.contains("TEL:+15550002"))
    }

    @Test
    fun openedWithTheNumberOfAContactANewNoteShowsTheContactsName() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // A test contacts provider holds one contact with this number, readable once READ_CONTACTS
        // is granted above.
        Robolectric.setupContentProvider(TestContactsProvider::class.java, ContactsContract.AUTHORITY).addContact("Carol", "Contact", "+15550003")
        // as the in-call window and the call notification start it
        open { putExtra("NOTE_TYPE", 3).putExtra("PHONE_NUMBER", "+15550003") }

        // The new note takes its name from the contact's given and family names joined.
        waitFor("the contact's name") { ComposeTree.exists("Carol Contact") }
    }
}
