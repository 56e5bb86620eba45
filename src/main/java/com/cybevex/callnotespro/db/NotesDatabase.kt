/*
 * Builds one shared Room database stored as "callnotes" and holds the migrations that upgrade its
 * schema from version 3 to version 8. getDatabase creates the instance on first call and returns
 * the same object afterwards. It registers every migration, and Room runs them in sequence from
 * the on-disk version, so a version 5 file runs 5→6, then 6→7, then 7→8. Where a column's
 * constraints or name must change and SQLite cannot do it in place, a migration builds a temp
 * table, copies the rows with IFNULL defaults, drops the old table and renames the new one.
 */
package com.cybevex.callnotespro.db

import android.content.Context
import android.os.Build
import android.util.Log

import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import app.notes.NoteDao
import app.notes.ReminderDao
import app.notes.TagDao

/**
 * Room supplies the concrete subclass, and the three abstract DAO properties are how callers reach
 * notes, reminders and tags.
 */
abstract class NotesDatabase : RoomDatabase() {
    abstract val notesDao: NoteDao
    abstract val reminderDao: ReminderDao
    abstract val tagDao: TagDao

    companion object {
        private const val TAG = "CNP-NotesDatabase"

        /**
         * Volatile makes a write by the thread that builds the database visible to the unlocked
         * null check that other threads run.
         */
        @Volatile
        private var instance: NotesDatabase? = null

        fun getDatabase(context: Context): NotesDatabase? {
            // Double-checked locking: the outer test skips the lock once the database exists, and
            // the inner test stops two threads that both saw null from building two databases.
            if (instance == null) synchronized(NotesDatabase::class) {
                if (instance == null) {
                    Log.i(TAG, "New DB instance.")
                    // The application context keeps the database from holding an Activity. No
                    // destructive fallback is set, so an on-disk version below 3 has no migration
                    // path and Room fails to open it.
                    instance = Room.databaseBuilder(context.applicationContext, NotesDatabase::class.java, "callnotes")
                            .addMigrations(MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8)
                            .build()
                }
            }
            return instance
        }

        /**
         * Exposed as a Java static field, while the other migrations stay private to the
         * companion.
         */
        @JvmField
        val MIGRATION_3_4: Migration = object : Migration(3, 4) {
            // Creates the reminders table, then rebuilds notes so every column is NOT NULL and
            // number is unique. It also drops the statussync table.
            override fun migrate(database: SupportSQLiteDatabase) {
                Log.i(TAG, "Migration started.")
                Log.i(TAG, "Migration: table.")
                database.execSQL("CREATE TABLE IF NOT EXISTS `reminders` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`number` TEXT NOT NULL, " +
                        "`remind_plan_date` INTEGER NOT NULL, " +
                        "`remind_actual_date` INTEGER NOT NULL, " +
                        "`note` TEXT NOT NULL, " +
                        "`type` INTEGER NOT NULL, " +
                        "`active` INTEGER NOT NULL, " +
                        "`recurring` INTEGER NOT NULL, " +
                        "`recurring_option` TEXT NOT NULL, " +
                        "`created_date` INTEGER NOT NULL, " +
                        "`cached_contact_uri` TEXT NOT NULL, " +
                        "`cached_contact_name` TEXT NOT NULL)")

                // SQLite cannot add NOT NULL to existing columns, so notes is recreated under a
                // temp name with the new columns and then swapped in.
                database.execSQL("CREATE TABLE IF NOT EXISTS `notes_temp` (" + "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + "`number` TEXT NOT NULL, " + "`note` TEXT NOT NULL, " + "`editdate` TEXT NOT NULL, " + "`syncdate` TEXT NOT NULL, " + "`enguid` TEXT NOT NULL, " + "`on_syncdate` TEXT NOT NULL, " + "`on_guid` TEXT NOT NULL, " + "`firebase_guid` TEXT NOT NULL, " + "`cached_contact_uri` TEXT NOT NULL, " + "`cached_contact_name` TEXT NOT NULL)")

                Log.i(TAG, "Migration: index.")
                // Two old notes rows with the same number make the following INSERT fail on this
                // unique index, which aborts the migration.
                database.execSQL("CREATE UNIQUE INDEX `number_index` ON `notes_temp` (`number`)")

                Log.i(TAG, "Migration: data.")
                // Old ids are not copied, so AUTOINCREMENT assigns new ones. Missing values become
                // defaults: a row with number "555" and NULL note and editdate is copied as note
                // "" and editdate "0", and the three new columns start as "".
                database.execSQL("INSERT INTO notes_temp " + "('number', " + "'note', " + "'editdate', " + "'syncdate', " + "'enguid', " + "'on_syncdate', " + "'on_guid', " + "'firebase_guid', " + "'cached_contact_uri', " + "'cached_contact_name') " + "SELECT number, " + "IFNULL(note,'')" + ", " + "IFNULL(editdate,'0')" + ", " + "IFNULL(syncdate,'0')" + ", " + "IFNULL(enguid,'')" + ", " + "IFNULL(on_syncdate,'0')" + ", " + "IFNULL(on_guid,'')" + ", " + "'', " + "'', " + "'' " + "FROM " + "notes")
                Log.i(TAG, "Migration: drop.")
                database.execSQL("DROP TABLE " + "notes")
                // There is no IF EXISTS here, so the version 3 schema must contain statussync or
                // the migration throws.
                database.execSQL("DROP TABLE statussync")
                Log.i(TAG, "Migration: rename.")
                // The rename can only run after the old notes table is dropped, because the name
                // must be free.
                database.execSQL("ALTER TABLE " + "notes_temp" + " RENAME TO " + "notes")
                Log.i(TAG, "Migration: finished.")
            }
        }

        private val MIGRATION_4_5: Migration = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing rows take the DEFAULT, so every note starts unpinned (0).
                database.execSQL("ALTER TABLE notes ADD COLUMN pinned INTEGER NOT NULL DEFAULT(0)")
            }
        }

        private val MIGRATION_5_6: Migration = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing notes get an empty color. Tags get their own table with a unique name,
                // and TagNoteCrossRef links a tag to a note id.
                database.execSQL("ALTER TABLE notes ADD COLUMN color TEXT NOT NULL DEFAULT('')")
                database.execSQL("CREATE TABLE IF NOT EXISTS tags ('tagId' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 'tagName' TEXT NOT NULL)")
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS 'index_tags_tagName' ON tags ('tagName')")
                // The composite primary key allows each tag/note pair only once, and the index on
                // id serves lookups by note.
                database.execSQL("CREATE TABLE IF NOT EXISTS TagNoteCrossRef ('tagId' INTEGER NOT NULL, 'id' INTEGER NOT NULL, PRIMARY KEY('tagId', 'id'))")
                database.execSQL("CREATE INDEX IF NOT EXISTS 'index_TagNoteCrossRef_id' ON TagNoteCrossRef ('id')")
            }
        }

        private val MIGRATION_6_7: Migration = object : Migration(6, 7) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Every existing note becomes non-private (0) through the DEFAULT.
                database.execSQL("ALTER TABLE notes ADD COLUMN private_note INTEGER NOT NULL DEFAULT(0)")
            }
        }

        private val MIGRATION_7_8: Migration = object : Migration(7, 8) {
            // Adds company and title, renames cached_contact_name to name, swaps the unique number
            // index for a plain one, and creates contactData seeded with one phone row per note.
            override fun migrate(database: SupportSQLiteDatabase) {
                Log.d(TAG, "DB VERSION: " + database.version)
                Log.i(TAG, "Migration: start.")

                // Android R's bundled SQLite supports ALTER TABLE RENAME COLUMN; older releases
                // lack it, so they take the table rebuild below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Log.i(TAG, "Migration: new version migration.")
                    database.execSQL("ALTER TABLE notes ADD COLUMN company TEXT NOT NULL DEFAULT('')")
                    database.execSQL("ALTER TABLE notes ADD COLUMN title TEXT NOT NULL DEFAULT('')")
                    database.execSQL("ALTER TABLE notes RENAME COLUMN " + "cached_contact_name" + " TO name")
                } else {
                    Log.i(TAG, "Migration: old version migration.")

                    Log.i(TAG, "Migration: creating temp table.")
                    // The column set matches the R branch: name replaces cached_contact_name, and
                    // company and title are added.
                    database.execSQL("CREATE TABLE notes_temp_mg8 " +
                            "('id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                            "'number' TEXT NOT NULL, " +
                            "'name' TEXT NOT NULL, " +
                            "'company' TEXT NOT NULL, " +
                            "'title' TEXT NOT NULL, " +
                            "'note' TEXT NOT NULL, " +
                            "'editdate' TEXT NOT NULL, " +
                            "'syncdate' TEXT NOT NULL, " +
                            "'enguid' TEXT NOT NULL, " +
                            "'on_syncdate' TEXT NOT NULL, " +
                            "'on_guid' TEXT NOT NULL, " +
                            "'firebase_guid' TEXT NOT NULL, " +
                            "'cached_contact_uri' TEXT NOT NULL, " +
                            "'pinned' INTEGER NOT NULL, " +
                            "'color' TEXT NOT NULL, " +
                            "'private_note' INTEGER NOT NULL)")

                    Log.i(TAG, "Migration: copy data to temp table.")
                    // Unlike the 3→4 copy, id is kept, so tag links and the contactData rows
                    // seeded below still point at the same notes. For example, id 7 with a NULL
                    // cached_contact_name comes out as id 7 with name "".
                    database.execSQL("INSERT INTO notes_temp_mg8 " +
                            "('id', " +
                            "'number', " +
                            "'name', " +
                            "'company', " +
                            "'title', " +
                            "'note', " +
                            "'editdate', " +
                            "'syncdate', " +
                            "'enguid', " +
                            "'on_syncdate', " +
                            "'on_guid', " +
                            "'firebase_guid', " +
                            "'cached_contact_uri', " +
                            "'pinned', " +
                            "'color', " +
                            "'private_note') " +
                            "SELECT id, " +
                            "number, " +
                            "IFNULL(cached_contact_name,'')" + ", " +
                            "'', " +
                            "'', " +
                            "IFNULL(note,'')" + ", " +
                            "IFNULL(editdate,'0')" + ", " +
                            "IFNULL(syncdate, '0')" + ", " +
                            "IFNULL(enguid,'')" + ", " +
                            "IFNULL(on_syncdate,'0')" + ", " +
                            "IFNULL(on_guid,'')" + ", " +
                            "IFNULL(firebase_guid, '')" + ", " +
                            "IFNULL(cached_contact_uri,'')" + ", " +
                            "IFNULL(pinned, 0)" + ", " +
                            "IFNULL(color,'')" + ", " +
                            "IFNULL(private_note, 0)" + " " +
                            "FROM notes")

                    Log.i(TAG, "Migration: dropping old table.")
                    // Dropping notes also drops its unique number_index, which the DROP INDEX IF
                    // EXISTS below tolerates.
                    database.execSQL("DROP TABLE notes")

                    Log.i(TAG, "Migration: renaming temp table.")
                    database.execSQL("ALTER TABLE notes_temp_mg8" + " RENAME TO notes")
                }

                // index fix
                database.execSQL("DROP INDEX IF EXISTS 'number_index'")
                // On the R branch the unique index from 3→4 is still present, so it is dropped in
                // both cases and recreated without UNIQUE. From then on, several notes can share a
                // number.
                database.execSQL("CREATE INDEX IF NOT EXISTS 'number_index' ON notes ('number')")

                // Holds typed values owned by a note id. dataPrimary marks the primary entry.
                database.execSQL("CREATE TABLE IF NOT EXISTS contactData " +
                        "('contactDataId' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "'contactOwnerId' INTEGER NOT NULL, " +
                        "'dataType' TEXT NOT NULL, " +
                        "'dataValue' TEXT NOT NULL, " +
                        "'dataMeta' TEXT NOT NULL, " +
                        "'dataPrimary' INTEGER NOT NULL)")

                // index fix
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS 'index_contactData_contactDataId' ON contactData ('contactDataId')")
                // This unique index allows only one row per combination of owner, type, value and
                // meta.
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS 'index_contactData_contactOwnerId_dataType_dataValue_dataMeta' ON contactData ('contactOwnerId', 'dataType', 'dataValue', 'dataMeta')")

                // The column list puts dataValue before dataType, so number fills dataValue and
                // 'phone' fills dataType. Note id 7 with number "555" becomes (7, 'phone', '555',
                // '', 0); the text '0' is stored as 0 through the column's integer affinity.
                database.execSQL("INSERT INTO contactData " +
                        "('contactOwnerId', " +
                        "'dataValue', " +
                        "'dataType', " +
                        "'dataMeta', " +
                        "'dataPrimary') " +
                        "SELECT " +
                        "id, " +
                        "number, " +
                        "'phone'" + ", " +
                        "'', " +
                        "'0' " +
                        "FROM notes")
            }
        }
    }
}
