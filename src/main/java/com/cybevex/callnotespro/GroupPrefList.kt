/*
 * A multi-select preference whose choices are the device's contact groups, read once when the
 * preference is constructed. Each group's title becomes an entry and its id, as a string, the
 * matching entry value. The saved selection therefore holds group ids rather than names.
 */
package com.cybevex.callnotespro

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import androidx.preference.MultiSelectListPreference

class GroupPrefList : MultiSelectListPreference {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        loadContactGroups()
        // loadContactGroups has already set both arrays; these lines assign the same arrays back.
        entries = getEntryTitles()
        entryValues = getEntryValueArray()
    }

    constructor(context: Context) : super(context){
        loadContactGroups()
        entries = getEntryTitles()
        entryValues = getEntryValueArray()
    }

    private fun getEntryTitles(): Array<CharSequence> {
        return entries
    }

    private fun getEntryValueArray(): Array<CharSequence> {
        return entryValues
    }

    private fun loadContactGroups()
    {
        val groupList = ArrayList<CharSequence>()
        val groupIDs = ArrayList<CharSequence>()

        // Without READ_CONTACTS the query is skipped; new groups, or a permission granted later,
        // show up only when the preference is built again.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
            == PackageManager.PERMISSION_GRANTED) {

            val projection = arrayOf(ContactsContract.Groups._ID, ContactsContract.Groups.TITLE)
            // No selection or sort order is given, so every group row is returned in the
            // provider's order. Groups sharing a title stay separate because their ids differ.
            val cursor =  context.contentResolver.query(
                    ContactsContract.Groups.CONTENT_URI,
                    projection,
                    null,
                    null,
                    null)


            // A null cursor leaves both lists empty, the same as a missing permission.
            cursor?.let {
                while (cursor.moveToNext()) {
                    val _id =
                        cursor.getLong(cursor.getColumnIndex(ContactsContract.Groups._ID))
                    val name =
                        cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE))
                    // Both lists grow in the same step, so index i of entries and entryValues
                    // always describes the same group.
                    groupList.add(name)
                    groupIDs.add(_id.toString())
                }
                cursor.close()
            }
        }

        // Entries are set even without permission, leaving the list empty
        entries = groupList.toTypedArray()
        entryValues = groupIDs.toTypedArray()
    }

}
