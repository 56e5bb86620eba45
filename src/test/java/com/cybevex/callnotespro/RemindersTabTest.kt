/*
 * Tests the reminders tab through the real MainActivity. openTab selects tab index 2, idles the
 * main looper and returns the RemindersFragment's RecyclerView; list checks then wait through
 * waitFor, because rows are loaded from the database off the main thread. Reminders are seeded
 * through the DAO or through the add-reminder sheet. The UI is driven by clicks, menu items and
 * synthetic touch events, and each test reads back both the row texts and the stored Reminder.
 * Recreating MainActivity or the editor checks which state survives a configuration change.
 */
package com.cybevex.callnotespro

import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.provider.ContactsContract
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.notes.Reminder
import com.cybevex.callnotespro.db.NotesDatabase
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.Callback
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The reminders tab, its new-reminder sheet and the reminder editor, from the app's start. */
@RunWith(AppTestRunner::class)
class RemindersTabTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The DAO is fetched once per test instance; inserts through it are wrapped in io so the
     * database work runs off the main thread.
     */
    private val dao = NotesDatabase.getDatabase(app)!!.reminderDao
    private val hour = 60 * 60 * 1000L

    /** MainActivity as the launcher starts it, on the reminders tab; returns the tab's list. */
    private fun openTab(main: ActivityController<MainActivity> = launchMainActivity()): Pair<MainActivity, RecyclerView> {
        val activity = main.get()
        // Index 2 is the reminders tab. The idle after select lets the fragment transaction
        // complete before the fragment is looked up.
        activity.findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        // single throws if no RemindersFragment is attached, or if more than one is, so a
        // duplicated fragment after recreate fails here.
        val fragment = activity.supportFragmentManager.fragments.single { it is RemindersFragment }
        return activity to fragment.requireView().findViewById(R.id.recyclerView)
    }

    /**
     * Reads only the rows currently laid out as children, not every item in the adapter; the lists
     * in these tests are short enough to be fully laid out.
     */
    private fun RecyclerView.texts(id: Int) = (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }

    /**
     * Sends a down and an up event 10 px in from the row's left edge, at half its height, in the
     * list's coordinates. Idling 1000 ms between them lets the long-press timeout pass on the
     * looper clock, while 50 ms stays a plain tap; the shared down time makes both events one
     * gesture.
     */
    private fun touch(list: RecyclerView, row: Int, longPress: Boolean) {
        val view = list.getChildAt(row)
        val x = view.x + 10
        val y = view.y + view.height / 2
        val down = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(if (longPress) 1000 else 50))
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun sheetSavesAReminderThatTheTabShowsAndTheEditorChanges() {
        val (activity, list) = openTab()
        activity.findViewById<View>(R.id.floating_reminder_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = activity.supportFragmentManager.findFragmentByTag("add_reminder_dialog_fragment")!!.requireView()
        val phone = sheet.findViewById<InstantAutoComplete>(R.id.phoneInput)

        // Saving with an empty number must set the error on the phone field rather than save.
        sheet.findViewById<View>(R.id.saveButton).performClick()
        assertEquals(app.getString(R.string.toast_no_number), phone.error)

        phone.setText("+15550101")
        sheet.findViewById<NumberButton>(R.id.numberPicker).getChildAt(2).performClick() // "+": in 2 hours
        // saved and clicked bracket the save click, so the stored time can be checked without
        // knowing the exact clock: remindPlanDate minus 2 hours must fall between them.
        val saved = System.currentTimeMillis()
        sheet.findViewById<View>(R.id.saveButton).performClick()
        val clicked = System.currentTimeMillis()
        waitFor { list.childCount == 1 }
        assertEquals(listOf("+15550101"), list.texts(R.id.txtContact))
        // With a single reminder stored, findNextAfter("0") returns the one the sheet just saved.
        val reminder = io { dao.findNextAfter("0") }!!
        assertTrue(reminder.remindPlanDate - 2 * hour in saved..clicked)

        list.getChildAt(0).performClick()
        // The row click only records the started intent, so PlanActivity is built from that intent
        // by hand.
        val plan = Robolectric.buildActivity(PlanActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        waitFor { plan.get().findViewById<EditText>(R.id.etNumber).text.toString() == "+15550101" }
        plan.get().findViewById<EditText>(R.id.etNote).setText("Bring the contract")
        // Spinner position 2 is expected to be stored as "weekly", as the last assertion of this
        // test checks.
        plan.get().findViewById<Spinner>(R.id.spinnerRecurring).setSelection(2)
        // rotated: the stored time shows again, the edits stay
        plan.recreate()
        val editor = plan.get()
        // Polled because the recreated editor loads the stored reminder asynchronously before its
        // time picker shows it.
        waitFor { editor.findViewById<TimeSpinner>(R.id.timeSpinner).dateTime.timeInMillis == reminder.remindPlanDate }
        assertEquals("Bring the contract", editor.findViewById<EditText>(R.id.etNote).text.toString())
        editor.findViewById<View>(R.id.btnSave).performClick()

        waitFor { list.texts(R.id.txtNote) == listOf("Bring the contract") }
        // The imgRec icon must be visible once the row's reminder has been saved with a recurring
        // option.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById<View>(R.id.imgRec).visibility)
        assertEquals("weekly", io { dao.findById(reminder.reminderId) }!!.recurringOption)
    }

    @Test
    fun doneMovesAOneTimeReminderToTheCompletedList() {
        // Inserted before launch so that the tab's first load already finds it.
        io { dao.insert(Reminder(number = "+15550101", remindPlanDate = System.currentTimeMillis() + hour)) }
        val main = launchMainActivity()
        val (activity, list) = openTab(main)
        waitFor { list.childCount == 1 }

        list.getChildAt(0).findViewById<View>(R.id.chipDone).performClick()
        waitFor { list.childCount == 0 }
        // The menu item switches the tab to completed reminders; the row marked done reappears
        // there with a date text starting with "Done".
        shadowOf(activity).clickMenuItem(R.id.menu_show_compleated)
        waitFor { list.childCount == 1 }
        assertTrue(list.texts(R.id.txtDate).single().startsWith("Done"))

        // rotated, the tab still shows the completed list, and the toggle goes back to the active one
        main.recreate()
        val (again, shown) = openTab(main)
        waitFor { shown.childCount == 1 }
        shadowOf(again).clickMenuItem(R.id.menu_show_compleated)
        waitFor { shown.childCount == 0 }
    }

    @Test
    fun aRowBoundAgainToAReminderWithoutAContactGetsNoEarlierPhoto() {
        // Registers the in-memory contacts provider under the real contacts authority, so the
        // app's lookups and photo loads are answered by its tables.
        val contacts = Robolectric.setupContentProvider(TestContactsProvider::class.java, ContactsContract.AUTHORITY)
        // The lookup URI is built from the new contact's id and the key "lookup-Ida", which is the
        // key addContact stores for that first name.
        val ida = ContactsContract.Contacts.getLookupUri(contacts.addContact("Ida", "Stone", "+15550104"), "lookup-Ida").toString()
        val (_, list) = openTab()
        val adapter = list.adapter as ReminderListAdapter
        // The holder is created and bound by hand, so both binds reuse one row view, as the list
        // does when it recycles a row.
        val row = adapter.onCreateViewHolder(list, 0)
        // the row shows Ida's reminder, then, her photo still loading, one without a contact
        adapter.setReminders(listOf(Reminder(reminderId = 1, number = "+15550104", cachedUri = ida)))
        adapter.onBindViewHolder(row, 0)
        adapter.setReminders(listOf(Reminder(reminderId = 2, number = "+15550109")))
        adapter.onBindViewHolder(row, 0)

        var loaded = false
        // A second, uncached fetch of Ida's photo URI serves as a marker: once it succeeds, the
        // test treats Picasso as having delivered results for that URI.
        Picasso.get().load(ida).memoryPolicy(MemoryPolicy.NO_CACHE).fetch(object : Callback {
            override fun onSuccess() { loaded = true }
            override fun onError(e: Exception) = throw e
        })
        // Picasso hands its results over in batches, 200 ms apart on the clock
        waitFor("Ida's photo") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); loaded }
        // The badge must still show the default account icon, meaning the first bind's photo did
        // not land on the row after it was rebound to a reminder without a contact.
        assertEquals(R.drawable.ic_account_circle_black_24dp, shadowOf(row.contactBadge.drawable).createdFromResId)
    }

    @Test
    fun twoSelectedRemindersAreDeletedAfterTheConfirmation() {
        io {
            dao.insert(Reminder(number = "+15550101", remindPlanDate = System.currentTimeMillis() + hour))
            dao.insert(Reminder(number = "+15550102", remindPlanDate = System.currentTimeMillis() + 2 * hour))
        }
        val (activity, list) = openTab()
        waitFor { list.childCount == 2 }

        // A long press on row 0 starts selection; the short tap on row 1 then adds that row to the
        // selection instead of opening it.
        touch(list, 0, longPress = true)
        touch(list, 1, longPress = false)
        // The delete action shows a confirmation dialog, and only its positive button carries out
        // the delete.
        activity.findViewById<View>(R.id.action_delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        waitFor { list.childCount == 0 }
        // Checks the database as well, so the two rows are not merely hidden from the list.
        assertTrue(io { dao.findNextAfter("0") } == null)
    }
}
