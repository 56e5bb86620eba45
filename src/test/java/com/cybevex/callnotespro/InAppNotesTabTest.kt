/*
 * Drives the second tab of the main screen, which lists the app's own notes in a RecyclerView,
 * over notes written through NoteTagRepository before the activity starts. The helpers switch the
 * ViewPager to the tab and find its fragment by the pager's switcher tag. They also poll the rows'
 * phone labels, find one row by its label, and send raw touch events so that long press and tap go
 * through the list's own touch handling. The main test runs sort, search, tag filter, row tap, SMS
 * chip and multi-select delete in one activity, each step starting from the state the previous
 * step left. The other tests check that leaving while the tags load raises nothing, and that a
 * stored subscription hides the cloud hint.
 */
package com.cybevex.callnotespro

import android.Manifest
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.provider.ContactsContract
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import app.notes.ContactData
import app.notes.NoteRecord
import app.notes.NoteTagRepository
import com.cybevex.callnotespro.ui.ClientsEditor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit

/** The in-app notes tab, the second tab of the main screen, over the app's own notes. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class InAppNotesTabTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Runs every task already queued on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens the main screen on the second tab and returns the notes list. */
    private fun startOnNotesTab(): Pair<MainActivity, RecyclerView> {
        val activity = startMainActivity()
        // Page 1 is the notes tab; the idle lets the pager attach its fragment before the tag
        // lookup.
        activity.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        idle()
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
        // this finds the fragment of page 1.
        val fragment = activity.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:1")!!
        return activity to fragment.requireView().findViewById(R.id.recycler_view)
    }

    /** Waits until the list shows [expected] (the lists load and filter in the background). */
    private fun RecyclerView.awaitNames(expected: List<String>) = waitFor("the names $expected") {
        (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.phone).text.toString() } == expected
    }

    /**
     * single fails if no row, or more than one row, shows the name.
     */
    private fun RecyclerView.row(name: String): View =
        (0 until childCount).map { getChildAt(it) }.single { it.findViewById<TextView>(R.id.phone).text == name }

    /** A finger on the row: held for a long press, or lifted at once for a tap. */
    private fun RecyclerView.touch(row: View, hold: Boolean) {
        // The touch lands at x 20 and at the vertical middle of the row, in the list's
        // coordinates.
        val y = row.top + row.height / 2f
        val down = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20f, y, 0))
        // A hold lasts the long-press timeout plus 100 ms so the long press fires; 10 ms is well
        // under that, so the touch counts as a tap.
        shadowOf(Looper.getMainLooper()).idleFor(if (hold) ViewConfiguration.getLongPressTimeout() + 100L else 10L, TimeUnit.MILLISECONDS)
        // Both events share the same downTime, so the list treats them as one gesture.
        dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 20f, y, 0))
        idle()
    }

    private fun startedIntent(activity: MainActivity, matches: (Intent) -> Boolean): Intent {
        var started: Intent? = null
        // Reads the recorded starts until one matches or none is left; the other starts are
        // consumed along the way.
        waitFor("the started activity") { started = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull(matches); started != null }
        return started!!
    }

    @Test
    fun listsSearchesSortsFiltersByTagDeletesTheSelectionAndStartsSmsAndTheEditor() {
        // Bob is a device contact: his row shows the contact's photo through Picasso
        Robolectric.setupContentProvider(TestContactsProvider::class.java, ContactsContract.AUTHORITY).addContact("Bob", "Young", "+15550102")
        // The permission lets Bob's row reach the device contact.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val repository = NoteTagRepository(app)
        val (anna, bob, carl) = io {
            val anna = repository.insertNote(NoteRecord(number = "+15550101", name = "Anna", editdate = "1000"))
            repository.insertContactData(ContactData(contactOwnerId = anna, dataType = "phone", dataValue = "+15550101"))
            // Bob is pinned; the edit times 1000, 2000 and 3000 then order Carl before Anna when
            // the newest comes first.
            val bob = repository.insertNote(NoteRecord(number = "+15550102", name = "Bob", editdate = "2000", pinned = true))
            val carl = repository.insertNote(NoteRecord(number = "+15550103", name = "Carl", editdate = "3000"))
            // Only Carl has a tag, so the supplier filter must leave just him.
            repository.insertCrossReferenceByTagName(carl, "supplier")
            Triple(anna, bob, carl)
        }

        val (activity, list) = startOnNotesTab()
        // pinned first, then the newest edit first (the order a fresh install starts with)
        list.awaitNames(listOf("Bob", "Carl", "Anna"))
        // The cloud hint shows because no subscription is stored; compare the last test.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cloud_hint).visibility)

        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        menu.performIdentifierAction(R.id.menu_sort_change, 0)
        // After the sort change, Bob stays first as the pinned note, and Anna and Carl swap
        // places.
        list.awaitNames(listOf("Bob", "Anna", "Carl"))

        val search = menu.findItem(R.id.menu_search)
        search.expandActionView()
        val searchView = search.actionView as SearchView
        searchView.setQuery("ann", false)
        list.awaitNames(listOf("Anna"))
        searchView.setQuery("0103", false)
        // "0103" appears only in Carl's number, so search matches numbers as well as names.
        list.awaitNames(listOf("Carl"))
        searchView.setQuery("", false)
        // An empty query brings back every row in the current sort.
        list.awaitNames(listOf("Bob", "Anna", "Carl"))

        menu.performIdentifierAction(R.id.menu_tags, 0)
        waitFor("the tags dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView != null }
        val tags = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 1 is the only tag, supplier; item 0 is the entry that clears the filter, as its use
        // below shows.
        assertEquals("supplier", tags.listView.adapter.getItem(1))
        tags.listView.performItemClick(null, 1, 1)
        list.awaitNames(listOf("Carl"))
        menu.performIdentifierAction(R.id.menu_tags, 0)
        // The test waits for a new dialog, because the one just used may still be the latest.
        waitFor("the tags dialog again") { ShadowDialog.getLatestDialog() !== tags }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        list.awaitNames(listOf("Bob", "Anna", "Carl"))

        list.row("Anna").performClick()
        val editor = startedIntent(activity) { it.component?.className == ClientsEditor::class.java.name }
        // A note opened from this tab passes its note id as INAPP_CONTACT_ID, not a phone number.
        assertEquals(anna, editor.getLongExtra("INAPP_CONTACT_ID", -1))

        list.row("Anna").findViewById<View>(R.id.chipSMS).performClick()
        val sms = startedIntent(activity) { it.action == Intent.ACTION_SENDTO }
        // The SMS chip starts ACTION_SENDTO with an smsto: URI built from the row's number.
        assertEquals("smsto:+15550101", sms.dataString)

        list.touch(list.row("Bob"), hold = true)
        // The long press on Bob starts the selection, and the tap on Carl then adds him rather
        // than opening him.
        list.touch(list.row("Carl"), hold = false)
        val fragment = activity.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:1") as InAppNotesFragment
        // The action mode title is the count of selected rows.
        assertEquals("2", fragment.actionMode!!.title)
        fragment.actionMode!!.menu.performIdentifierAction(R.id.action_delete, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        list.awaitNames(listOf("Anna"))
        // The repository shows that the delete reached the database, not just the list.
        assertEquals(listOf(anna), io { repository.getFullNotes(false) }.map { it.note.id })
    }

    @Test
    fun leavingWhileTheTagsLoadCrashesNothing() {
        val crashes = ArrayList<Throwable>()
        // Collects exceptions thrown on this thread after the activity is gone, instead of letting
        // them end the test run.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        val main = launchMainActivity()
        main.get().findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        idle()
        main.get().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_tags, 0)
        // The activity is torn down right after asking for the tags, so any loading finishes after
        // it is destroyed.
        main.pause().stop().destroy()
        idle()
        // The handler is reset so that later tests see the thread's default behaviour.
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun theCloudHintIsHiddenOnceASubscriptionIsStored() {
        // commit writes at once, so the value is there before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("premiumSubsOderID", "GPA.1234").commit()
        val (_, list) = startOnNotesTab()
        // The hint is looked up from the root view because it lies outside the list.
        assertEquals(View.GONE, list.rootView.findViewById<View>(R.id.cloud_hint).visibility)
    }
}
