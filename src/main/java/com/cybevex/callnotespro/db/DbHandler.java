package com.cybevex.callnotespro.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database file "callnotes" (the one Room keeps, at its version 8) for the content
 * provider, so both see the same rows. Room creates and migrates the file; DatabaseHelper opens it
 * through Room before this handler, so neither callback below has work to do.
 */
public class DbHandler extends SQLiteOpenHelper {
    public DbHandler(Context context) {
        super(context, "callnotes", null, 8);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
