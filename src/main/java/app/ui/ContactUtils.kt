/*
 * Contact lookup and user-agent helpers that both read values through the given Context.
 */
package app.ui

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import com.cybevex.callnotespro.R

fun getContactName(context: Context, number: String?): String {
    val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
    val projection = arrayOf(
        ContactsContract.PhoneLookup._ID,
        ContactsContract.PhoneLookup.NUMBER,
        ContactsContract.PhoneLookup.DISPLAY_NAME
    )
    // Returns "" when the query yields a null cursor or no row; otherwise it returns the display
    // name of the first match.
    context.contentResolver.query(uri, projection, null, null, null).use { cursor ->
        return if (cursor?.moveToFirst() == true) {
            cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME))
        } else ""
    }
}

fun getAppUserAgent(context: Context): String {
    // For example, versionName 2.1 and build 120 give CNP/Android/2.1/r120.
    return "CNP/Android/${context.getString(R.string.versionName)}/r${context.getString(R.string.app_build)}"
}
