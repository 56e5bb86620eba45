/*
 * Helpers used around notes and reminders. Two functions look up the contact behind a phone number
 * and cache its lookup URI on the record (and, for reminders, its name). One maps a color name to
 * a color resource, two turn the theme preference into an AppCompat night mode, and one decodes a
 * contact photo from a URI string. The contact lookups do nothing without READ_CONTACTS, and their
 * failures are caught rather than thrown.
 */
package com.cybevex.callnotespro

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
import androidx.core.content.ContextCompat
import app.notes.NoteRecord
import app.notes.Reminder
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.InputStream

fun fillNoteContactLink(context: Context, note: NoteRecord) {
    val permissionCheckStatus = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
    // Without the permission the note is left untouched, so cachedUri keeps whatever value it had.
    if (permissionCheckStatus == PackageManager.PERMISSION_GRANTED) {
        try {
            val number = note.number
            // Encoding keeps characters such as '+' or '#' inside the single path segment the
            // phone filter expects.
            val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            val cursor =
                    context.getContentResolver().query(uri, null, null, null, null);
            // Only the first matching row is used; a null or empty cursor falls to the else branch
            // and clears the link.
            if (cursor != null && cursor.moveToFirst()) {
                val contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID))
                val lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY))
                // Build the ContactUri from the contact ID and lookup key.
                val contactUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey)
                note.cachedUri = contactUri.toString()
            } else {
                // If nothing at all is returned, record an empty ContactUri.
                note.cachedUri = ""
            }
            cursor?.close()
        } catch (ex: Exception) {
            // A query failure is only printed; the note keeps its prior cachedUri.
            ex.printStackTrace()
        }
    }
}

/**
 * Same lookup as fillNoteContactLink, but it also caches the contact's display name and reports
 * failures to Crashlytics instead of printing them.
 */
fun fillReminderContact(context: Context, reminder: Reminder) {
    val permissionCheckStatus = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
    if (permissionCheckStatus == PackageManager.PERMISSION_GRANTED) {
        try {
            val number = reminder.number
            val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            val cursor =
                    context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                val contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID))
                val lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY))
                // Build the ContactUri from the contact ID and lookup key.
                val contactUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey)
                // If a matching Contact was found, record it.
                reminder.cachedUri = contactUri.toString()
                reminder.cachedName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME))
            } else {
                // If nothing at all is returned, record an empty ContactUri.
                reminder.cachedUri = ""
                // Name and URI are cleared together so neither keeps a value from an earlier
                // match.
                reminder.cachedName = ""
            }
            cursor?.close()
        } catch (ex: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ex)
        }
    }
}

@ColorInt
fun getNoteColor(context: Context, color: String) : Int
{
     // Names are matched exactly and case-sensitively; anything else, such as "Red" or "orange",
     // gets the editor background color.
     when (color) {
         "red" -> return ContextCompat.getColor(context, R.color.note_red);
         "green" ->  return ContextCompat.getColor(context, R.color.note_green);
         "blue" ->  return ContextCompat.getColor(context, R.color.note_blue);
         "yellow" ->  return ContextCompat.getColor(context, R.color.note_yellow);
         "pink" ->  return ContextCompat.getColor(context, R.color.note_pink);
         "purple" ->  return ContextCompat.getColor(context, R.color.note_purple);
         "gray" ->  return ContextCompat.getColor(context, R.color.note_gray);
         else ->  return ContextCompat.getColor(context, R.color.editBackground);
     }
}

@AppCompatDelegate.NightMode
fun getThemeMode(prefs: SharedPreferences) = themeModeFor(prefs.getString("prefAppTheme", "default"))

@AppCompatDelegate.NightMode
fun themeModeFor(themePreference: String?) =
    when {
        themePreference == "light" -> MODE_NIGHT_NO
        themePreference == "dark" -> MODE_NIGHT_YES
        // Any value other than "light" or "dark", including null, follows the system theme on API
        // 29 and later, and falls back to battery-saver-driven night mode on older versions.
        Build.VERSION.SDK_INT > Build.VERSION_CODES.P -> MODE_NIGHT_FOLLOW_SYSTEM
        else -> MODE_NIGHT_AUTO_BATTERY
    }

/**
 * Returns null when the URI cannot be opened, the stream cannot be decoded, or any step throws.
 */
fun loadContactPhoto(context: Context, photoData: String) : Bitmap? {
    var contactPhotoBitmap : Bitmap? = null
    var ins: InputStream? = null
    try {
        val uri = Uri.parse(photoData)
        ins = context.contentResolver.openInputStream(uri)
        if (ins != null) {
            contactPhotoBitmap = BitmapFactory.decodeStream(ins)
        }
        return contactPhotoBitmap
    } catch (e: Exception) {
        return null
    } finally {
        try {
            // The finally block closes the stream whether decoding succeeded or not, and an error
            // while closing is ignored so it cannot replace the result.
            ins?.close()
        } catch (e: Exception) {}
    }
}
