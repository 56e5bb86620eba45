package com.cybevex.callnotespro.db;

import androidx.room.j0_2;
import androidx.room.j_2;
import androidx.room.p_2;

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

import v3.g_2;

/**
 * Room database with three lazily created DAOs over five tables.
 */
public final class NotesDatabase_Impl extends NotesDatabase {
  private volatile NoteDao _noteDao;

  private volatile ReminderDao _reminderDao;

  private volatile TagDao _tagDao;

  @Override
  public NoteDao getNotesDao() {
    // Volatile fast path: once a DAO exists it is returned without locking.
    if (_noteDao != null) {
      return _noteDao;
    } else {
      synchronized(this) {
        // Checked again under the lock, so two threads arriving together still create only one DAO
        // for this database object.
        if(_noteDao == null) {
          _noteDao = new NoteDaoImpl(this);
        }
        return _noteDao;
      }
    }
  }

  @Override
  public ReminderDao getContactDataDao() {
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
          _tagDao = new NoteTagDaoImpl(this);
        }
        return _tagDao;
      }
    }
  }

  @Override
  protected p_2 g() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The five names are exactly the tables created in a() below; a new table needs listing here
    // as well.
    return new p_2(this, _shadowTablesMap, _viewTables, "notes","reminders","tags","TagNoteCrossRef","contactData");
  }

  @Override
  protected w3.c_2 h(j_2 config) {
    final j0_2 _openCallback = new j0_2(config, new j0_2.a_2(8) {
      @Override
      public void a(w3.b_2 _db) {
        // Every column is NOT NULL; the expected descriptions in g() repeat these definitions.
        _db.y("CREATE TABLE IF NOT EXISTS `notes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `number` TEXT NOT NULL, `name` TEXT NOT NULL, `company` TEXT NOT NULL, `title` TEXT NOT NULL, `note` TEXT NOT NULL, `editdate` TEXT NOT NULL, `syncdate` TEXT NOT NULL, `enguid` TEXT NOT NULL, `on_syncdate` TEXT NOT NULL, `on_guid` TEXT NOT NULL, `firebase_guid` TEXT NOT NULL, `cached_contact_uri` TEXT NOT NULL, `pinned` INTEGER NOT NULL, `color` TEXT NOT NULL, `private_note` INTEGER NOT NULL)");
        _db.y("CREATE INDEX IF NOT EXISTS `number_index` ON `notes` (`number`)");
        _db.y("CREATE TABLE IF NOT EXISTS `reminders` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `number` TEXT NOT NULL, `remind_plan_date` INTEGER NOT NULL, `remind_actual_date` INTEGER NOT NULL, `note` TEXT NOT NULL, `type` INTEGER NOT NULL, `active` INTEGER NOT NULL, `recurring` INTEGER NOT NULL, `recurring_option` TEXT NOT NULL, `created_date` INTEGER NOT NULL, `cached_contact_uri` TEXT NOT NULL, `cached_contact_name` TEXT NOT NULL)");
        _db.y("CREATE TABLE IF NOT EXISTS `tags` (`tagId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tagName` TEXT NOT NULL)");
        _db.y("CREATE UNIQUE INDEX IF NOT EXISTS `index_tags_tagName` ON `tags` (`tagName`)");
        // The composite key stores each tagId and id pair only once.
        _db.y("CREATE TABLE IF NOT EXISTS `TagNoteCrossRef` (`tagId` INTEGER NOT NULL, `id` INTEGER NOT NULL, PRIMARY KEY(`tagId`, `id`))");
        // The primary key leads with tagId, so lookups by id alone need this separate index.
        _db.y("CREATE INDEX IF NOT EXISTS `index_TagNoteCrossRef_id` ON `TagNoteCrossRef` (`id`)");
        _db.y("CREATE TABLE IF NOT EXISTS `contactData` (`contactDataId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `contactOwnerId` INTEGER NOT NULL, `dataType` TEXT NOT NULL, `dataValue` TEXT NOT NULL, `dataMeta` TEXT NOT NULL, `dataPrimary` INTEGER NOT NULL)");
        _db.y("CREATE UNIQUE INDEX IF NOT EXISTS `index_contactData_contactDataId` ON `contactData` (`contactDataId`)");
        _db.y("CREATE UNIQUE INDEX IF NOT EXISTS `index_contactData_contactOwnerId_dataType_dataValue_dataMeta` ON `contactData` (`contactOwnerId`, `dataType`, `dataValue`, `dataMeta`)");
        _db.y("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash inserted here is the same literal as the first string passed to j0_2 after this
        // callback.
        _db.y("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'fb94023d4be6e60561043fa671161255')");
      }

      @Override
      public void b(w3.b_2 _db) {
        // None of the CREATE statements declare foreign keys, so the drop order carries no
        // dependency.
        _db.y("DROP TABLE IF EXISTS `notes`");
        _db.y("DROP TABLE IF EXISTS `reminders`");
        _db.y("DROP TABLE IF EXISTS `tags`");
        _db.y("DROP TABLE IF EXISTS `TagNoteCrossRef`");
        _db.y("DROP TABLE IF EXISTS `contactData`");
        // h may be null; every loop over it is guarded.
        if (NotesDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = NotesDatabase_Impl.this.h.size(); _i < _size; _i++) {
            NotesDatabase_Impl.this.h.get(_i).b(_db);
          }
        }
      }

      @Override
      protected void c(w3.b_2 _db) {
        if (NotesDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = NotesDatabase_Impl.this.h.size(); _i < _size; _i++) {
            NotesDatabase_Impl.this.h.get(_i).a(_db);
          }
        }
      }

      @Override
      public void d(w3.b_2 _db) {
        // a is assigned before u(_db) and the h callbacks run; keep this order if either of them
        // reads a.
        NotesDatabase_Impl.this.a = _db;
        NotesDatabase_Impl.this.u(_db);
        if (NotesDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = NotesDatabase_Impl.this.h.size(); _i < _size; _i++) {
            NotesDatabase_Impl.this.h.get(_i).c(_db);
          }
        }
      }

      @Override
      public void e(w3.b_2 _db) {
      }

      @Override
      public void f(w3.b_2 _db) {
        v3.c_2.b(_db);
      }

      // Checks the tables one by one and returns at the first mismatch, so later tables go
      // unchecked and the message names only that table with expected and found descriptions.
      @Override
      protected j0_2.b_2 g(w3.b_2 _db) {
        // Capacity matches the number of columns put below.
        final HashMap<String, g_2.a_2> _columnsNotes = new HashMap<String, g_2.a_2>(16);
        _columnsNotes.put("id", new g_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsNotes.put("number", new g_2.a_2("number", "TEXT", true, 0, null, 1));
        _columnsNotes.put("name", new g_2.a_2("name", "TEXT", true, 0, null, 1));
        _columnsNotes.put("company", new g_2.a_2("company", "TEXT", true, 0, null, 1));
        _columnsNotes.put("title", new g_2.a_2("title", "TEXT", true, 0, null, 1));
        _columnsNotes.put("note", new g_2.a_2("note", "TEXT", true, 0, null, 1));
        _columnsNotes.put("editdate", new g_2.a_2("editdate", "TEXT", true, 0, null, 1));
        _columnsNotes.put("syncdate", new g_2.a_2("syncdate", "TEXT", true, 0, null, 1));
        _columnsNotes.put("enguid", new g_2.a_2("enguid", "TEXT", true, 0, null, 1));
        _columnsNotes.put("on_syncdate", new g_2.a_2("on_syncdate", "TEXT", true, 0, null, 1));
        _columnsNotes.put("on_guid", new g_2.a_2("on_guid", "TEXT", true, 0, null, 1));
        _columnsNotes.put("firebase_guid", new g_2.a_2("firebase_guid", "TEXT", true, 0, null, 1));
        _columnsNotes.put("cached_contact_uri", new g_2.a_2("cached_contact_uri", "TEXT", true, 0, null, 1));
        _columnsNotes.put("pinned", new g_2.a_2("pinned", "INTEGER", true, 0, null, 1));
        _columnsNotes.put("color", new g_2.a_2("color", "TEXT", true, 0, null, 1));
        _columnsNotes.put("private_note", new g_2.a_2("private_note", "INTEGER", true, 0, null, 1));
        final HashSet<g_2.b_2> _foreignKeysNotes = new HashSet<g_2.b_2>(0);
        final HashSet<g_2.d_2> _indicesNotes = new HashSet<g_2.d_2>(1);
        _indicesNotes.add(new g_2.d_2("number_index", false, Arrays.asList("number")));
        // Any change to a CREATE statement in a() needs the same change in these descriptions, or
        // this comparison can fail.
        final g_2 _infoNotes = new g_2("notes", _columnsNotes, _foreignKeysNotes, _indicesNotes);
        final g_2 _existingNotes = g_2.a(_db, "notes");
        if (!_infoNotes.equals(_existingNotes)) {
          return new j0_2.b_2(false, "notes(com.cybevex.callnotespro.db.NoteDB).\n"
                  + " Expected:\n" + _infoNotes + "\n"
                  + " Found:\n" + _existingNotes);
        }
        final HashMap<String, g_2.a_2> _columnsReminders = new HashMap<String, g_2.a_2>(12);
        _columnsReminders.put("id", new g_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsReminders.put("number", new g_2.a_2("number", "TEXT", true, 0, null, 1));
        _columnsReminders.put("remind_plan_date", new g_2.a_2("remind_plan_date", "INTEGER", true, 0, null, 1));
        _columnsReminders.put("remind_actual_date", new g_2.a_2("remind_actual_date", "INTEGER", true, 0, null, 1));
        _columnsReminders.put("note", new g_2.a_2("note", "TEXT", true, 0, null, 1));
        _columnsReminders.put("type", new g_2.a_2("type", "INTEGER", true, 0, null, 1));
        _columnsReminders.put("active", new g_2.a_2("active", "INTEGER", true, 0, null, 1));
        _columnsReminders.put("recurring", new g_2.a_2("recurring", "INTEGER", true, 0, null, 1));
        _columnsReminders.put("recurring_option", new g_2.a_2("recurring_option", "TEXT", true, 0, null, 1));
        _columnsReminders.put("created_date", new g_2.a_2("created_date", "INTEGER", true, 0, null, 1));
        _columnsReminders.put("cached_contact_uri", new g_2.a_2("cached_contact_uri", "TEXT", true, 0, null, 1));
        _columnsReminders.put("cached_contact_name", new g_2.a_2("cached_contact_name", "TEXT", true, 0, null, 1));
        final HashSet<g_2.b_2> _foreignKeysReminders = new HashSet<g_2.b_2>(0);
        final HashSet<g_2.d_2> _indicesReminders = new HashSet<g_2.d_2>(0);
        final g_2 _infoReminders = new g_2("reminders", _columnsReminders, _foreignKeysReminders, _indicesReminders);
        final g_2 _existingReminders = g_2.a(_db, "reminders");
        if (!_infoReminders.equals(_existingReminders)) {
          return new j0_2.b_2(false, "reminders(com.cybevex.callnotespro.db.Reminder).\n"
                  + " Expected:\n" + _infoReminders + "\n"
                  + " Found:\n" + _existingReminders);
        }
        final HashMap<String, g_2.a_2> _columnsTags = new HashMap<String, g_2.a_2>(2);
        _columnsTags.put("tagId", new g_2.a_2("tagId", "INTEGER", true, 1, null, 1));
        _columnsTags.put("tagName", new g_2.a_2("tagName", "TEXT", true, 0, null, 1));
        final HashSet<g_2.b_2> _foreignKeysTags = new HashSet<g_2.b_2>(0);
        final HashSet<g_2.d_2> _indicesTags = new HashSet<g_2.d_2>(1);
        _indicesTags.add(new g_2.d_2("index_tags_tagName", true, Arrays.asList("tagName")));
        final g_2 _infoTags = new g_2("tags", _columnsTags, _foreignKeysTags, _indicesTags);
        final g_2 _existingTags = g_2.a(_db, "tags");
        if (!_infoTags.equals(_existingTags)) {
          return new j0_2.b_2(false, "tags(com.cybevex.callnotespro.db.Tag).\n"
                  + " Expected:\n" + _infoTags + "\n"
                  + " Found:\n" + _existingTags);
        }
        final HashMap<String, g_2.a_2> _columnsTagNoteCrossRef = new HashMap<String, g_2.a_2>(2);
        _columnsTagNoteCrossRef.put("tagId", new g_2.a_2("tagId", "INTEGER", true, 1, null, 1));
        // The 1 for tagId and 2 for id line up with their order in the PRIMARY KEY clause of the
        // CREATE statement.
        _columnsTagNoteCrossRef.put("id", new g_2.a_2("id", "INTEGER", true, 2, null, 1));
        final HashSet<g_2.b_2> _foreignKeysTagNoteCrossRef = new HashSet<g_2.b_2>(0);
        final HashSet<g_2.d_2> _indicesTagNoteCrossRef = new HashSet<g_2.d_2>(1);
        _indicesTagNoteCrossRef.add(new g_2.d_2("index_TagNoteCrossRef_id", false, Arrays.asList("id")));
        final g_2 _infoTagNoteCrossRef = new g_2("TagNoteCrossRef", _columnsTagNoteCrossRef, _foreignKeysTagNoteCrossRef, _indicesTagNoteCrossRef);
        final g_2 _existingTagNoteCrossRef = g_2.a(_db, "TagNoteCrossRef");
        if (!_infoTagNoteCrossRef.equals(_existingTagNoteCrossRef)) {
          return new j0_2.b_2(false, "TagNoteCrossRef(com.cybevex.callnotespro.db.TagNoteCrossRef).\n"
                  + " Expected:\n" + _infoTagNoteCrossRef + "\n"
                  + " Found:\n" + _existingTagNoteCrossRef);
        }
        final HashMap<String, g_2.a_2> _columnsContactData = new HashMap<String, g_2.a_2>(6);
        _columnsContactData.put("contactDataId", new g_2.a_2("contactDataId", "INTEGER", true, 1, null, 1));
        _columnsContactData.put("contactOwnerId", new g_2.a_2("contactOwnerId", "INTEGER", true, 0, null, 1));
        _columnsContactData.put("dataType", new g_2.a_2("dataType", "TEXT", true, 0, null, 1));
        _columnsContactData.put("dataValue", new g_2.a_2("dataValue", "TEXT", true, 0, null, 1));
        _columnsContactData.put("dataMeta", new g_2.a_2("dataMeta", "TEXT", true, 0, null, 1));
        _columnsContactData.put("dataPrimary", new g_2.a_2("dataPrimary", "INTEGER", true, 0, null, 1));
        final HashSet<g_2.b_2> _foreignKeysContactData = new HashSet<g_2.b_2>(0);
        final HashSet<g_2.d_2> _indicesContactData = new HashSet<g_2.d_2>(2);
        _indicesContactData.add(new g_2.d_2("index_contactData_contactDataId", true, Arrays.asList("contactDataId")));
        _indicesContactData.add(new g_2.d_2("index_contactData_contactOwnerId_dataType_dataValue_dataMeta", true, Arrays.asList("contactOwnerId","dataType","dataValue","dataMeta")));
        final g_2 _infoContactData = new g_2("contactData", _columnsContactData, _foreignKeysContactData, _indicesContactData);
        final g_2 _existingContactData = g_2.a(_db, "contactData");
        if (!_infoContactData.equals(_existingContactData)) {
          return new j0_2.b_2(false, "contactData(com.cybevex.callnotespro.db.ContactData).\n"
                  + " Expected:\n" + _infoContactData + "\n"
                  + " Found:\n" + _existingContactData);
        }
        // Reached only when all five tables matched.
        return new j0_2.b_2(true, null);
      }
    }, "fb94023d4be6e60561043fa671161255", "48d70ea8fa31b668e095d5d614ca3444");
    // The open callback is attached here, so the helper returned by config.a.a carries the table
    // creation and checks above.
    final w3.c_2.b_2 _sqliteConfig = w3.c_2.b_2.a(config.b)
        .c(config.c)
        .b(_openCallback)
        .a();
    final w3.c_2 _helper = config.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> o() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(NoteDao.class, NoteDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ReminderDao.class, ReminderDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(TagDao.class, NoteTagDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
