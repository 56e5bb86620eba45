package com.cybevex.callnotespro

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.text.TextUtils
import com.cybevex.callnotespro.db.DatabaseHelper
import com.cybevex.callnotespro.db.DbHandler

/**
 * Exposes the notes table through content URIs. Query and update accept the table or a single note
 * by id, while insert and delete accept only the table URI.
 */
class CNPContentProvider : ContentProvider()
{
    private val tag = "CallNotes-ContentProvider"

    // database
    lateinit var dbHandler: DbHandler
    private var database: SQLiteDatabase? = null

    companion object
    {
        // authority is the symbolic name for your provider
        // To avoid conflicts with other providers, you should use
        // Internet domain ownership (in reverse) as the basis of your provider authority.
        private const val authority = "com.cybevex.callnotespro.contentprovider"

        private const val table  = "notes"

        private val contentUri = Uri.parse("content://" + authority + "/" + table)

        fun getContentUri(): Uri = contentUri

        // uri codes
        private const val MATCH_NOTES  = 10
        private const val MATCH_NOTE_ID = 20

        private val uriMatcher: UriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(authority, table, MATCH_NOTES)
            // "#" matches only a numeric segment, so notes/7 gives MATCH_NOTE_ID and notes/abc
            // gives NO_MATCH.
            addURI(authority, "$table/#", MATCH_NOTE_ID)
        }
    }

    override fun onCreate(): Boolean
    {
        // The first caller initializes the shared helper with a context; later calls reuse the
        // same DbHandler.
        if(DatabaseHelper.isNull())
        {
            DatabaseHelper.initialize(context)
            dbHandler = DatabaseHelper.getDbHandler()
        }
        else
        {
            dbHandler = DatabaseHelper.getDbHandler()
        }

        // Opened once here; every other method reaches it through database!!, so they rely on
        // onCreate having run.
        database = dbHandler.writableDatabase
        return false
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ) : Cursor?
    {
        val queryBuilder = SQLiteQueryBuilder()
        // Strict mode makes the builder check the caller's selection so it cannot change the query
        // beyond its own WHERE clause.
        queryBuilder.setStrict(true)
        when
        {
            uriMatcher.match(uri) == MATCH_NOTES ->
            {
                //query All the columns from NOTES...
                queryBuilder.tables = "notes"
            }
            uriMatcher.match(uri) == MATCH_NOTE_ID ->
            {
                //query a single row given by the ID in the URI...
                queryBuilder.tables = "notes"
                // Adding the ID to the original query
                queryBuilder.appendWhere("id=" + uri.lastPathSegment)
            }
            else -> throw IllegalArgumentException("Unknown URI: $uri")
        }

        // running the built query to SQLite Database
        val cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder)
        // make sure that potential listeners are getting notified
        cursor.setNotificationUri(context!!.contentResolver, uri)

        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri?
    {
        val id: Long
        // only inserts into the whole notes table are supported
        if(uriMatcher.match(uri) == MATCH_NOTES)
        {
            id = database!!.insert("notes", null, values)
        }
        else
        {
            throw IllegalArgumentException("Unknown URI $uri")
        }

        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and the id is
        // appended unchanged.
        val rowUri = Uri.parse("$contentUri/$id")
        // notify listeners of the new row
        context!!.contentResolver.notifyChange(rowUri, null)

        return rowUri
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int
    {
        val rowsDeleted = if (uriMatcher.match(uri) == MATCH_NOTES)
        {
            database!!.delete("notes", selection, selectionArgs)
        }
        else
        {
            throw IllegalArgumentException("Unknown URI $uri")
        }

        context!!.contentResolver.notifyChange(contentUri, null)
        return rowsDeleted
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int
    {
        var rowsUpdated  = 0
        var selection = selection

        when (uriMatcher.match(uri))
        {
            MATCH_NOTES ->
            {
                rowsUpdated = database!!.update("notes", values, selection, selectionArgs)
            }
            MATCH_NOTE_ID ->
            {
                // obtain the ID from the original uri
                val id = uri.pathSegments[1]
                // Update a specific record
                selection = if (TextUtils.isEmpty(selection))
                {
                    "id = " + id
                }
                else
                {
                    "id = " + id + " AND (" + selection + ")"
                }
                rowsUpdated = database!!.update("notes", values, selection, selectionArgs)
            }
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }

        // make sure to notify whoever might listen to changes..
        context!!.contentResolver.notifyChange(uri, null)

        return rowsUpdated
    }

    override fun getType(uri: Uri): String?
    {
        return null
    }
}
