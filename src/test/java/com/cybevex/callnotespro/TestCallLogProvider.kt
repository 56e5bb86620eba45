package com.cybevex.callnotespro

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CallLog

/** The device's call log for tests: register it with Robolectric.setupContentProvider(..., CallLog.AUTHORITY). */
class TestCallLogProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, date INTEGER, duration INTEGER, type INTEGER, lookup_uri TEXT, photo_uri TEXT)")
        return true
    }

    /** Adds a call from or to [number] at [date] (epoch ms); [name] is the cached contact name. */
    fun addCall(number: String, date: Long, name: String? = null, type: Int = CallLog.Calls.INCOMING_TYPE) {
        db.insert("calls", null, ContentValues().apply {
            put(CallLog.Calls.NUMBER, number); put(CallLog.Calls.CACHED_NAME, name); put(CallLog.Calls.DATE, date)
            put(CallLog.Calls.DURATION, 60); put(CallLog.Calls.TYPE, type)
        })
    }

    /** Honours the "limit" and "offset" URI parameters, as the device's call log does. */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val limit = uri.getQueryParameter("limit")?.let { "${uri.getQueryParameter("offset") ?: 0},$it" }
        return db.query("calls", projection, selection, selectionArgs, null, null, sortOrder, limit)
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
