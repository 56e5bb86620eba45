// Part of the FirebaseApp stand-in (see FirebaseApp.kt): a content provider with no content, created
// with the app's process before the Application, that initializes FirebaseApp.
package com.google.firebase

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

class FirebaseAppProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        FirebaseApp.initializeApp(context!!)
        return false
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0
}
