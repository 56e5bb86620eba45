/*
 * Defines the app's Room database of five tables (notes, reminders, tags, TagNoteCrossRef,
 * contactData) at schema version 8. createOpenHelper builds a RoomOpenHelper callback that creates
 * the tables, runs registered callbacks on create, open and destructive migration, and checks each
 * table's columns and indices against expected descriptions. The three DAO getters each create
 * their implementation lazily, once per database instance, and every DAO works against this
 * database. clearAllTables empties all five tables in one transaction and then checkpoints and
 * compacts the file.
 */
package com.cybevex.callnotespro.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.notes.NoteDao;
import app.notes.NoteDaoImpl;
import app.notes.NoteTagDaoImpl;
import app.notes.ReminderDao;
import app.notes.ReminderDaoImpl;
import app.notes.TagDao;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class NotesDatabase_Impl extends NotesDatabase {
  /**
   * volatile, so a thread that sees a non-null reference outside the lock also sees the fully
   * built DAO. The other two DAO fields rely on the same rule.
   */
  private volatile NoteDao _noteDao;

  private volatile ReminderDao _reminderDao;

  private volatile TagDao _tagDao;

  @Override
  public NoteDao getNotesDao() {
    // Double-checked locking: the unlocked read serves the common case. The second null check
    // inside synchronized(this) stops two threads that both saw null from building two instances.
    if (_noteDao != null) {
      return _noteDao;
    } else {
      synchronized(this) {
        if(_noteDao == null) {
          _noteDao = new NoteDaoImpl(this);
        }
        return _noteDao;
      }
    }
  }

  @Override
  public ReminderDao getReminderDao() {
    if (_reminderDao != null) {
      return _reminderDao;
    } else {
      synchronized(this) {
        if(_reminderDao == null) {
          _reminderDao = new ReminderDaoImpl(this);
        }
        return _reminderDao;
      }
    }
  }

  @Override
  public TagDao getTagDao() {
    if (_tagDao != null) {
      return _tagDao;
    } else {
      synchronized(this) {
        if(_tagDao == null) {
          // TagDao is served by NoteTagDaoImpl, the same class whose converters are listed for
          // TagDao in getRequiredTypeConverters.
          _tagDao = new NoteTagDaoImpl(this);
        }
        return _tagDao;
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty, so the tracker gets no shadow-table or view mappings and follows only
    // the five tables named.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The five names are exactly the tables created in createAllTables() below; a new table needs
    // listing here as well.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "notes","reminders","tags","TagNoteCrossRef","contactData");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The 8 is the schema version. The two strings passed after this Delegate are identity hashes
    // that RoomOpenHelper checks against the value stored in room_master_table when a database is
    // opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(8) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every column is NOT NULL; the expected descriptions in onValidateSchema() repeat these
        // definitions.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `notes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `number` TEXT NOT NULL, `name` TEXT NOT NULL, `company` TEXT NOT NULL, `title` TEXT NOT NULL, `note` TEXT NOT NULL, `editdate` TEXT NOT NULL, `syncdate` TEXT NOT NULL, `enguid` TEXT NOT NULL, `on_syncdate` TEXT NOT NULL, `on_guid` TEXT NOT NULL, `firebase_guid` TEXT NOT NULL, `cached_contact_uri` TEXT NOT NULL, `pinned` INTEGER NOT NULL, `color` TEXT NOT NULL, `private_note` INTEGER NOT NULL)");
        // number_index is not unique, so several notes may share one number while lookups by
        // number still use the index.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `number_index` ON `notes` (`number`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `reminders` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `number` TEXT NOT NULL, `remind_plan_date` INTEGER NOT NULL, `remind_actual_date` INTEGER NOT NULL, `note` TEXT NOT NULL, `type` INTEGER NOT NULL, `active` INTEGER NOT NULL, `recurring` INTEGER NOT NULL, `recurring_option` TEXT NOT NULL, `created_date` INTEGER NOT NULL, `cached_contact_uri` TEXT NOT NULL, `cached_contact_name` TEXT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tags` (`tagId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tagName` TEXT NOT NULL)");
        // The unique index on tagName rejects a second tag with the same name.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_tags_tagName` ON `tags` (`tagName`)");
        // The composite primary key (tagId, id) allows each tag and note pair only once. The extra
        // index on id serves lookups by the second key column alone, which the key's column order
        // does not cover.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `TagNoteCrossRef` (`tagId` INTEGER NOT NULL, `id` INTEGER NOT NULL, PRIMARY KEY(`tagId`, `id`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_TagNoteCrossRef_id` ON `TagNoteCrossRef` (`id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `contactData` (`contactDataId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `contactOwnerId` INTEGER NOT NULL, `dataType` TEXT NOT NULL, `dataValue` TEXT NOT NULL, `dataMeta` TEXT NOT NULL, `dataPrimary` INTEGER NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_contactData_contactDataId` ON `contactData` (`contactDataId`)");
        // The four-column unique index allows one row per combination of owner, type, value and
        // meta; inserting the same combination again violates it.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_contactData_contactOwnerId_dataType_dataValue_dataMeta` ON `contactData` (`contactOwnerId`, `dataType`, `dataValue`, `dataMeta`)");
        // room_master_table keeps a single row under id 42. INSERT OR REPLACE overwrites that row
        // instead of adding another when the tables are created again.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash inserted here is the same literal as the first string passed to RoomOpenHelper
        // after this callback.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'fb94023d4be6e60561043fa671161255')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops the same five tables createAllTables makes, and their indices go with them.
        // room_master_table is not dropped here.
        _db.execSQL("DROP TABLE IF EXISTS `notes`");
        _db.execSQL("DROP TABLE IF EXISTS `reminders`");
        _db.execSQL("DROP TABLE IF EXISTS `tags`");
        _db.execSQL("DROP TABLE IF EXISTS `TagNoteCrossRef`");
        _db.execSQL("DROP TABLE IF EXISTS `contactData`");
        // mCallbacks may be null; every loop over it is guarded.
        if (NotesDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = NotesDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            NotesDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // Tells each registered callback, in list order, that the database was created.
        if (NotesDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = NotesDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            NotesDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is assigned before internalInitInvalidationTracker(_db) and the mCallbacks run;
        // keep this order if either of them reads mDatabase.
        NotesDatabase_Impl.this.mDatabase = _db;
        NotesDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (NotesDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = NotesDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            NotesDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Nothing is done before migrations run.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
        // After migrations, DBUtil removes Room's FTS sync triggers; createAllTables defines no
        // FTS table in this schema.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Builds each table's expected layout as a TableInfo and compares it with what
        // TableInfo.read finds in the database. The first mismatch returns a failed result naming
        // the table with both descriptions, and the tables after it are not checked.
        final HashMap<String, TableInfo.Column> _columnsNotes = new HashMap<String, TableInfo.Column>(16);
        // The Column arguments are name, SQL type, not-null, position in the primary key (0 when
        // the column is not part of it), default value (none here), and a final 1 passed alike for
        // every column.
        _columnsNotes.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsNotes.put("number", new TableInfo.Column("number", "TEXT", true, 0, null, 1));
        _columnsNotes.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsNotes.put("company", new TableInfo.Column("company", "TEXT", true, 0, null, 1));
        _columnsNotes.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
        _columnsNotes.put("note", new TableInfo.Column("note", "TEXT", true, 0, null, 1));
        _columnsNotes.put("editdate", new TableInfo.Column("editdate", "TEXT", true, 0, null, 1));
        _columnsNotes.put("syncdate", new TableInfo.Column("syncdate", "TEXT", true, 0, null, 1));
        _columnsNotes.put("enguid", new TableInfo.Column("enguid", "TEXT", true, 0, null, 1));
        _columnsNotes.put("on_syncdate", new TableInfo.Column("on_syncdate", "TEXT", true, 0, null, 1));
        _columnsNotes.put("on_guid", new TableInfo.Column("on_guid", "TEXT", true, 0, null, 1));
        _columnsNotes.put("firebase_guid", new TableInfo.Column("firebase_guid", "TEXT", true, 0, null, 1));
        _columnsNotes.put("cached_contact_uri", new TableInfo.Column("cached_contact_uri", "TEXT", true, 0, null, 1));
        _columnsNotes.put("pinned", new TableInfo.Column("pinned", "INTEGER", true, 0, null, 1));
        _columnsNotes.put("color", new TableInfo.Column("color", "TEXT", true, 0, null, 1));
        _columnsNotes.put("private_note", new TableInfo.Column("private_note", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNotes = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNotes = new HashSet<TableInfo.Index>(1);
        // false marks number_index as non-unique, as in the CREATE INDEX for notes.
        _indicesNotes.add(new TableInfo.Index("number_index", false, Arrays.asList("number")));
        // Any change to a CREATE statement in createAllTables() needs the same change in these
        // descriptions, or this comparison can fail.
        final TableInfo _infoNotes = new TableInfo("notes", _columnsNotes, _foreignKeysNotes, _indicesNotes);
        final TableInfo _existingNotes = TableInfo.read(_db, "notes");
        if (!_infoNotes.equals(_existingNotes)) {
          // The message gives the table with the record class in parentheses, then the expected
          // and the found descriptions.
          return new RoomOpenHelper.ValidationResult(false, "notes(app.notes.NoteRecord).\n"
                  + " Expected:\n" + _infoNotes + "\n"
                  + " Found:\n" + _existingNotes);
        }
        // reminders declares no index besides its primary key, so its expected index set is empty.
        final HashMap<String, TableInfo.Column> _columnsReminders = new HashMap<String, TableInfo.Column>(12);
        _columnsReminders.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsReminders.put("number", new TableInfo.Column("number", "TEXT", true, 0, null, 1));
        _columnsReminders.put("remind_plan_date", new TableInfo.Column("remind_plan_date", "INTEGER", true, 0, null, 1));
        _columnsReminders.put("remind_actual_date", new TableInfo.Column("remind_actual_date", "INTEGER", true, 0, null, 1));
        _columnsReminders.put("note", new TableInfo.Column("note", "TEXT", true, 0, null, 1));
        _columnsReminders.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsReminders.put("active", new TableInfo.Column("active", "INTEGER", true, 0, null, 1));
        _columnsReminders.put("recurring", new TableInfo.Column("recurring", "INTEGER", true, 0, null, 1));
        _columnsReminders.put("recurring_option", new TableInfo.Column("recurring_option", "TEXT", true, 0, null, 1));
        _columnsReminders.put("created_date", new TableInfo.Column("created_date", "INTEGER", true, 0, null, 1));
        _columnsReminders.put("cached_contact_uri", new TableInfo.Column("cached_contact_uri", "TEXT", true, 0, null, 1));
        _columnsReminders.put("cached_contact_name", new TableInfo.Column("cached_contact_name", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysReminders = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesReminders = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoReminders = new TableInfo("reminders", _columnsReminders, _foreignKeysReminders, _indicesReminders);
        final TableInfo _existingReminders = TableInfo.read(_db, "reminders");
        if (!_infoReminders.equals(_existingReminders)) {
          return new RoomOpenHelper.ValidationResult(false, "reminders(app.notes.Reminder).\n"
                  + " Expected:\n" + _infoReminders + "\n"
                  + " Found:\n" + _existingReminders);
        }
        final HashMap<String, TableInfo.Column> _columnsTags = new HashMap<String, TableInfo.Column>(2);
        _columnsTags.put("tagId", new TableInfo.Column("tagId", "INTEGER", true, 1, null, 1));
        _columnsTags.put("tagName", new TableInfo.Column("tagName", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTags = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTags = new HashSet<TableInfo.Index>(1);
        _indicesTags.add(new TableInfo.Index("index_tags_tagName", true, Arrays.asList("tagName")));
        final TableInfo _infoTags = new TableInfo("tags", _columnsTags, _foreignKeysTags, _indicesTags);
        final TableInfo _existingTags = TableInfo.read(_db, "tags");
        if (!_infoTags.equals(_existingTags)) {
          return new RoomOpenHelper.ValidationResult(false, "tags(app.notes.Tag).\n"
                  + " Expected:\n" + _infoTags + "\n"
                  + " Found:\n" + _existingTags);
        }
        final HashMap<String, TableInfo.Column> _columnsTagNoteCrossRef = new HashMap<String, TableInfo.Column>(2);
        _columnsTagNoteCrossRef.put("tagId", new TableInfo.Column("tagId", "INTEGER", true, 1, null, 1));
        // Key positions 1 and 2 encode PRIMARY KEY(tagId, id) in that order, and the comparison
        // includes these positions.
        _columnsTagNoteCrossRef.put("id", new TableInfo.Column("id", "INTEGER", true, 2, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTagNoteCrossRef = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTagNoteCrossRef = new HashSet<TableInfo.Index>(1);
        _indicesTagNoteCrossRef.add(new TableInfo.Index("index_TagNoteCrossRef_id", false, Arrays.asList("id")));
        final TableInfo _infoTagNoteCrossRef = new TableInfo("TagNoteCrossRef", _columnsTagNoteCrossRef, _foreignKeysTagNoteCrossRef, _indicesTagNoteCrossRef);
        final TableInfo _existingTagNoteCrossRef = TableInfo.read(_db, "TagNoteCrossRef");
        if (!_infoTagNoteCrossRef.equals(_existingTagNoteCrossRef)) {
          return new RoomOpenHelper.ValidationResult(false, "TagNoteCrossRef(app.notes.NoteTagCrossRef).\n"
                  + " Expected:\n" + _infoTagNoteCrossRef + "\n"
                  + " Found:\n" + _existingTagNoteCrossRef);
        }
        final HashMap<String, TableInfo.Column> _columnsContactData = new HashMap<String, TableInfo.Column>(6);
        _columnsContactData.put("contactDataId", new TableInfo.Column("contactDataId", "INTEGER", true, 1, null, 1));
        _columnsContactData.put("contactOwnerId", new TableInfo.Column("contactOwnerId", "INTEGER", true, 0, null, 1));
        _columnsContactData.put("dataType", new TableInfo.Column("dataType", "TEXT", true, 0, null, 1));
        _columnsContactData.put("dataValue", new TableInfo.Column("dataValue", "TEXT", true, 0, null, 1));
        _columnsContactData.put("dataMeta", new TableInfo.Column("dataMeta", "TEXT", true, 0, null, 1));
        _columnsContactData.put("dataPrimary", new TableInfo.Column("dataPrimary", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContactData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContactData = new HashSet<TableInfo.Index>(2);
        // Both contactData indices are marked unique (true), as in their CREATE UNIQUE INDEX
        // statements.
        _indicesContactData.add(new TableInfo.Index("index_contactData_contactDataId", true, Arrays.asList("contactDataId")));
        _indicesContactData.add(new TableInfo.Index("index_contactData_contactOwnerId_dataType_dataValue_dataMeta", true, Arrays.asList("contactOwnerId","dataType","dataValue","dataMeta")));
        final TableInfo _infoContactData = new TableInfo("contactData", _columnsContactData, _foreignKeysContactData, _indicesContactData);
        final TableInfo _existingContactData = TableInfo.read(_db, "contactData");
        if (!_infoContactData.equals(_existingContactData)) {
          return new RoomOpenHelper.ValidationResult(false, "contactData(app.notes.ContactData).\n"
                  + " Expected:\n" + _infoContactData + "\n"
                  + " Found:\n" + _existingContactData);
        }
        // Reached only when all five tables matched; a null message goes with success.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "fb94023d4be6e60561043fa671161255", "48d70ea8fa31b668e095d5d614ca3444");
    // The open callback is attached here, so the helper created by config.sqliteOpenHelperFactory carries the table
    // creation and checks above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    // The factory from the configuration builds the concrete helper. The database file name comes
    // from config.name.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Must run off the main thread; assertNotMainThread checks this before any row is deleted.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Begins the transaction through the database class rather than on _db directly, so the five
      // deletes commit or roll back together.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `notes`");
      _db.execSQL("DELETE FROM `reminders`");
      _db.execSQL("DELETE FROM `tags`");
      _db.execSQL("DELETE FROM `TagNoteCrossRef`");
      _db.execSQL("DELETE FROM `contactData`");
      // Without this mark, endTransaction rolls the deletes back.
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs even if a delete threw. FULL copies the write-ahead log into the main database file,
      // and the cursor is closed at once because no rows are needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot VACUUM inside a transaction, so the step is skipped while an outer
      // transaction is still open on this connection, as when clearAllTables is called inside
      // another transaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the type converter classes its implementation reports needing,
    // one entry for each of the three DAOs.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(NoteDao.class, NoteDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ReminderDao.class, ReminderDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(TagDao.class, NoteTagDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
