package com.cybevex.callnotespro;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.text.format.DateUtils;

import androidx.core.content.ContextCompat;

/**
 * The calendar section of the in-call note: the coming events that one of the contact's e-mail
 * addresses attends, one per line as "date time title", soonest first.
 */
public class CalendarHelper {

    /**
     * Returns "" without READ_CALENDAR, without e-mails or without events. The e-mails are the
     * lines of details.getEmail(), which ContactHelper fills when the calendar section is shown.
     */
    public static String getEvents(Context context, ContactDetails details) {
        StringBuilder events = new StringBuilder();
        if (details == null || details.getEmail() == null
                || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        String[] projection = new String[]{CalendarContract.Attendees.DTSTART, CalendarContract.Attendees.TITLE};
        String selection = CalendarContract.Attendees.ATTENDEE_EMAIL + " = ? AND " + CalendarContract.Attendees.DTSTART + " >= ?";
        for (String email : details.getEmail().split("\n")) {
            if (email.trim().isEmpty()) continue;
            Cursor cursor = context.getContentResolver().query(CalendarContract.Attendees.CONTENT_URI, projection, selection,
                    new String[]{email.trim(), String.valueOf(System.currentTimeMillis())}, CalendarContract.Attendees.DTSTART + " ASC");
            if (cursor == null) continue;
            while (cursor.moveToNext()) {
                if (events.length() > 0) events.append("\n");
                events.append(DateUtils.formatDateTime(context, cursor.getLong(0),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)).append(" ").append(cursor.getString(1));
            }
            cursor.close();
        }
        return events.toString();
    }
}
