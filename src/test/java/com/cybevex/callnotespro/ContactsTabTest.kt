/*
 * Drives the contacts tab of the main screen over a Robolectric content provider registered under
 * the contacts authority. Each test adds contacts to it, grants or withholds the read-contacts
 * permission and then starts the activity. awaitNames polls the rows' text1 labels until they
 * match. The first test runs search, sort change, the noted-only filter and a row tap in one
 * activity, and each step starts from the list the step before it left. The second test checks
 * that the list stays empty without the permission, even after the filter is toggled.
 */
package com.cybevex.callnotespro

import android.Manifest
import android.app.Application
import android.provider.ContactsContract
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.test.core.app.ApplicationProvider
import com.cybevex.callnotespro.ui.ClientsEditor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The contacts tab, the first tab of the main screen, over the device's contacts. */
@RunWith(AppTestRunner::class)
class ContactsTabTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** Waits until the list shows [expected] (the list loads in the background). */
    private fun ListView.awaitNames(expected: List<String>) = waitFor("the names $expected") {
        (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(android.R.id.text1)?.text?.toString() } == expected
    }

    @Test
    fun listsSearchesSortsShowsOnlyNotedContactsAndATapOpensTheContactsNote() {
        // The provider is registered before the activity starts, so the tab's first load sees
        // these three contacts.
        val contacts = Robolectric.setupContentProvider(TestContactsProvider::class.java, ContactsContract.AUTHORITY)
        // Only Anna has a note, so the noted-only filter further down leaves just her row.
        contacts.addContact("Anna", "Zeller", "+15550101", note = "Prefers e-mail")
        contacts.addContact("Bob", "Young", "+15550102")
        contacts.addContact("Carl", "Adams", "+15550103")
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)

        val activity = startMainActivity()
        val list = activity.findViewById<ListView>(android.R.id.list)
        // Names show first name first, in the order Anna, Bob, Carl.
        list.awaitNames(listOf("Anna Zeller", "Bob Young", "Carl Adams"))

        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        val search = menu.findItem(R.id.menu_search)
        search.expandActionView()
        (search.actionView as SearchView).setQuery("ann", false)
        list.awaitNames(listOf("Anna Zeller"))
        search.collapseActionView()
        // Collapsing the search clears the query, and all three rows come back.
        list.awaitNames(listOf("Anna Zeller", "Bob Young", "Carl Adams"))

        menu.performIdentifierAction(R.id.menu_sort_change, 0)
        // The sort change switches the labels to "last, first" and orders the rows by last name:
        // Adams, Young, Zeller.
        list.awaitNames(listOf("Adams, Carl", "Young, Bob", "Zeller, Anna"))

        menu.performIdentifierAction(R.id.menu_only_with_note, 0)
        // The filter keeps the current sort, so Anna's row still reads "Zeller, Anna".
        list.awaitNames(listOf("Zeller, Anna"))

        // Drains every start already recorded, so the next one read below is the start caused by
        // the tap.
        while (shadowOf(activity).nextStartedActivity != null) { }
        // position 0 is the help header
        list.performItemClick(list.getChildAt(1), 1, list.adapter.getItemId(1))
        // After the filter, child 1 is Anna's row, so the editor must receive her number as
        // PHONE_NUMBER.
        val editor = shadowOf(activity).nextStartedActivity
        assertEquals(ClientsEditor::class.java.name, editor.component!!.className)
        assertEquals("+15550101", editor.getStringExtra("PHONE_NUMBER"))
    }

    @Test
    fun withoutTheContactsPermissionTheTabShowsNoList() {
        // The permission is never granted in this test, although the provider holds a contact.
        val contacts = Robolectric.setupContentProvider(TestContactsProvider::class.java, ContactsContract.AUTHORITY)
        contacts.addContact("Anna", "Zeller", "+15550101")

        val activity = startMainActivity()
        val list = activity.findViewById<ListView>(android.R.id.list)
        list.awaitNames(listOf())
        // Toggling the noted-only filter must not bring rows in either.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_only_with_note, 0)
        list.awaitNames(listOf())
    }
}
