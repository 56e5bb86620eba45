/*
 * Reads and writes the free-text note kept on a device contact through the contacts provider. It
 * also maps between phone numbers and contact ids. getContactIdByPhone returns the contact id that
 * the other methods take as their key. setContactNote updates the contact's existing note rows, or
 * inserts a note under one of its raw contacts, and then confirms the insert by reading back
 * through getNoteByContactId. Only getContactIdByPhone checks the READ_CONTACTS permission itself.
 */
package com.cybevex.callnotespro;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ContactNoteStore {
    static String logTag = "CNP-ContactNote";

    // Get contact id by phone number
    public static String getContactIdByPhone(Context mContext, String phoneNumber) {
        // Returns "" when the permission is missing, no contact matches the number, or the _ID
        // column is absent.
        String contactId = "";
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            String[] projection = new String[]{
                    ContactsContract.PhoneLookup.LOOKUP_KEY,
                    ContactsContract.PhoneLookup._ID
            };
            Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(phoneNumber));

            Cursor cursor = mContext.getContentResolver()
                    .query(lookupUri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    try {
                        // When several contacts share the number, the first match wins.
                        contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
                    } catch (IllegalArgumentException e) {
                        Log.e(logTag, "Error: " + e.getLocalizedMessage());
                    }
                }
                cursor.close();
            }
        }
        return contactId;
    }

    // Get note by contact ID, null when there is no note row
    public static String getNoteByContactId(Context mContext, String contactId) {
        String vnote = "";
        String[] projection = new String[]{ ContactsContract.CommonDataKinds.Note.NOTE };
        String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
        String[] whereParams = new String[]{
                contactId,
                ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE
        };
        Cursor noteCursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI
                , projection, where, whereParams, null);
        if (noteCursor != null) {
            if (noteCursor.moveToFirst()) {
                // A note row whose NOTE column is null is returned as "". Only a missing row or
                // cursor gives null.
                vnote = noteCursor.getString(noteCursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE)) != null ? noteCursor.getString(noteCursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE)) : "";
                noteCursor.close();
                return vnote;
            }
            noteCursor.close();
        }
        // Returning null rather than "" lets setContactNote tell "no note row" apart from an empty
        // note.
        return null;
    }

    // Get phone number by contact ID
    public static String getPhoneNumberByContactId(Context mContext, String contactId) {
        String phoneNum = null;
        ContentResolver cr = mContext.getContentResolver();
        Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
        if (phones != null) {
            if (phones.moveToFirst()) {
                try {
                    // Returns the first of the contact's phone rows, or null when it has none.
                    phoneNum = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                } catch (IllegalArgumentException e) {
                    Log.e(logTag, "Error: " + e.getLocalizedMessage());
                }
            }
            phones.close();
        }
        return phoneNum;
    }

    // Setup contact note for given contact ID
    // Updates the existing note row, or inserts a new one when no row was updated
    public static Boolean setContactNote(Context mContext, String contactId, String newNote){
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log("setContactNoteByContactID");
        ContentResolver contentResolver = mContext.getContentResolver();
        ContentValues noteContentValues = new ContentValues();

        noteContentValues.clear();
        noteContentValues.put(ContactsContract.CommonDataKinds.Note.NOTE, newNote);
        // Updates the Note rows of every raw contact that belongs to the contact, and returns how
        // many rows changed.
        Integer updateResult = contentResolver.update(ContactsContract.Data.CONTENT_URI, noteContentValues,
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{contactId, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE});
        // Zero updated rows means the contact had no note row yet, so one is inserted instead.
        if (updateResult == null || updateResult <= 0) {
            crashlytics.log("Update fail. Trying to insert");
            // No note, insert a new note row
            ContentValues addNoteContentValues = new ContentValues();
            // The row belongs to a raw contact of this contact, whose id differs from the contact's
            String rawContactId = null;
            // The new note goes under the first raw contact returned for this contact.
            Cursor rawCursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{ContactsContract.RawContacts._ID},
                    ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[]{contactId}, null);
            if (rawCursor != null) {
                if (rawCursor.moveToFirst()) rawContactId = rawCursor.getString(0);
                rawCursor.close();
            }
            addNoteContentValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            addNoteContentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
            addNoteContentValues.put(ContactsContract.CommonDataKinds.Note.NOTE, newNote);
            // The insert result is not checked here. Success is judged by the read-back that
            // follows.
            contentResolver.insert(ContactsContract.Data.CONTENT_URI, addNoteContentValues);

            // check if there is now a note entry
            String storedNote = getNoteByContactId(mContext, contactId);
            Boolean returnVal = false;
            // The stored note must match exactly. Any difference, or no row at all, returns false.
            if (storedNote != null && newNote.equals(storedNote)) {
                returnVal = true;
            }
            crashlytics.log("Note match check: " + returnVal);

            if (storedNote == null){
                crashlytics.log("Nupdated: null");
            }
            return returnVal;

        } else {
            crashlytics.log("Update successful");
            // At least one existing note row was overwritten, so no read-back check is done.
            return true;
        }
    }
}
