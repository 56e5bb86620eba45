/*
 * Builds the display strings shown for one phone number by combining the device contacts provider,
 * the app's own notes database, the call log and libphonenumber lookups into a single
 * ContactDetails. A preference string lists placeholder tokens such as "[!!email!!]", and most
 * provider queries run only when their token is in that list, so fields that were not asked for
 * stay empty strings. The contact id from the first phone lookup keys every later Data query, so
 * that lookup has to run before them. getGroupTitle turns each group membership row into a
 * readable group name. getPhoneNumberById is a separate lookup of a number from a phone data row
 * id.
 */
package com.cybevex.callnotespro;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberToCarrierMapper;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.google.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder;
import com.cybevex.callnotespro.db.NotesDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.notes.ContactData;
import app.notes.NoteWithContactData;
import app.notes.NoteWithTags;
import app.notes.Tag;

/**
 * Has only static members, so no state is shared between calls.
 */
public class ContactHelper {
    static String logTag = "CNP-ContactHelper";

    /**
     * Returns a new ContactDetails for the number, or one with every field empty when the number
     * is null or "". Provider fields need READ_CONTACTS and the call-log time needs READ_CALL_LOG.
     * Without those permissions the matching fields stay empty, but call type, location, carrier
     * and the notes-database fields are still filled. calltype may be null, which is shown as
     * unknown.
     */
    public static ContactDetails buildContactDetails(Context context, String externalnumber, Integer calltype){
        // Every field starts as "" so that a skipped section or a missing row still passes an
        // empty string to the constructor.
        String external_contactid = "";
        String external_contactnote = "";
        String external_contactname = "";
        String external_contactjobtitle ="";
        String external_contactcompanyname ="";
        String external_contactcalltype = "";
        String external_contactbirthday = "";
        String external_contactgroup = "";
        String external_contactlastcalltime ="";
        String external_contactphonetype = "";
        String external_contacteaddress = "";
        String external_contactwebUrl="";
        String external_contactnickname = "";
        String external_contactemail ="";
        String external_contactrelation="";
        String external_contactlasthistorycalltime ="";
        String external_contactcarrier="";
        String external_contactlocation="";
        String external_contacttags = "";
        String external_contactnotecolor = "";
        String external_inappnote = "";

        //check preference to add calendar button
        Boolean addCalendarButton;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // This flag is used only to force the email lookup below, even when no email token is
        // selected.
        addCalendarButton = prefs.getBoolean("showAddToCalendarButtonPref", false);


        //create list of the fields to show in the notification
        String[] temp;
        // The selected tokens are stored joined by this marker. For example
        // "[!!name!!]OV=#=VO[!!email!!]" splits into "[!!name!!]" and "[!!email!!]". split treats
        // the marker as a regex, and it contains no special regex characters.
        String delimiter = "OV=#=VO";
        // When the preference is unset, only the contact note and the in-app note are selected.
        String dataToShow = prefs.getString("data_to_show", "[!!note!!]" + delimiter + "[!!inappnote!!]");
        temp = dataToShow.split(delimiter);
        // Only contains() is ever called on this list. Each section below checks it for its own
        // token.
        List<String> tagList = new ArrayList<String>(Arrays.asList(temp));

        // With no number there is nothing to look up, so the code falls through and builds a
        // ContactDetails of empty strings.
        if (externalnumber == null || externalnumber.equals("")) {

        }else {
            //begin filling the variables
            String[] projection = new String[]{
                    ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup.TYPE,
                    ContactsContract.PhoneLookup.LABEL
            };

            // The number is URI-encoded because it becomes a path segment, so characters such as
            // '+' or '#' reach the filter URI intact.
            Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(externalnumber));

            ContentResolver cr = context.getContentResolver();

            // Get the note from the note db
            //if the number exists in the db we assume that this number is of the contact we can use
            NotesDatabase mDb = NotesDatabase.Companion.getDatabase(context);
            // A number that is not in the notes database gives null here, and every notes-database
            // merge below is then skipped.
            Long noteID = mDb.getNotesDao().findContactOwnerIdByPhone(externalnumber);

            NoteWithContactData noteWithContactData = null;

            if (noteID != null){
                noteWithContactData = mDb.getNotesDao().getNoteWithContactData(noteID);
            }

            // Stays null unless a matching contact row is read. The phone-type label further down
            // is resolved only when it is non-null.
            Integer phonetype = null;
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                Cursor cursor = cr.query(
                        lookupUri,
                        projection, null, null, null);

                if (cursor != null) {
                    // When several contacts share the number, only the first row returned is used.
                    if (cursor.moveToFirst()) {
                        try {
                            external_contactid = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
                            external_contactname = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));

                            phonetype = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.TYPE));

                            // For a custom type the user's own label text sits in the LABEL
                            // column. Built-in types are turned into localized labels further
                            // down, outside this permission block.
                            if (phonetype != null && phonetype.equals(ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)) {
                                //get the phonetype label
                                external_contactphonetype = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.LABEL));
                            }
                        } catch (IllegalArgumentException e) {
                            // A missing column is only logged. Fields already read before the
                            // failure keep their values.
                            Log.e(logTag, "Error: " + e.getLocalizedMessage());
                        }
                    }
                    cursor.close();
                }

                //is contact name in note name is there
                if (tagList.contains("[!!name!!]")) {
                    // Merges the device name with the note's name. A device name "A" and note name
                    // "B" give "A / B". Equal names, ignoring surrounding spaces, stay "A". A
                    // missing device name takes "B" alone.
                    if (noteWithContactData != null && noteWithContactData.getNote() != null && !noteWithContactData.getNote().getName().trim().isEmpty() ) {
                        if (TextUtils.isEmpty(external_contactname)){
                            external_contactname = noteWithContactData.getNote().getName();
                        } else {
                            if (!external_contactname.trim().equals(noteWithContactData.getNote().getName().trim())) {
                                external_contactname = external_contactname + " / " + noteWithContactData.getNote().getName();
                            }
                        }
                    }
                }

                //get the contact note
                String[] noteWhereParams = new String[]{
                        external_contactid,
                        ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE
                };

                // This query runs whatever tokens are selected. It uses the id found above, which
                // is still "" when no contact matched the number.
                Cursor noteCursor = cr.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?", noteWhereParams, null);
                if (noteCursor != null) {
                    if (noteCursor.moveToFirst()) {
                        // Only the first note row is read, even when the contact has several raw
                        // contacts with notes.
                        external_contactnote = noteCursor.getString(noteCursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
                    }
                } else {
                    external_contactnote = ("");
                }
                if (noteCursor != null) {
                    noteCursor.close();
                }

                // add work data company and title
                //get the organizationWhereParams
                if (tagList.contains("[!!company!!]") || tagList.contains("[!!title!!]")) {
                    // Company and title come from the same organization row, so either token
                    // triggers this one query.
                    String[] organizationWhereParams = new String[]{
                            external_contactid,
                            ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                    };

                    Cursor organizationCursor = cr.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?", organizationWhereParams, null);
                    if (organizationCursor != null) {
                        if (organizationCursor.moveToFirst()) {
                            // Both values come from the first organization row only.
                            external_contactcompanyname = organizationCursor.getString(organizationCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                            external_contactjobtitle = organizationCursor.getString(organizationCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                        }
                    }
                    if (organizationCursor != null) {
                        organizationCursor.close();
                    }

                    //is this company note is there
                    if (noteWithContactData != null && noteWithContactData.getNote() != null && !noteWithContactData.getNote().getCompany().trim().isEmpty() ) {
                        // Applies the same " / " merge as the name. The device company "X" and
                        // note company "Y" become "X / Y".
                        if (TextUtils.isEmpty(external_contactcompanyname)){
                            external_contactcompanyname = noteWithContactData.getNote().getCompany();
                        } else {
                            if (!external_contactcompanyname.trim().equals(noteWithContactData.getNote().getCompany().trim())) {
                                external_contactcompanyname = external_contactcompanyname + " / " +  noteWithContactData.getNote().getCompany();
                            }
                        }
                    }

                    //is this contact job title note is there
                    if (noteWithContactData != null && !noteWithContactData.getNote().getTitle().trim().isEmpty() ) {
                        // The job title is merged with the note's title in the same way.
                        if (TextUtils.isEmpty(external_contactjobtitle)){
                            external_contactjobtitle = noteWithContactData.getNote().getTitle();
                        } else {
                            if (!external_contactjobtitle.trim().equals(noteWithContactData.getNote().getTitle().trim())) {
                                external_contactjobtitle = external_contactjobtitle + " / " +  noteWithContactData.getNote().getTitle();
                            }
                        }
                    }

                }

                //get the E_mail
                String emailWhere = null;
                String[] emailWhereParams = null;

                // The email is also fetched for the calendar token or when the add-to-calendar
                // button is enabled, presumably so an invite can be addressed.
                if (tagList.contains("[!!email!!]") || tagList.contains("[!!calendar!!]") || addCalendarButton) {
                    emailWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                    emailWhereParams = new String[]{
                            external_contactid,
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                    };

                    Cursor emailCursor = cr.query(ContactsContract.Data.CONTENT_URI, null, emailWhere, emailWhereParams, null);
                    if (emailCursor != null) {
                        if (emailCursor.moveToFirst()) {
                            // Takes the device's first email row. Note emails below are then
                            // appended after it, one per line.
                            external_contactemail = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        }
                    }
                    if (emailCursor != null) {
                        emailCursor.close();
                    }

                    //get the email from the notes database
                    List<ContactData> contactDataArrayList;
                    // Each notes-database entry typed "email" is appended on a new line. A device
                    // email plus two note emails give three lines.
                    if (noteWithContactData != null && noteWithContactData.getContactData() != null) {
                        contactDataArrayList = noteWithContactData.getContactData();

                        Iterator<ContactData> itr = contactDataArrayList.iterator();
                        ContactData tmpContactData;
                        while (itr.hasNext()) {
                            tmpContactData = itr.next();
                            // ContactData rows of other types, such as "url", are skipped here and
                            // picked up by their own section.
                            if (tmpContactData.getDataType().equals("email")) {
                                if (TextUtils.isEmpty(external_contactemail)){
                                    external_contactemail = tmpContactData.getDataValue();
                                } else {
                                    external_contactemail = external_contactemail + "\n" + tmpContactData.getDataValue();
                                }
                            }
                        }
                    }
                }
                //finish getting phone emails

                //get the phone website
                String websiteWhere = null;
                String[] websiteWhereParams = null;

                // Websites follow the same pattern as email: the device's first website, then note
                // entries typed "url", one per line.
                if (tagList.contains("[!!website!!]")) {
                    websiteWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                    websiteWhereParams = new String[]{
                            external_contactid,
                            ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE
                    };

                    Cursor weburlCursor = cr.query(ContactsContract.Data.CONTENT_URI, null, websiteWhere, websiteWhereParams, null);
                    if (weburlCursor != null) {
                        if (weburlCursor.moveToFirst()) {
                            // Only the first website row from the provider is read.
                            external_contactwebUrl = weburlCursor.getString(weburlCursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.DATA));
                        }
                    }
                    if (weburlCursor != null) {
                        weburlCursor.close();
                    }

                    //get contact url from notes database
                    List<ContactData> contactDataArrayList;
                    if (noteWithContactData != null && noteWithContactData.getContactData() != null) {
                        contactDataArrayList = noteWithContactData.getContactData();

                        Iterator<ContactData> itr = contactDataArrayList.iterator();
                        ContactData tmpContactData;
                        while (itr.hasNext()) {
                            tmpContactData = itr.next();
                            if (tmpContactData.getDataType().equals("url")) {
                                if (TextUtils.isEmpty(external_contactwebUrl)){
                                    external_contactwebUrl = tmpContactData.getDataValue();
                                } else {
                                    external_contactwebUrl = external_contactwebUrl + "\n" + tmpContactData.getDataValue();
                                }
                            }
                        }
                    }
                }
                //finish getting phone web urls

                //get the phone nicknames
                String nicknameWhere = null;
                String[] nicknameWhereParams = null;

                // Only the first nickname row is read. The notes database has no nickname merge.
                if (tagList.contains("[!!nickname!!]")) {
                    nicknameWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                    nicknameWhereParams = new String[]{
                            external_contactid,
                            ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE
                    };

                    Cursor nicknameCursor = cr.query(ContactsContract.Data.CONTENT_URI, null, nicknameWhere, nicknameWhereParams, null);
                    if (nicknameCursor != null) {
                        if (nicknameCursor.moveToFirst()) {
                            external_contactnickname = nicknameCursor.getString(nicknameCursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.DATA));
                        }
                    }
                    if (nicknameCursor != null) {
                        nicknameCursor.close();
                    }
                }
                //get the phone nicknames

                //get the phone relation
                String relationWhere = null;
                String[] relationWhereParams = null;

                if (tagList.contains("[!!relation!!]")) {
                    //request relation info if requested by user
                    relationWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                    relationWhereParams = new String[]{
                            external_contactid,
                            ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE
                    };

                    // Unlike the single-row sections, this loops over every relation row the
                    // contact has.
                    Cursor relationCursor = cr.query(ContactsContract.Data.CONTENT_URI, null, relationWhere, relationWhereParams, null);
                    external_contactrelation = "";
                    // Relations are joined with "; ". For example two rows give "X (Brother); Y
                    // (Manager)".
                    while (relationCursor != null && relationCursor.moveToNext()) {
                        if (external_contactrelation.length() > 0) {
                            external_contactrelation = external_contactrelation + "; ";
                        }
                        external_contactrelation = external_contactrelation +
                                relationCursor.getString(relationCursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.DATA));
                        int type = relationCursor.getInt(relationCursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.TYPE));
                        // A custom relation shows its stored LABEL text. A built-in type is shown
                        // as the platform's localized type label.
                        if (type == ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM) {
                            external_contactrelation = external_contactrelation + " (" +
                                    relationCursor.getString(relationCursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.LABEL)) + ")";
                        } else {
                            external_contactrelation = external_contactrelation + " (" +
                                    context.getString(ContactsContract.CommonDataKinds.Relation.getTypeLabelResource(type)) + ")";
                        }
                    }
                    relationCursor.close();
                }
                //get the phone relation

                //get the birthday
                String birthdayWhere = null;
                String[] birthdayWhereParams = null;

                // The birthday event type is written straight into the selection as a number. Only
                // the contact id and the mime type are bound as arguments.
                if (tagList.contains("[!!birthday!!]")) {
                    birthdayWhere = ContactsContract.Data.CONTACT_ID + " = ? AND "
                            + ContactsContract.Data.MIMETYPE + " = ? AND "
                            + ContactsContract.CommonDataKinds.Event.TYPE + " = "
                            + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;

                    birthdayWhereParams = new String[]{
                            external_contactid,
                            ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE
                    };

                    Cursor birthdayCursor = cr.query(ContactsContract.Data.CONTENT_URI, null, birthdayWhere, birthdayWhereParams, null);
                    if (birthdayCursor != null) {
                        if (birthdayCursor.moveToFirst()) {
                            // START_DATE is returned exactly as the provider stores it, with no
                            // date parsing or formatting.
                            external_contactbirthday = birthdayCursor.getString(birthdayCursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                        }
                    }
                    if (birthdayCursor != null) {
                        birthdayCursor.close();
                    }
                }
                //get the birthday

                //get the group
                //getting contact groups membership
                if (tagList.contains("[!!group!!]")) {
                    // Group membership rows hold only group row ids, which getGroupTitle resolves
                    // to titles.
                    String grouprWhere = ContactsContract.Data.CONTACT_ID + " = ? AND "
                            + ContactsContract.Data.MIMETYPE + " = ?";

                    String[] grouprWhereParams = new String[]{
                            external_contactid,
                            ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE
                    };

                    Cursor groupCursor = cr.query(ContactsContract.Data.CONTENT_URI, null, grouprWhere, grouprWhereParams, null);
                    // Reset before the loop so the result is built only from this contact's
                    // membership rows.
                    external_contactgroup = "";
                    while (groupCursor != null && groupCursor.moveToNext()) {
                        Long groupid = groupCursor.getLong(groupCursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID));

                        // While the result is still empty, the next title is taken as the first
                        // one. Memberships ["My Contacts", "Friends"] give "" and then only the
                        // localized "Friends", with no leading separator.
                        if (external_contactgroup.equals("")) {
                            external_contactgroup = getGroupTitle(groupid, context);
                        } else {
                            // groups with an empty title (e.g. "My Contacts") are skipped
                            String gtitle = getGroupTitle(groupid, context);
                            if (!gtitle.equals("")) {
                                external_contactgroup = external_contactgroup + "; " + gtitle;
                            }
                        }
                    }
                    if (groupCursor != null) {
                        groupCursor.close();
                    }
                }
                //finish getting the group

                //get last call time
                if (tagList.contains("[!!lastcalltime!!]")) {
                    Long lastupdated = null;

                    // Any Data row of the contact works here. The first row is read for the
                    // contact-level LAST_TIME_CONTACTED value that the Data view exposes.
                    String lastCaltimeWhere = ContactsContract.Data.CONTACT_ID + " = ?";

                    String[] lastCalltimeWhereParams = new String[]{
                            external_contactid
                    };

                    Cursor lastCallCursor = cr.query(ContactsContract.Data.CONTENT_URI, null, lastCaltimeWhere, lastCalltimeWhereParams, null);
                    if (lastCallCursor != null && lastCallCursor.moveToFirst()) {
                        lastupdated = lastCallCursor.getLong(lastCallCursor.getColumnIndex(ContactsContract.Contacts.LAST_TIME_CONTACTED));
                    }
                    if (lastCallCursor != null) {
                        lastCallCursor.close();
                    }

                    // A value of 0 or missing leaves the field empty. Otherwise it becomes a
                    // relative phrase against the current time, such as "3 days ago".
                    if (lastupdated != null && lastupdated > 0) {
                        external_contactlastcalltime = DateUtils.getRelativeTimeSpanString(lastupdated).toString();
                    } else {
                        external_contactlastcalltime = "";
                    }
                }
                //get last call time

                //get address
                if (tagList.contains("[!!address!!]")) {
                    String addressWhere = ContactsContract.Data.CONTACT_ID + " = ? AND "
                            + ContactsContract.Data.MIMETYPE + " = ?";
                    String[] addressWhereParams = new String[]{external_contactid,
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};

                    // Only the first postal address row is read, as its formatted-address string.
                    Cursor postalCursor = cr.query(ContactsContract.Data.CONTENT_URI, null, addressWhere, addressWhereParams, null);
                    if (postalCursor != null && postalCursor.moveToFirst()) {
                        external_contacteaddress = postalCursor.getString(postalCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
                    }
                    if (postalCursor != null) {
                        postalCursor.close();
                    }
                }
            }

            // call type: 0 = incoming, 1 = outgoing
            if (tagList.contains("[!!calltype!!]")) {
                // Any value other than 0 or 1, including null, maps to the unknown call-type
                // string.
                if (calltype != null && calltype.equals(0)) {
                    external_contactcalltype = context.getString(R.string.call_incoming);
                } else if (calltype != null && calltype.equals(1)) {
                    external_contactcalltype = context.getString(R.string.call_outgoing);
                } else {
                    external_contactcalltype = context.getString(R.string.call_unknown);
                }
            }
            //finish to get the call type

            //phone type (mobile/home/work/other/custom)
            if (phonetype != null && !phonetype.equals(ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)) {
                //get the phone type literal
                external_contactphonetype = context.getResources().getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(phonetype));
            }

            // The configuration locale's country is the default region for parsing. A number
            // without a '+' prefix is read as a local number of that country.
            String ccc = context.getResources().getConfiguration().locale.getCountry();
            try {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                PhoneNumberOfflineGeocoder phoneNumberOfflineGeocoder = PhoneNumberOfflineGeocoder.getInstance();
                PhoneNumberToCarrierMapper carrierMapper = PhoneNumberToCarrierMapper.getInstance();

                Locale locale = context.getResources().getConfiguration().locale;
                // Location and carrier do not depend on the contacts permission or on any token.
                // They are computed for every non-empty number.
                PhoneNumber tempnumber = phoneUtil.parse(externalnumber, ccc);
                String tempcountrycode = locale.getCountry();

                // Passing the user's region lets the geocoder decide how detailed the description
                // is. An empty result means no description is known.
                external_contactlocation = phoneNumberOfflineGeocoder.getDescriptionForNumber(tempnumber, locale, tempcountrycode);

                // Returns the carrier name in the given locale, or "" when none is known for the
                // number.
                external_contactcarrier = carrierMapper.getNameForNumber(tempnumber, locale);

            } catch (NumberParseException e) {
                // an unparsable number leaves both fields empty
            } catch (Exception e) {
                // Any other failure is reported to Crashlytics. Location and carrier keep whatever
                // they held before the exception.
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            //get last call time - history
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
                // The last-call time from the call log is read only when its token is selected and
                // READ_CALL_LOG is granted.
                if (tagList.contains("[!!lasthistorycalltime!!]")) {
                    try {
                        String strOrder;
                        Long lastupdated = null;
                        // This is exact string equality against the call log's stored number. The
                        // same number stored in a different format will not match.
                        String historyWhere = CallLog.Calls.NUMBER + " = ?";
                        String[] historyWhereParams = new String[]{externalnumber};

                        Cursor lastCallCursor = null;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // the LIMIT clause is only appended to the sort order below API 26
                            strOrder = CallLog.Calls.DATE + " DESC";
                        } else {
                            strOrder = CallLog.Calls.DATE + " DESC Limit 1";
                        }

                        // Sorting by DATE descending makes the first row the most recent call to
                        // or from this number.
                        lastCallCursor = context.getContentResolver().query(
                                CallLog.Calls.CONTENT_URI,
                                null,
                                historyWhere,
                                historyWhereParams,
                                strOrder);
                        if (lastCallCursor != null && lastCallCursor.moveToFirst()) {
                            lastupdated = lastCallCursor.getLong(lastCallCursor.getColumnIndex(CallLog.Calls.DATE));
                            if (lastupdated != null) {
                                // The call's timestamp becomes a relative phrase, as in the
                                // contact's last-contacted field.
                                external_contactlasthistorycalltime = DateUtils.getRelativeTimeSpanString(lastupdated).toString();
                            } else {
                                external_contactlasthistorycalltime = "";
                            }
                            // The cursor is closed on both the found and the empty path. Only a
                            // thrown exception skips the close.
                            lastCallCursor.close();
                        } else if (lastCallCursor != null) lastCallCursor.close();
                    } catch (Exception ex) {
                        // A failure here leaves the history field empty and does not stop the rest
                        // of the method.
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        ex.printStackTrace();
                    }
                }
            }
            //get last call time - history
            if (noteWithContactData != null && noteWithContactData.getNote() != null) {
                // Note colour and in-app note are copied whenever a note exists, whether or not
                // their tokens are selected.
                external_contactnotecolor = noteWithContactData.getNote().getColor();
                external_inappnote = noteWithContactData.getNote().getNote();
                //get tags separated by ';' with spaces
                StringBuilder temptagstring = new StringBuilder();
                // Tags are loaded only when requested, by the note's id, through the tag DAO.
                if (tagList.contains("[!!tags!!]")) {
                    NoteWithTags noteWithTags = mDb.getTagDao().getNoteWithTagsById(noteWithContactData.getNote().getId());
                    if (noteWithTags.getTags().size() > 0) {
                        List<Tag> tagcList = noteWithTags.getTags();
                        Tag tagc;
                        for (Integer ctaset = 0; ctaset < tagcList.size(); ctaset++) {
                            tagc = tagcList.get(ctaset);
                            // Every tag is followed by "; ". Tags "work" and "vip" give "work;
                            // vip; ", trailing separator included.
                            temptagstring.append(tagc.getTagName()).append("; ");
                        }
                    }
                }
                // This is "" when the tags token is missing or the note has no tags.
                external_contacttags = temptagstring.toString();
            } else {
                // These are cleared explicitly when the number has no note.
                external_contactnotecolor = "";
                external_inappnote = "";
                external_contacttags = "";
            }
        }
        // The arguments are positional, so this order must stay in step with the ContactDetails
        // constructor's parameter order.
        ContactDetails contactDetails = new ContactDetails(external_contactid, external_contactnote, external_contactnotecolor, external_contactjobtitle,
                external_contactcompanyname, external_contactbirthday, external_contactgroup, external_contactname, external_contactemail,
                external_contactcalltype, external_contactlastcalltime, external_contactphonetype, external_contacteaddress, external_contactwebUrl,
                external_contactnickname,external_contactlocation, external_contactcarrier,
                external_contactrelation,external_contactlasthistorycalltime, external_inappnote, external_contacttags);
        return contactDetails;
    }


    /**
     * Looks up a number by a phone data row's _ID, not by a contact id. Returns null when no row
     * matches.
     */
    public static String getPhoneNumberById(Context mCon, String id) {
        String contactNumber = null;
        // filter for ID
        String selection = ContactsContract.Data._ID + " = ? ";
        // add ID to selectionArgs
        String[] selectionArgs = new String[]{String.valueOf(id)};
        Cursor Pcur = mCon.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, selection, selectionArgs, null);
        // The column index is read before the try block, but the cursor is still closed in the
        // finally block once the try runs.
        int idx = Pcur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
        try {
            if (Pcur.moveToFirst()) {
                contactNumber = Pcur.getString(idx);
            }
        } finally {
            Pcur.close();
        }
        return contactNumber;
    }

    //get contact group title
    static public String getGroupTitle(long mGroupRowId, Context mContext) {
        // Returns a display title for one group row id. It is "" for a missing row, a null title,
        // "My Contacts", or any exception.
        final Uri groupUri = ContactsContract.Groups.CONTENT_URI;
        final String where = String.format("%s = ?", ContactsContract.Groups._ID);
        final String[] whereParams = {Long.toString(mGroupRowId)};
        final String[] projection = {ContactsContract.Groups.TITLE};
        // The projection has only TITLE, so the title is at column index 0.
        final Cursor cursor = mContext.getContentResolver().query(groupUri, projection, where, whereParams, null);
        String fgtitle = "";
        try {
            if (!cursor.moveToFirst()) {
                // This early return still runs the finally block, so the cursor is closed.
                return "";
            }
            final String rTitle = cursor.getString(0);
            // Well-known system group titles are swapped for the app's localized strings. All
            // other titles are returned unchanged.
            if (rTitle != null && "Starred in Android".equals(rTitle)) {
                fgtitle =  mContext.getString(R.string.contact_starredInAndroid);
            } else if (rTitle != null && rTitle.equals("My Contacts")) {
                // "My Contacts" is blanked on purpose, and the group loop in buildContactDetails
                // skips blank titles.
                fgtitle = "";
            } else if (rTitle != null && rTitle.equals("Family")) {
                fgtitle =  mContext.getString(R.string.contact_Family);
            } else if (rTitle != null && rTitle.equals("Friends")) {
                fgtitle =  mContext.getString(R.string.contact_Friends);
            } else if (rTitle != null && rTitle.equals("Coworkers")) {
                fgtitle =  mContext.getString(R.string.contact_Coworkers);
            } else if (rTitle != null) {
                // User-created groups keep their stored title exactly.
                fgtitle  =  rTitle;
            }
        } catch(Exception ex){
            ex.printStackTrace();
            // Any failure while reading the title gives "".
            fgtitle = "";
        }finally {
            cursor.close();
        }
        return fgtitle;
    }
}
