package com.cybevex.callnotespro.db;

import android.content.Context;

/**
 * Holds the one DbHandler that the content provider reads and writes the notes table through.
 * initialize() lets Room open (create or migrate) the app's database first, so the handler finds
 * Room's schema in place.
 */
public final class DatabaseHelper {
    private static DbHandler dbHandler;

    public static boolean isNull() {
        return dbHandler == null;
    }

    public static synchronized void initialize(Context context) {
        NotesDatabase.Companion.getDatabase(context).getOpenHelper().getWritableDatabase();
        dbHandler = new DbHandler(context.getApplicationContext());
    }

    public static DbHandler getDbHandler() {
        return dbHandler;
    }
}
