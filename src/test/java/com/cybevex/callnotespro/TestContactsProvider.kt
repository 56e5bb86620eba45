/*
 * Answers contact queries from an in-memory SQLite database. The contacts table holds names and
 * sort keys, data_rows holds phone and note values, and the data view joins each data row to its
 * contact's columns. query maps the URI path to a table plus WHERE terms and bound arguments, then
 * appends the caller's selection, so results come only from rows addContact inserted. The photo
 * path is answered with a fixed cursor without touching the database, and any other path throws.
 */
package com.cybevex.callnotespro

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract

/**
 * The device's contacts for tests: the contacts table, its name filter and lookup URIs, the phone lookup,
 * each contact's photo, and the data rows (phone numbers and notes) with their contact's columns, in an
 * in-memory database.
 */
class TestContactsProvider : ContentProvider() {
    /**
     * Set in onCreate, which the provider framework calls before any query reaches it.
     */
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT, display_name_alt TEXT, sort_key TEXT, sort_key_alt TEXT, photo_thumb_uri TEXT)")
        db.execSQL("CREATE TABLE data_rows (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT)")
        // The view keeps the data row's own _id, so _id in data queries identifies the data row
        // rather than its contact.
        db.execSQL("CREATE VIEW data AS SELECT data_rows._id AS _id, contact_id, mimetype, data1, lookup, display_name, display_name_alt, sort_key, sort_key_alt, photo_thumb_uri FROM data_rows JOIN contacts ON contacts._id = contact_id")
        return true
    }

    /** Adds a contact named "first last" with its number and an optional note; returns its id. */
    fun addContact(first: String, last: String, number: String, note: String? = null): Long {
        // insert returns the new row's _id, which becomes the contact id in the data rows and the
        // id used in lookup URIs.
        val id = db.insert("contacts", null, ContentValues().apply {
            // The key depends only on the first name, so two contacts sharing a first name share a
            // lookup key.
            put("lookup", "lookup-$first")
            put("display_name", "$first $last")
            put("display_name_alt", "$last, $first")
            put("sort_key", "$first $last")
            put("sort_key_alt", "$last $first")
        })
        // The local helper captures id, so every data row it adds belongs to this contact.
        fun addData(mimetype: String, value: String) = db.insert("data_rows", null, ContentValues().apply {
            put("contact_id", id); put("mimetype", mimetype); put("data1", value)
        })
        addData(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number)
        if (note != null) addData(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE, note)
        return id
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val path = uri.pathSegments
        val where = ArrayList<String>()
        val args = ArrayList<String>()
        val table = when {
            path == listOf("contacts") -> "contacts"
            // For contacts/lookup/<key>/<id>, only the id in the last segment is matched; the key
            // segment is not checked.
            path.size == 4 && path[0] == "contacts" && path[1] == "lookup" -> {
                where.add("_id = ?"); args.add(path[3]); "contacts"
            }
            // Any contacts/<x>/photo path returns one row with the same three bytes, whichever
            // contact is asked for.
            path.size == 3 && path[0] == "contacts" && path[2] == "photo" ->
                return MatrixCursor(arrayOf(ContactsContract.Contacts.Photo.PHOTO)).apply { addRow(arrayOf<Any>(byteArrayOf(1, 2, 3))) }
            // Substring match on the display name: a filter of "da" matches "Ida Stone".
            path.size == 3 && path[0] == "contacts" && path[1] == "filter" -> {
                where.add("display_name LIKE ?"); args.add("%" + path[2] + "%"); "contacts"
            }
            path == listOf("data") -> "data"
            // Finds contacts that have a phone data row exactly equal to the number; no
            // normalisation is done, so "+15550104" and "15550104" do not match each other.
            path.size == 2 && path[0] == "phone_lookup" -> {
                where.add("_id IN (SELECT contact_id FROM data_rows WHERE mimetype = ? AND data1 = ?)")
                args.add(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE); args.add(path[1]); "contacts"
            }
            // data/phones reads phone rows only, through the joined view, so each row carries its
            // contact's name columns.
            path == listOf("data", "phones") -> {
                where.add("mimetype = ?"); args.add(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE); "data"
            }
            else -> throw IllegalArgumentException("not served: $uri")
        }
        // The caller's selection is parenthesised so an OR inside it cannot escape the AND with
        // the path's own terms; its arguments follow the path's, matching the placeholder order.
        if (selection != null) where.add("($selection)")
        selectionArgs?.let { args.addAll(it) }
        // An empty term list becomes a null selection, which the query treats as no filter.
        return db.query(table, projection, where.joinToString(" AND ").ifEmpty { null }, args.toTypedArray(), null, null, sortOrder)
    }

    /**
     * Writes are ignored; rows only ever come from addContact.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
