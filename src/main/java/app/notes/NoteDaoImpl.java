/*
 * Persists notes and the contact-data rows attached to them in SQLite through one RoomDatabase, as
 * the NoteDao implementation. The constructor builds every write statement once. An adapter binds
 * an entity's fields to numbered placeholders, and each write runs between beginTransaction and
 * endTransaction, so an exception skips setTransactionSuccessful and the change is rolled back.
 * Reads bind their parameters to a pooled RoomSQLiteQuery, walk the cursor, rebuild NoteRecord or
 * ContactData objects column by column, and close the cursor when done. Calls come in three
 * styles: blocking methods, LiveData queries that rerun when a watched table changes, and
 * suspend-style methods run through CoroutinesRoom.
 */
package app.notes;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;
import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

/**
 * Every blocking method here calls assertNotSuspendingTransaction before it touches the database.
 * The LiveData and coroutine methods skip that check because they run their work through Room's
 * own executors. Every column maps straight to a long, a String or a 0/1 integer, so no type
 * converter takes part in binding or reading.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class NoteDaoImpl implements NoteDao {
  // The one database handle shared by every adapter, statement, query and transaction in this
  // class. All cursors are opened through DBUtil against it.
  private final RoomDatabase database;

  // Used only by insertNote. It binds all sixteen note columns and, under INSERT OR FAIL, throws
  // rather than overwriting when a row conflicts.
  private final EntityInsertionAdapter<NoteRecord> noteInsertionAdapter;

  // Used only by insertContactData. Under INSERT OR IGNORE a conflicting row is skipped instead of
  // raising an error.
  private final EntityInsertionAdapter<ContactData> contactDataInsertionAdapter;

  // Used only by deleteNote. It matches rows by id alone, so only the entity's id matters here.
  private final EntityDeletionOrUpdateAdapter<NoteRecord> noteDeletionAdapter;

  // Used only by deleteContactData. It matches rows by contactDataId alone.
  private final EntityDeletionOrUpdateAdapter<ContactData> contactDataDeletionAdapter;

  // Used only by updateNote. It rewrites every column of the row whose id equals the entity's id.
  private final EntityDeletionOrUpdateAdapter<NoteRecord> noteUpdateAdapter;

  // A reusable compiled statement behind clearOnSyncGuid. It is acquired and released around each
  // call.
  private final SharedSQLiteStatement __preparedStmtOfClearOnSyncGuid;

  // A reusable compiled statement behind resetOnSyncStatus. It follows the same acquire and
  // release pattern.
  private final SharedSQLiteStatement __preparedStmtOfResetOnSyncStatus;

  // Only registers SQL text and bind routines against __db; no SQL runs here. Each adapter
  // compiles its statement when a DAO method first acquires it, so building this object costs
  // almost nothing.
  public NoteDaoImpl(RoomDatabase __db) {
    this.database = __db;
    this.noteInsertionAdapter = new EntityInsertionAdapter<NoteRecord>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL. With an integer primary key, SQLite then
        // chooses the row id itself. For example, an entity with id 0 is stored under the next
        // free id, which insertAndReturnId hands back. An entity with id 42 is stored under 42,
        // and if 42 is already taken, OR FAIL makes the statement throw.
        return "INSERT OR FAIL INTO `notes` (`id`,`number`,`name`,`company`,`title`,`note`,`editdate`,`syncdate`,`enguid`,`on_syncdate`,`on_guid`,`firebase_guid`,`cached_contact_uri`,`pinned`,`color`,`private_note`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, NoteRecord entity) {
        // The id is bound even when it is 0. The nullif in the SQL, not this code, decides whether
        // SQLite assigns a fresh one.
        statement.bindLong(1, entity.getId());
        // Each nullable String goes through bindNull when absent, because Android's bindString
        // rejects a null value. A missing field therefore becomes SQL NULL rather than text. The
        // same pattern repeats for columns 3 to 13 and 15.
        if (entity.getNumber() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getNumber());
        }
        if (entity.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getName());
        }
        if (entity.getCompany() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getCompany());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getTitle());
        }
        if (entity.getNote() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getNote());
        }
        if (entity.getEditdate() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getEditdate());
        }
        if (entity.getSyncdate() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getSyncdate());
        }
        if (entity.getEnguid() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getEnguid());
        }
        if (entity.getOnSyncdate() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getOnSyncdate());
        }
        if (entity.getOnGuid() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getOnGuid());
        }
        if (entity.getFirebaseGuid() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getFirebaseGuid());
        }
        if (entity.getCachedUri() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getCachedUri());
        }
        // Booleans are stored as 1 or 0. Every reader in this class turns them back with != 0, so
        // any nonzero stored value reads as true.
        final int _tmp = entity.getPinned() ? 1 : 0;
        statement.bindLong(14, _tmp);
        if (entity.getColor() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getColor());
        }
        final int _tmp_1 = entity.getPrivateNote() ? 1 : 0;
        statement.bindLong(16, _tmp_1);
      }
    };
    this.contactDataInsertionAdapter = new EntityInsertionAdapter<ContactData>(__db) {
      @Override
      public String createQuery() {
        // A contact row with contactDataId 0 gets a new id through nullif, as with notes. Because
        // of OR IGNORE, a conflicting row leaves the table unchanged and no exception is raised.
        // In that case insertAndReturnId reports -1 instead of a row id, so callers must check for
        // it.
        return "INSERT OR IGNORE INTO `contactData` (`contactDataId`,`contactOwnerId`,`dataType`,`dataValue`,`dataMeta`,`dataPrimary`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ContactData entity) {
        statement.bindLong(1, entity.getContactDataId());
        // contactOwnerId holds the id of the note this row belongs to. getContactDataForNote and
        // loadContactsForNotes both select contact rows by comparing this column with note ids.
        statement.bindLong(2, entity.getContactOwnerId());
        if (entity.getDataType() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getDataType());
        }
        if (entity.getDataValue() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getDataValue());
        }
        if (entity.getDataMeta() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getDataMeta());
        }
        // dataPrimary is stored as 1 or 0 and read back with != 0.
        final int _tmp = entity.getDataPrimary() ? 1 : 0;
        statement.bindLong(6, _tmp);
      }
    };
    this.noteDeletionAdapter = new EntityDeletionOrUpdateAdapter<NoteRecord>(__db) {
      @Override
      public String createQuery() {
        // Deletes at most the row whose id matches. If no row has that id the statement changes
        // nothing and does not fail.
        return "DELETE FROM `notes` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, NoteRecord entity) {
        // Only the key is bound; the rest of the entity is ignored by this delete.
        statement.bindLong(1, entity.getId());
      }
    };
    this.contactDataDeletionAdapter = new EntityDeletionOrUpdateAdapter<ContactData>(__db) {
      @Override
      public String createQuery() {
        // Removes the contact row by its own key, leaving its note and the other contact rows of
        // that note untouched.
        return "DELETE FROM `contactData` WHERE `contactDataId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ContactData entity) {
        statement.bindLong(1, entity.getContactDataId());
      }
    };
    this.noteUpdateAdapter = new EntityDeletionOrUpdateAdapter<NoteRecord>(__db) {
      @Override
      public String createQuery() {
        // The id is listed twice, once among the SET columns and once in the WHERE clause. OR FAIL
        // makes a constraint violation throw instead of being skipped. An entity whose id matches
        // no row updates nothing and raises no error.
        return "UPDATE OR FAIL `notes` SET `id` = ?,`number` = ?,`name` = ?,`company` = ?,`title` = ?,`note` = ?,`editdate` = ?,`syncdate` = ?,`enguid` = ?,`on_syncdate` = ?,`on_guid` = ?,`firebase_guid` = ?,`cached_contact_uri` = ?,`pinned` = ?,`color` = ?,`private_note` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, NoteRecord entity) {
        // Position 1 is the value written to id, and position 17 at the end selects the row. Both
        // come from the same getter, so the key never changes. For example, a note with id 7 runs
        // UPDATE ... SET id = 7, ... WHERE id = 7.
        statement.bindLong(1, entity.getId());
        if (entity.getNumber() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getNumber());
        }
        if (entity.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getName());
        }
        if (entity.getCompany() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getCompany());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getTitle());
        }
        if (entity.getNote() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getNote());
        }
        if (entity.getEditdate() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getEditdate());
        }
        if (entity.getSyncdate() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getSyncdate());
        }
        if (entity.getEnguid() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getEnguid());
        }
        if (entity.getOnSyncdate() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getOnSyncdate());
        }
        if (entity.getOnGuid() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getOnGuid());
        }
        if (entity.getFirebaseGuid() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getFirebaseGuid());
        }
        if (entity.getCachedUri() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getCachedUri());
        }
        final int _tmp = entity.getPinned() ? 1 : 0;
        statement.bindLong(14, _tmp);
        if (entity.getColor() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getColor());
        }
        final int _tmp_1 = entity.getPrivateNote() ? 1 : 0;
        statement.bindLong(16, _tmp_1);
        // This is the WHERE-clause id that picks the row to overwrite. It must be bound last to
        // match the seventeenth placeholder.
        statement.bindLong(17, entity.getId());
      }
    };
    new EntityDeletionOrUpdateAdapter<ContactData>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `contactData` SET `contactDataId` = ?,`contactOwnerId` = ?,`dataType` = ?,`dataValue` = ?,`dataMeta` = ?,`dataPrimary` = ? WHERE `contactDataId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ContactData entity) {
        statement.bindLong(1, entity.getContactDataId());
        statement.bindLong(2, entity.getContactOwnerId());
        if (entity.getDataType() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getDataType());
        }
        if (entity.getDataValue() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getDataValue());
        }
        if (entity.getDataMeta() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getDataMeta());
        }
        final int _tmp = entity.getDataPrimary() ? 1 : 0;
        statement.bindLong(6, _tmp);
        statement.bindLong(7, entity.getContactDataId());
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE notes SET enguid=''";
        return _query;
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE notes SET syncdate='0'";
        return _query;
      }
    };
    // Shared by every call to clearOnSyncGuid. SharedSQLiteStatement keeps the compiled form while
    // it is free, rather than compiling per call.
    this.__preparedStmtOfClearOnSyncGuid = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so on_guid is overwritten in every notes row in a single
        // statement. A later getByOneNoteId lookup with an earlier guid will no longer match any
        // note.
        final String _query = "UPDATE notes SET on_guid=''";
        return _query;
      }
    };
    // Shared by every call to resetOnSyncStatus, in the same way as the statement above.
    this.__preparedStmtOfResetOnSyncStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Writes the text '0' into on_syncdate for every notes row. The value is a string,
        // matching how the insert and update adapters bind this column with bindString.
        final String _query = "UPDATE notes SET on_syncdate='0'";
        return _query;
      }
    };
  }

  // Builds a NoteRecord from the cursor's current row, so the caller must move the cursor onto a
  // row first. Unlike the inline readers below, it looks columns up by name each time and
  // tolerates missing ones. An absent column yields 0, null or false instead of an exception.
  // getByOneNoteId and getNoteByNumber use it.
  private NoteRecord entityCursorConverterNoteRecord(@NonNull final Cursor cursor) {
    // getColumnIndex returns -1 for a column the cursor does not have. Each branch below tests for
    // that -1 before reading.
    final int _cursorIndexOfId = cursor.getColumnIndex("id");
    
    final int _cursorIndexOfNumber = cursor.getColumnIndex("number");
   
    final int _cursorIndexOfName = cursor.getColumnIndex("name");
    
    final int _cursorIndexOfCompany = cursor.getColumnIndex("company");
    
    final int _cursorIndexOfTitle = cursor.getColumnIndex("title");
   
    final int _cursorIndexOfNote = cursor.getColumnIndex("note");
    
    final int _cursorIndexOfEditdate = cursor.getColumnIndex("editdate");
    
    final int _cursorIndexOfSyncdate = cursor.getColumnIndex("syncdate");
    
    final int _cursorIndexOfEnguid = cursor.getColumnIndex("enguid");
    final int _cursorIndexOfOnSyncdate = cursor.getColumnIndex("on_syncdate");
    
    final int _cursorIndexOfOnGuid = cursor.getColumnIndex("on_guid");
    final int _cursorIndexOfFirebaseGuid = cursor.getColumnIndex("firebase_guid");
    
    final int _cursorIndexOfCachedUri = cursor.getColumnIndex("cached_contact_uri");
    final int _cursorIndexOfPinned = cursor.getColumnIndex("pinned");
    
    final int _cursorIndexOfColor = cursor.getColumnIndex("color");
    
    final int _cursorIndexOfPrivateNote = cursor.getColumnIndex("private_note");

    final long _tmpId;
    // When there is no id column the record gets id 0, the same value the insert adapter treats as
    // "let SQLite pick".
    if (_cursorIndexOfId == -1) {
      _tmpId = 0;
    } else {
      _tmpId = cursor.getLong(_cursorIndexOfId);
    }

    final String _tmpNumber;
    // A missing column and a SQL NULL both produce a null field, so callers cannot tell the two
    // apart.
    if (_cursorIndexOfNumber == -1 || cursor.isNull(_cursorIndexOfNumber)) {
      _tmpNumber = null;
    } else {
      _tmpNumber = cursor.getString(_cursorIndexOfNumber);
    }
    
    final String _tmpName;
    if (_cursorIndexOfName == -1 || cursor.isNull(_cursorIndexOfName)) {
      _tmpName = null;
    } else {
      _tmpName = cursor.getString(_cursorIndexOfName);
    }

    final String _tmpCompany;
    if (_cursorIndexOfCompany == -1 || cursor.isNull(_cursorIndexOfCompany)) {
      _tmpCompany = null;
    } else {
      _tmpCompany = cursor.getString(_cursorIndexOfCompany);
    }

    final String _tmpTitle;
    if (_cursorIndexOfTitle == -1 || cursor.isNull(_cursorIndexOfTitle)) {
      _tmpTitle = null;
    } else {
      _tmpTitle = cursor.getString(_cursorIndexOfTitle);
    }

    final String _tmpNote;
    if (_cursorIndexOfNote == -1 || cursor.isNull(_cursorIndexOfNote)) {
      _tmpNote = null;
    } else {
      _tmpNote = cursor.getString(_cursorIndexOfNote);
    }

    final String _tmpEditdate;
    if (_cursorIndexOfEditdate == -1 || cursor.isNull(_cursorIndexOfEditdate)) {
      _tmpEditdate = null;
    } else {
      _tmpEditdate = cursor.getString(_cursorIndexOfEditdate);
    }

    final String _tmpSyncdate;
    if (_cursorIndexOfSyncdate == -1 || cursor.isNull(_cursorIndexOfSyncdate)) {
      _tmpSyncdate = null;
    } else {
      _tmpSyncdate = cursor.getString(_cursorIndexOfSyncdate);
    }

    final String _tmpEnguid;
    if (_cursorIndexOfEnguid == -1 || cursor.isNull(_cursorIndexOfEnguid)) {
      _tmpEnguid = null;
    } else {
      _tmpEnguid = cursor.getString(_cursorIndexOfEnguid);
    }

    final String _tmpOnSyncdate;
    if (_cursorIndexOfOnSyncdate == -1 || cursor.isNull(_cursorIndexOfOnSyncdate)) {
      _tmpOnSyncdate = null;
    } else {
      _tmpOnSyncdate = cursor.getString(_cursorIndexOfOnSyncdate);
    }

    final String _tmpOnGuid;
    if (_cursorIndexOfOnGuid == -1 || cursor.isNull(_cursorIndexOfOnGuid)) {
      _tmpOnGuid = null;
    } else {
      _tmpOnGuid = cursor.getString(_cursorIndexOfOnGuid);
    }

    final String _tmpFirebaseGuid;
    if (_cursorIndexOfFirebaseGuid == -1 || cursor.isNull(_cursorIndexOfFirebaseGuid)) {
      _tmpFirebaseGuid = null;
    } else {
      _tmpFirebaseGuid = cursor.getString(_cursorIndexOfFirebaseGuid);
    }

    final String _tmpCachedUri;
    if (_cursorIndexOfCachedUri == -1 || cursor.isNull(_cursorIndexOfCachedUri)) {
      _tmpCachedUri = null;
    } else {
      _tmpCachedUri = cursor.getString(_cursorIndexOfCachedUri);
    }

    final boolean _tmpPinned;
    // A missing pinned column reads as not pinned. Otherwise the stored integer is compared with
    // zero, so 1 gives true and 0 gives false.
    if (_cursorIndexOfPinned == -1) {
      _tmpPinned = false;
    } else {
      final int _tmp;
      _tmp = cursor.getInt(_cursorIndexOfPinned);
      _tmpPinned = _tmp != 0;
    }

    final String _tmpColor;
    if (_cursorIndexOfColor == -1 || cursor.isNull(_cursorIndexOfColor)) {
      _tmpColor = null;
    } else {
      _tmpColor = cursor.getString(_cursorIndexOfColor);
    }

    final boolean _tmpPrivateNote;
    // Follows the same rule as pinned: a missing private_note column defaults to false, and
    // otherwise any nonzero integer means true.
    if (_cursorIndexOfPrivateNote == -1) {
      _tmpPrivateNote = false;
    } else {
      final int _tmp_1;
      _tmp_1 = cursor.getInt(_cursorIndexOfPrivateNote);
      _tmpPrivateNote = _tmp_1 != 0;
    }

    // The arguments must follow NoteRecord's constructor order. Swapping two String fields would
    // compile and silently store data in the wrong field.
    return new NoteRecord(_tmpId, _tmpNumber, _tmpName, _tmpCompany, _tmpTitle, _tmpNote, _tmpEditdate, _tmpSyncdate, _tmpEnguid, _tmpOnSyncdate, _tmpOnGuid, _tmpFirebaseGuid, _tmpCachedUri, _tmpPinned, _tmpColor, _tmpPrivateNote);
  }

  // Fills, in place, the list stored under each key of map with the contact rows whose
  // contactOwnerId equals that key. Keys are note ids, and values are lists created by the caller.
  // Nothing is returned; results are visible only through those lists. Keys with no matching rows
  // keep whatever their list already held.
  private void loadContactsForNotes(
      @NonNull final LongSparseArray<ArrayList<ContactData>> map) {
    // With no keys there is nothing to select, so no SQL is built or run.
    if (map.isEmpty()) {
      return;
    }
    // Split large key sets into chunks of 999, the SQLite bind argument limit
    if (map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Each chunk map stores the same list objects as the caller's map, not copies. Rows loaded
      // for a chunk therefore land in the caller's lists. For example, 2500 keys are processed as
      // chunks of 999, 999 and 502.
      LongSparseArray<ArrayList<ContactData>> _tmpInnerMap = new LongSparseArray<ArrayList<ContactData>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(map.keyAt(_mapIndex), map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        // A full chunk is handed to a recursive call. Its size is at the limit and not above it,
        // so that call skips this branch and runs the query directly.
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          loadContactsForNotes(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<ContactData>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Flushes the last, partly filled chunk. It is skipped when the key count is an exact
      // multiple of the chunk size.
      if (_tmpIndex > 0) {
        loadContactsForNotes(_tmpInnerMap);
      }
      // Returns so that the oversized map is never bound as one statement itself; all work has
      // already been done chunk by chunk.
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `contactDataId`,`contactOwnerId`,`dataType`,`dataValue`,`dataMeta`,`dataPrimary` FROM `contactData` WHERE `contactOwnerId` IN (");
    final int _inputSize = map.size();
    // Writes one comma-separated placeholder per key. For example, three keys give the clause IN
    // (?,?,?).
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count must equal the number of placeholders just written, or the query cannot
    // bind every value.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Keys are bound in the map's own order at positions 1 to n, matching the placeholders from
    // left to right.
    for (int i = 0; i < map.size(); i++) {
      final long _item = map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    // No transaction is opened here. getNoteWithContactData calls this inside its own transaction,
    // so the note row and its contacts are read from one database state.
    final Cursor _cursor = DBUtil.query(database, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "contactOwnerId");
      // If the result lacks the owner column, rows cannot be matched to keys, so the lists are
      // left as they were.
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfContactDataId = CursorUtil.getColumnIndexOrThrow(_cursor, "contactDataId");
      final int _cursorIndexOfContactOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "contactOwnerId");
      final int _cursorIndexOfDataType = CursorUtil.getColumnIndexOrThrow(_cursor, "dataType");
      final int _cursorIndexOfDataValue = CursorUtil.getColumnIndexOrThrow(_cursor, "dataValue");
      final int _cursorIndexOfDataMeta = CursorUtil.getColumnIndexOrThrow(_cursor, "dataMeta");
      final int _cursorIndexOfDataPrimary = CursorUtil.getColumnIndexOrThrow(_cursor, "dataPrimary");
      while (_cursor.moveToNext()) {
        // The owner id of each row picks the list to append to. A null result means the owner is
        // not a key, and that row is skipped.
        final ArrayList<ContactData> _tmpRelation = map.get(_cursor.getLong(_itemKeyIndex));
        if (_tmpRelation != null) {
          final ContactData _item_1;
          final long _tmpContactDataId;
          _tmpContactDataId = _cursor.getLong(_cursorIndexOfContactDataId);
          final long _tmpContactOwnerId;
          _tmpContactOwnerId = _cursor.getLong(_cursorIndexOfContactOwnerId);
          final String _tmpDataType;
          if (_cursor.isNull(_cursorIndexOfDataType)) {
            _tmpDataType = null;
          } else {
            _tmpDataType = _cursor.getString(_cursorIndexOfDataType);
          }
          final String _tmpDataValue;
          if (_cursor.isNull(_cursorIndexOfDataValue)) {
            _tmpDataValue = null;
          } else {
            _tmpDataValue = _cursor.getString(_cursorIndexOfDataValue);
          }
          final String _tmpDataMeta;
          if (_cursor.isNull(_cursorIndexOfDataMeta)) {
            _tmpDataMeta = null;
          } else {
            _tmpDataMeta = _cursor.getString(_cursorIndexOfDataMeta);
          }
          final boolean _tmpDataPrimary;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfDataPrimary);
          _tmpDataPrimary = _tmp != 0;
          _item_1 = new ContactData(_tmpContactDataId,_tmpContactOwnerId,_tmpDataType,_tmpDataValue,_tmpDataMeta,_tmpDataPrimary);
          // Rows are appended in the order SQLite returns them. The query has no ORDER BY, so that
          // order is not guaranteed.
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      // The cursor is closed even when reading a row throws. The lists keep any rows already added
      // before the failure.
      _cursor.close();
    }
  }

  // Returns an empty list because no column in this class goes through a type converter. Every
  // value is bound and read as a long, a String or a 0/1 integer.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // A suspend function seen from Java. It returns either the new row id or CoroutinesRoom's
  // suspension marker, and delivers the result through continuation. The id is -1 when OR IGNORE
  // skipped a conflicting row.
  @Override
  public Object insertContactData(final ContactData contactData,
      final Continuation<? super Long> continuation) {
    return CoroutinesRoom.execute(database, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        // The insert runs in its own transaction. If it throws, setTransactionSuccessful is never
        // reached and endTransaction rolls back.
        database.beginTransaction();
        try {
          final long _result = contactDataInsertionAdapter.insertAndReturnId(contactData);
          database.setTransactionSuccessful();
          return _result;
        } finally {
          database.endTransaction();
        }
      }
    }, continuation);
  }

  // Returns the first note whose firebase_guid equals id, or null. A null id is bound as NULL, and
  // SQL's = never matches NULL, so a null id always returns null.
  @Override
  public NoteRecord getNoteByFirebaseGuid(final String id) {
    final String _sql = "SELECT * FROM notes WHERE firebase_guid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
      _argIndex++;
    }
    // Fails fast when called inside a suspending Room transaction, where this blocking query is
    // not allowed to run.
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursorResult = DBUtil.query(database, _statement, false, null);
    try {
      // These lookups throw if a column is missing, unlike entityCursorConverterNoteRecord, which
      // falls back to defaults.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursorResult, "id");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursorResult, "number");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursorResult, "name");
      final int _cursorIndexOfCompany = CursorUtil.getColumnIndexOrThrow(_cursorResult, "company");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursorResult, "title");
      final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursorResult, "note");
      final int _cursorIndexOfEditdate = CursorUtil.getColumnIndexOrThrow(_cursorResult, "editdate");
      final int _cursorIndexOfSyncdate = CursorUtil.getColumnIndexOrThrow(_cursorResult, "syncdate");
      final int _cursorIndexOfEnguid = CursorUtil.getColumnIndexOrThrow(_cursorResult, "enguid");
      final int _cursorIndexOfOnSyncdate = CursorUtil.getColumnIndexOrThrow(_cursorResult, "on_syncdate");
      final int _cursorIndexOfOnGuid = CursorUtil.getColumnIndexOrThrow(_cursorResult, "on_guid");
      final int _cursorIndexOfFirebaseGuid = CursorUtil.getColumnIndexOrThrow(_cursorResult, "firebase_guid");
      final int _cursorIndexOfCachedContactUri = CursorUtil.getColumnIndexOrThrow(_cursorResult, "cached_contact_uri");
      final int _cursorIndexOfPinned = CursorUtil.getColumnIndexOrThrow(_cursorResult, "pinned");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursorResult, "color");
      final int _cursorIndexOfPrivateNote = CursorUtil.getColumnIndexOrThrow(_cursorResult, "private_note");
      final NoteRecord _result;
      // Only the first row is read. If several notes share the guid, the others are ignored, and
      // which one comes first is unspecified without ORDER BY.
      if(_cursorResult.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursorResult.getLong(_cursorIndexOfId);
        final String _tmpNumber;
        if (_cursorResult.isNull(_cursorIndexOfNumber)) {
          _tmpNumber = null;
        } else {
          _tmpNumber = _cursorResult.getString(_cursorIndexOfNumber);
        }
        final String _tmpName;
        if (_cursorResult.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursorResult.getString(_cursorIndexOfName);
        }
        final String _tmpCompany;
        if (_cursorResult.isNull(_cursorIndexOfCompany)) {
          _tmpCompany = null;
        } else {
          _tmpCompany = _cursorResult.getString(_cursorIndexOfCompany);
        }
        final String _tmpTitle;
        if (_cursorResult.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursorResult.getString(_cursorIndexOfTitle);
        }
        final String _tmpNote;
        if (_cursorResult.isNull(_cursorIndexOfNote)) {
          _tmpNote = null;
        } else {
          _tmpNote = _cursorResult.getString(_cursorIndexOfNote);
        }
        final String _tmpEditdate;
        if (_cursorResult.isNull(_cursorIndexOfEditdate)) {
          _tmpEditdate = null;
        } else {
          _tmpEditdate = _cursorResult.getString(_cursorIndexOfEditdate);
        }
        final String _tmpSyncdate;
        if (_cursorResult.isNull(_cursorIndexOfSyncdate)) {
          _tmpSyncdate = null;
        } else {
          _tmpSyncdate = _cursorResult.getString(_cursorIndexOfSyncdate);
        }
        final String _tmpEnguid;
        if (_cursorResult.isNull(_cursorIndexOfEnguid)) {
          _tmpEnguid = null;
        } else {
          _tmpEnguid = _cursorResult.getString(_cursorIndexOfEnguid);
        }
        final String _tmpOnSyncdate;
        if (_cursorResult.isNull(_cursorIndexOfOnSyncdate)) {
          _tmpOnSyncdate = null;
        } else {
          _tmpOnSyncdate = _cursorResult.getString(_cursorIndexOfOnSyncdate);
        }
        final String _tmpOnGuid;
        if (_cursorResult.isNull(_cursorIndexOfOnGuid)) {
          _tmpOnGuid = null;
        } else {
          _tmpOnGuid = _cursorResult.getString(_cursorIndexOfOnGuid);
        }
        final String _tmpFirebaseGuid;
        if (_cursorResult.isNull(_cursorIndexOfFirebaseGuid)) {
          _tmpFirebaseGuid = null;
        } else {
          _tmpFirebaseGuid = _cursorResult.getString(_cursorIndexOfFirebaseGuid);
        }
        final String _tmpCachedContactUri;
        if (_cursorResult.isNull(_cursorIndexOfCachedContactUri)) {
          _tmpCachedContactUri = null;
        } else {
          _tmpCachedContactUri = _cursorResult.getString(_cursorIndexOfCachedContactUri);
        }
        final boolean _tmpPinned;
        final int _tmp;
        _tmp = _cursorResult.getInt(_cursorIndexOfPinned);
        _tmpPinned = _tmp != 0;
        final String _tmpColor;
        if (_cursorResult.isNull(_cursorIndexOfColor)) {
          _tmpColor = null;
        } else {
          _tmpColor = _cursorResult.getString(_cursorIndexOfColor);
        }
        final boolean _tmpPrivateNote;
        final int _tmp_1;
        _tmp_1 = _cursorResult.getInt(_cursorIndexOfPrivateNote);
        _tmpPrivateNote = _tmp_1 != 0;
        _result = new NoteRecord(_tmpId,_tmpNumber,_tmpName,_tmpCompany,_tmpTitle,_tmpNote,_tmpEditdate,_tmpSyncdate,_tmpEnguid,_tmpOnSyncdate,_tmpOnGuid,_tmpFirebaseGuid,_tmpCachedContactUri,_tmpPinned,_tmpColor,_tmpPrivateNote);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closes the cursor and returns the pooled query on every path, including exceptions raised
      // while reading columns.
      _cursorResult.close();
      _statement.release();
    }
  }

  // Suspend-style delete, run on Room's executor in a transaction. It removes the contact row
  // matching contactData's id, returns Unit, and does nothing if no row matches.
  @Override
  public Object deleteContactData(final ContactData contactData,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.beginTransaction();
        try {
          contactDataDeletionAdapter.handle(contactData);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, continuation);
  }

  // Observable list of the notes linked to tagId through tagnotecrossref, ordered pinned first and
  // then by ascending editdate. The returned LiveData reruns the query whenever notes or
  // tagnotecrossref change while it is observed.
  @Override
  public LiveData<List<NoteRecord>> getNotesForTagAscending(final long tagId) {
    // Pinned rows (1) sort before unpinned ones (0). Among pinned notes the CASE yields the note
    // id, so they run by id; every unpinned note yields 0, leaving editdate to order them. For
    // example, pinned ids 5 and 2 with unpinned edit dates "b" and "a" sort as 2, 5, "a", "b".
    final String _sql = "SELECT * FROM notes INNER JOIN tagnotecrossref ON notes.id = tagnotecrossref.id  WHERE tagnotecrossref.tagId = ? ORDER BY pinned DESC, CASE WHEN pinned = 1 THEN notes.id ELSE 0 END,"
            + " editdate ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, tagId);
    // The listed table names decide which changes trigger a rerun. The true flag asks Room to run
    // the compute in a transaction.
    return database.getInvalidationTracker().createLiveData(new String[] {"notes", "tagnotecrossref"}, true, new Callable<List<NoteRecord>>() {
      @Override
      public List<NoteRecord> call() throws Exception {
        // The query runs inside a transaction, so it reads one consistent state of both joined
        // tables.
        database.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(database, _statement, false, null);
          try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfCompany = CursorUtil.getColumnIndexOrThrow(_cursor, "company");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
            final int _cursorIndexOfEditdate = CursorUtil.getColumnIndexOrThrow(_cursor, "editdate");
            final int _cursorIndexOfSyncdate = CursorUtil.getColumnIndexOrThrow(_cursor, "syncdate");
            final int _cursorIndexOfEnguid = CursorUtil.getColumnIndexOrThrow(_cursor, "enguid");
            final int _cursorIndexOfOnSyncdate = CursorUtil.getColumnIndexOrThrow(_cursor, "on_syncdate");
            final int _cursorIndexOfOnGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "on_guid");
            final int _cursorIndexOfFirebaseGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "firebase_guid");
            final int _cursorIndexOfCachedContactUri = CursorUtil.getColumnIndexOrThrow(_cursor, "cached_contact_uri");
            final int _cursorIndexOfPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "pinned");
            final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
            final int _cursorIndexOfPrivateNote = CursorUtil.getColumnIndexOrThrow(_cursor, "private_note");
            // SELECT * over the join yields two id columns. The join condition makes them equal,
            // so either index gives the same value; the extra value read below is not passed to
            // NoteRecord.
            final int _cursorIndexOfId_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            // The list is sized from the cursor's row count to avoid regrowth. A tag with no notes
            // gives an empty list, not null.
            final List<NoteRecord> _result = new ArrayList<NoteRecord>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final NoteRecord _item;
              final long _tmpId;
              _tmpId = _cursor.getLong(_cursorIndexOfId);
              final String _tmpNumber;
              if (_cursor.isNull(_cursorIndexOfNumber)) {
                _tmpNumber = null;
              } else {
                _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
              }
              final String _tmpName;
              if (_cursor.isNull(_cursorIndexOfName)) {
                _tmpName = null;
              } else {
                _tmpName = _cursor.getString(_cursorIndexOfName);
              }
              final String _tmpCompany;
              if (_cursor.isNull(_cursorIndexOfCompany)) {
                _tmpCompany = null;
              } else {
                _tmpCompany = _cursor.getString(_cursorIndexOfCompany);
              }
              final String _tmpTitle;
              if (_cursor.isNull(_cursorIndexOfTitle)) {
                _tmpTitle = null;
              } else {
                _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
              }
              final String _tmpNote;
              if (_cursor.isNull(_cursorIndexOfNote)) {
                _tmpNote = null;
              } else {
                _tmpNote = _cursor.getString(_cursorIndexOfNote);
              }
              final String _tmpEditdate;
              if (_cursor.isNull(_cursorIndexOfEditdate)) {
                _tmpEditdate = null;
              } else {
                _tmpEditdate = _cursor.getString(_cursorIndexOfEditdate);
              }
              final String _tmpSyncdate;
              if (_cursor.isNull(_cursorIndexOfSyncdate)) {
                _tmpSyncdate = null;
              } else {
                _tmpSyncdate = _cursor.getString(_cursorIndexOfSyncdate);
              }
              final String _tmpEnguid;
              if (_cursor.isNull(_cursorIndexOfEnguid)) {
                _tmpEnguid = null;
              } else {
                _tmpEnguid = _cursor.getString(_cursorIndexOfEnguid);
              }
              final String _tmpOnSyncdate;
              if (_cursor.isNull(_cursorIndexOfOnSyncdate)) {
                _tmpOnSyncdate = null;
              } else {
                _tmpOnSyncdate = _cursor.getString(_cursorIndexOfOnSyncdate);
              }
              final String _tmpOnGuid;
              if (_cursor.isNull(_cursorIndexOfOnGuid)) {
                _tmpOnGuid = null;
              } else {
                _tmpOnGuid = _cursor.getString(_cursorIndexOfOnGuid);
              }
              final String _tmpFirebaseGuid;
              if (_cursor.isNull(_cursorIndexOfFirebaseGuid)) {
                _tmpFirebaseGuid = null;
              } else {
                _tmpFirebaseGuid = _cursor.getString(_cursorIndexOfFirebaseGuid);
              }
              final String _tmpCachedContactUri;
              if (_cursor.isNull(_cursorIndexOfCachedContactUri)) {
                _tmpCachedContactUri = null;
              } else {
                _tmpCachedContactUri = _cursor.getString(_cursorIndexOfCachedContactUri);
              }
              final boolean _tmpPinned;
              final int _tmp;
              _tmp = _cursor.getInt(_cursorIndexOfPinned);
              _tmpPinned = _tmp != 0;
              final String _tmpColor;
              if (_cursor.isNull(_cursorIndexOfColor)) {
                _tmpColor = null;
              } else {
                _tmpColor = _cursor.getString(_cursorIndexOfColor);
              }
              final boolean _tmpPrivateNote;
              final int _tmp_1;
              _tmp_1 = _cursor.getInt(_cursorIndexOfPrivateNote);
              _tmpPrivateNote = _tmp_1 != 0;
              final long _tmpId_1;
              _tmpId_1 = _cursor.getLong(_cursorIndexOfId_1);
              _item = new NoteRecord(_tmpId,_tmpNumber,_tmpName,_tmpCompany,_tmpTitle,_tmpNote,_tmpEditdate,_tmpSyncdate,_tmpEnguid,_tmpOnSyncdate,_tmpOnGuid,_tmpFirebaseGuid,_tmpCachedContactUri,_tmpPinned,_tmpColor,_tmpPrivateNote);
              _result.add(_item);
            }
            database.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          database.endTransaction();
        }
      }

      // The query object is reused by every rerun of this LiveData. It goes back to the pool only
      // when this callable is garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Blocking read of every note, newest editdate first by string order, with pinned status
  // ignored. An empty table returns an empty list.
  @Override
  public List<NoteRecord> getAllNotes() {
    // Unlike the LiveData lists, this ordering does not move pinned notes up. Edit dates "b" and
    // "a" come out as "b" then "a".
    final String _sql = "SELECT * from notes ORDER BY editdate DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursorResult = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursorResult, "id");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursorResult, "number");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursorResult, "name");
      final int _cursorIndexOfCompany = CursorUtil.getColumnIndexOrThrow(_cursorResult, "company");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursorResult, "title");
      final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursorResult, "note");
      final int _cursorIndexOfEditdate = CursorUtil.getColumnIndexOrThrow(_cursorResult, "editdate");
      final int _cursorIndexOfSyncdate = CursorUtil.getColumnIndexOrThrow(_cursorResult, "syncdate");
      final int _cursorIndexOfEnguid = CursorUtil.getColumnIndexOrThrow(_cursorResult, "enguid");
      final int _cursorIndexOfOnSyncdate = CursorUtil.getColumnIndexOrThrow(_cursorResult, "on_syncdate");
      final int _cursorIndexOfOnGuid = CursorUtil.getColumnIndexOrThrow(_cursorResult, "on_guid");
      final int _cursorIndexOfFirebaseGuid = CursorUtil.getColumnIndexOrThrow(_cursorResult, "firebase_guid");
      final int _cursorIndexOfCachedContactUri = CursorUtil.getColumnIndexOrThrow(_cursorResult, "cached_contact_uri");
      final int _cursorIndexOfPinned = CursorUtil.getColumnIndexOrThrow(_cursorResult, "pinned");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursorResult, "color");
      final int _cursorIndexOfPrivateNote = CursorUtil.getColumnIndexOrThrow(_cursorResult, "private_note");
      final List<NoteRecord> _result = new ArrayList<NoteRecord>(_cursorResult.getCount());
      while(_cursorResult.moveToNext()) {
        final NoteRecord _item;
        final long _tmpId;
        _tmpId = _cursorResult.getLong(_cursorIndexOfId);
        final String _tmpNumber;
        if (_cursorResult.isNull(_cursorIndexOfNumber)) {
          _tmpNumber = null;
        } else {
          _tmpNumber = _cursorResult.getString(_cursorIndexOfNumber);
        }
        final String _tmpName;
        if (_cursorResult.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursorResult.getString(_cursorIndexOfName);
        }
        final String _tmpCompany;
        if (_cursorResult.isNull(_cursorIndexOfCompany)) {
          _tmpCompany = null;
        } else {
          _tmpCompany = _cursorResult.getString(_cursorIndexOfCompany);
        }
        final String _tmpTitle;
        if (_cursorResult.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursorResult.getString(_cursorIndexOfTitle);
        }
        final String _tmpNote;
        if (_cursorResult.isNull(_cursorIndexOfNote)) {
          _tmpNote = null;
        } else {
          _tmpNote = _cursorResult.getString(_cursorIndexOfNote);
        }
        final String _tmpEditdate;
        if (_cursorResult.isNull(_cursorIndexOfEditdate)) {
          _tmpEditdate = null;
        } else {
          _tmpEditdate = _cursorResult.getString(_cursorIndexOfEditdate);
        }
        final String _tmpSyncdate;
        if (_cursorResult.isNull(_cursorIndexOfSyncdate)) {
          _tmpSyncdate = null;
        } else {
          _tmpSyncdate = _cursorResult.getString(_cursorIndexOfSyncdate);
        }
        final String _tmpEnguid;
        if (_cursorResult.isNull(_cursorIndexOfEnguid)) {
          _tmpEnguid = null;
        } else {
          _tmpEnguid = _cursorResult.getString(_cursorIndexOfEnguid);
        }
        final String _tmpOnSyncdate;
        if (_cursorResult.isNull(_cursorIndexOfOnSyncdate)) {
          _tmpOnSyncdate = null;
        } else {
          _tmpOnSyncdate = _cursorResult.getString(_cursorIndexOfOnSyncdate);
        }
        final String _tmpOnGuid;
        if (_cursorResult.isNull(_cursorIndexOfOnGuid)) {
          _tmpOnGuid = null;
        } else {
          _tmpOnGuid = _cursorResult.getString(_cursorIndexOfOnGuid);
        }
        final String _tmpFirebaseGuid;
        if (_cursorResult.isNull(_cursorIndexOfFirebaseGuid)) {
          _tmpFirebaseGuid = null;
        } else {
          _tmpFirebaseGuid = _cursorResult.getString(_cursorIndexOfFirebaseGuid);
        }
        final String _tmpCachedContactUri;
        if (_cursorResult.isNull(_cursorIndexOfCachedContactUri)) {
          _tmpCachedContactUri = null;
        } else {
          _tmpCachedContactUri = _cursorResult.getString(_cursorIndexOfCachedContactUri);
        }
        final boolean _tmpPinned;
        final int _tmp;
        _tmp = _cursorResult.getInt(_cursorIndexOfPinned);
        _tmpPinned = _tmp != 0;
        final String _tmpColor;
        if (_cursorResult.isNull(_cursorIndexOfColor)) {
          _tmpColor = null;
        } else {
          _tmpColor = _cursorResult.getString(_cursorIndexOfColor);
        }
        final boolean _tmpPrivateNote;
        final int _tmp_1;
        _tmp_1 = _cursorResult.getInt(_cursorIndexOfPrivateNote);
        _tmpPrivateNote = _tmp_1 != 0;
        _item = new NoteRecord(_tmpId,_tmpNumber,_tmpName,_tmpCompany,_tmpTitle,_tmpNote,_tmpEditdate,_tmpSyncdate,_tmpEnguid,_tmpOnSyncdate,_tmpOnGuid,_tmpFirebaseGuid,_tmpCachedContactUri,_tmpPinned,_tmpColor,_tmpPrivateNote);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursorResult.close();
      _statement.release();
    }
  }

  // Returns the first note linked to the OneNote page id, or null if none is.
  @Override
  public NoteRecord getByOneNoteId(final String id) {
    // A null id binds NULL, which = never matches, so the method then always returns null.
    final String _sql = "SELECT * FROM notes WHERE on_guid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursorResult = DBUtil.query(database, _statement, false, null);
    try {
      NoteRecord _result;
      if(_cursorResult.moveToFirst()) {
        // Reads through the converter that tolerates missing columns, unlike
        // getNoteByFirebaseGuid's strict lookups.
        _result = entityCursorConverterNoteRecord(_cursorResult);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursorResult.close();
      _statement.release();
    }
  }

  // Blocking, in one transaction: blanks on_guid for all notes at once. Afterwards no
  // getByOneNoteId call with an old guid finds its note.
  @Override
  public void clearOnSyncGuid() {
    this.database.assertNotSuspendingTransaction();
    // The compiled statement is borrowed here and handed back in the finally block. Skipping
    // release would keep it locked out from reuse.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearOnSyncGuid.acquire();
    this.database.beginTransaction();
    try {
      // The number of changed rows is discarded; callers cannot learn how many notes were touched.
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      __preparedStmtOfClearOnSyncGuid.release(_stmt);
    }
  }

  // Blocking, in one transaction: sets on_syncdate to '0' in every note row through the shared
  // statement.
  @Override
  public void resetOnSyncStatus() {
    this.database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfResetOnSyncStatus.acquire();
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      __preparedStmtOfResetOnSyncStatus.release(_stmt);
    }
  }

  // Blocking update of the row whose id equals note's id, in its own transaction. A constraint
  // failure under OR FAIL throws and rolls back.
  @Override
  public void updateNote(final NoteRecord note) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // handle returns the number of rows changed, which this method drops. Updating a note that
      // is not stored therefore passes silently.
      noteUpdateAdapter.handle(note);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  // Blocking insert in its own transaction. Returns the row id that SQLite used, which is a new id
  // when note's id is 0. A conflicting id throws under OR FAIL.
  @Override
  public long insertNote(final NoteRecord note) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // The id is taken before the commit, but the row only persists once setTransactionSuccessful
      // and endTransaction both complete.
      final long _result = noteInsertionAdapter.insertAndReturnId(note);
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  // Observable list of all notes, pinned first, pinned notes by ascending id, then the rest by
  // ascending editdate. It reruns when the notes table changes.
  @Override
  public LiveData<List<NoteRecord>> getNotesAscending() {
    // Pinned notes with ids 9 and 3 come first as 3 then 9, whatever their edit dates. The
    // unpinned notes follow by editdate compared as strings, so "a" comes before "b".
    final String _sql = "SELECT * from notes ORDER BY pinned DESC, CASE WHEN pinned = 1 THEN id ELSE 0 END, editdate ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Only notes is observed, and false means Room runs the compute without a surrounding
    // transaction. That is enough for a single-table query.
    return database.getInvalidationTracker().createLiveData(new String[] {"notes"}, false, new Callable<List<NoteRecord>>() {
      @Override
      public List<NoteRecord> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfCompany = CursorUtil.getColumnIndexOrThrow(_cursor, "company");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfEditdate = CursorUtil.getColumnIndexOrThrow(_cursor, "editdate");
          final int _cursorIndexOfSyncdate = CursorUtil.getColumnIndexOrThrow(_cursor, "syncdate");
          final int _cursorIndexOfEnguid = CursorUtil.getColumnIndexOrThrow(_cursor, "enguid");
          final int _cursorIndexOfOnSyncdate = CursorUtil.getColumnIndexOrThrow(_cursor, "on_syncdate");
          final int _cursorIndexOfOnGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "on_guid");
          final int _cursorIndexOfFirebaseGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "firebase_guid");
          final int _cursorIndexOfCachedContactUri = CursorUtil.getColumnIndexOrThrow(_cursor, "cached_contact_uri");
          final int _cursorIndexOfPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "pinned");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfPrivateNote = CursorUtil.getColumnIndexOrThrow(_cursor, "private_note");
          final List<NoteRecord> _result = new ArrayList<NoteRecord>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final NoteRecord _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpNumber;
            if (_cursor.isNull(_cursorIndexOfNumber)) {
              _tmpNumber = null;
            } else {
              _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpCompany;
            if (_cursor.isNull(_cursorIndexOfCompany)) {
              _tmpCompany = null;
            } else {
              _tmpCompany = _cursor.getString(_cursorIndexOfCompany);
            }
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpNote;
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _tmpNote = null;
            } else {
              _tmpNote = _cursor.getString(_cursorIndexOfNote);
            }
            final String _tmpEditdate;
            if (_cursor.isNull(_cursorIndexOfEditdate)) {
              _tmpEditdate = null;
            } else {
              _tmpEditdate = _cursor.getString(_cursorIndexOfEditdate);
            }
            final String _tmpSyncdate;
            if (_cursor.isNull(_cursorIndexOfSyncdate)) {
              _tmpSyncdate = null;
            } else {
              _tmpSyncdate = _cursor.getString(_cursorIndexOfSyncdate);
            }
            final String _tmpEnguid;
            if (_cursor.isNull(_cursorIndexOfEnguid)) {
              _tmpEnguid = null;
            } else {
              _tmpEnguid = _cursor.getString(_cursorIndexOfEnguid);
            }
            final String _tmpOnSyncdate;
            if (_cursor.isNull(_cursorIndexOfOnSyncdate)) {
              _tmpOnSyncdate = null;
            } else {
              _tmpOnSyncdate = _cursor.getString(_cursorIndexOfOnSyncdate);
            }
            final String _tmpOnGuid;
            if (_cursor.isNull(_cursorIndexOfOnGuid)) {
              _tmpOnGuid = null;
            } else {
              _tmpOnGuid = _cursor.getString(_cursorIndexOfOnGuid);
            }
            final String _tmpFirebaseGuid;
            if (_cursor.isNull(_cursorIndexOfFirebaseGuid)) {
              _tmpFirebaseGuid = null;
            } else {
              _tmpFirebaseGuid = _cursor.getString(_cursorIndexOfFirebaseGuid);
            }
            final String _tmpCachedContactUri;
            if (_cursor.isNull(_cursorIndexOfCachedContactUri)) {
              _tmpCachedContactUri = null;
            } else {
              _tmpCachedContactUri = _cursor.getString(_cursorIndexOfCachedContactUri);
            }
            final boolean _tmpPinned;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPinned);
            _tmpPinned = _tmp != 0;
            final String _tmpColor;
            if (_cursor.isNull(_cursorIndexOfColor)) {
              _tmpColor = null;
            } else {
              _tmpColor = _cursor.getString(_cursorIndexOfColor);
            }
            final boolean _tmpPrivateNote;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfPrivateNote);
            _tmpPrivateNote = _tmp_1 != 0;
            _item = new NoteRecord(_tmpId,_tmpNumber,_tmpName,_tmpCompany,_tmpTitle,_tmpNote,_tmpEditdate,_tmpSyncdate,_tmpEnguid,_tmpOnSyncdate,_tmpOnGuid,_tmpFirebaseGuid,_tmpCachedContactUri,_tmpPinned,_tmpColor,_tmpPrivateNote);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query is reused on every rerun and released only when this callable is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Blocking read of one note together with every contact row owned by it. Returns null when no
  // note has noteId; otherwise it returns a NoteWithContactData whose contact list is never null.
  @Override
  public NoteWithContactData getNoteWithContactData(final long noteId) {
    final String _sql = "SELECT * from notes WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, noteId);
    this.database.assertNotSuspendingTransaction();
    // The note query and the contact query run in one transaction, so the contacts match the note
    // row as it was read.
    this.database.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(database, _statement, true, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
        final int _cursorIndexOfCompany = CursorUtil.getColumnIndexOrThrow(_cursor, "company");
        final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
        final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
        final int _cursorIndexOfEditdate = CursorUtil.getColumnIndexOrThrow(_cursor, "editdate");
        final int _cursorIndexOfSyncdate = CursorUtil.getColumnIndexOrThrow(_cursor, "syncdate");
        final int _cursorIndexOfEnguid = CursorUtil.getColumnIndexOrThrow(_cursor, "enguid");
        final int _cursorIndexOfOnSyncdate = CursorUtil.getColumnIndexOrThrow(_cursor, "on_syncdate");
        final int _cursorIndexOfOnGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "on_guid");
        final int _cursorIndexOfFirebaseGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "firebase_guid");
        final int _cursorIndexOfCachedContactUri = CursorUtil.getColumnIndexOrThrow(_cursor, "cached_contact_uri");
        final int _cursorIndexOfPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "pinned");
        final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
        final int _cursorIndexOfPrivateNote = CursorUtil.getColumnIndexOrThrow(_cursor, "private_note");
        // Maps each note id on the cursor to the list loadContactsForNotes will fill.
        final LongSparseArray<ArrayList<ContactData>> _collectionContacts = new LongSparseArray<ArrayList<ContactData>>();
        // The first pass only collects keys, creating an empty list once per distinct id. A second
        // row with the same id would reuse the first list.
        while (_cursor.moveToNext()) {
          final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
          ArrayList<ContactData> _tmp = _collectionContacts.get(_tmpKey);
          if (_tmp == null) {
            _tmp = new ArrayList<ContactData>();
            _collectionContacts.put(_tmpKey, _tmp);
          }
        }
        // Rewinds to before the first row after the key pass. The cursor is read again below with
        // moveToFirst.
        _cursor.moveToPosition(-1);
        // Runs the contact query, which fills the lists in _collectionContacts before the result
        // object is assembled.
        loadContactsForNotes(_collectionContacts);
        final NoteWithContactData _result;
        if(_cursor.moveToFirst()) {
          final NoteRecord _tmpNote;
          // The note is built unless every column of the row is NULL. In that case the result
          // holds a null note alongside its contact list.
          if (!(_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfNumber) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfCompany) && _cursor.isNull(_cursorIndexOfTitle) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfEditdate) && _cursor.isNull(_cursorIndexOfSyncdate) && _cursor.isNull(_cursorIndexOfEnguid) && _cursor.isNull(_cursorIndexOfOnSyncdate) && _cursor.isNull(_cursorIndexOfOnGuid) && _cursor.isNull(_cursorIndexOfFirebaseGuid) && _cursor.isNull(_cursorIndexOfCachedContactUri) && _cursor.isNull(_cursorIndexOfPinned) && _cursor.isNull(_cursorIndexOfColor) && _cursor.isNull(_cursorIndexOfPrivateNote))) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpNumber;
            if (_cursor.isNull(_cursorIndexOfNumber)) {
              _tmpNumber = null;
            } else {
              _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpCompany;
            if (_cursor.isNull(_cursorIndexOfCompany)) {
              _tmpCompany = null;
            } else {
              _tmpCompany = _cursor.getString(_cursorIndexOfCompany);
            }
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpNote_1;
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _tmpNote_1 = null;
            } else {
              _tmpNote_1 = _cursor.getString(_cursorIndexOfNote);
            }
            final String _tmpEditdate;
            if (_cursor.isNull(_cursorIndexOfEditdate)) {
              _tmpEditdate = null;
            } else {
              _tmpEditdate = _cursor.getString(_cursorIndexOfEditdate);
            }
            final String _tmpSyncdate;
            if (_cursor.isNull(_cursorIndexOfSyncdate)) {
              _tmpSyncdate = null;
            } else {
              _tmpSyncdate = _cursor.getString(_cursorIndexOfSyncdate);
            }
            final String _tmpEnguid;
            if (_cursor.isNull(_cursorIndexOfEnguid)) {
              _tmpEnguid = null;
            } else {
              _tmpEnguid = _cursor.getString(_cursorIndexOfEnguid);
            }
            final String _tmpOnSyncdate;
            if (_cursor.isNull(_cursorIndexOfOnSyncdate)) {
              _tmpOnSyncdate = null;
            } else {
              _tmpOnSyncdate = _cursor.getString(_cursorIndexOfOnSyncdate);
            }
            final String _tmpOnGuid;
            if (_cursor.isNull(_cursorIndexOfOnGuid)) {
              _tmpOnGuid = null;
            } else {
              _tmpOnGuid = _cursor.getString(_cursorIndexOfOnGuid);
            }
            final String _tmpFirebaseGuid;
            if (_cursor.isNull(_cursorIndexOfFirebaseGuid)) {
              _tmpFirebaseGuid = null;
            } else {
              _tmpFirebaseGuid = _cursor.getString(_cursorIndexOfFirebaseGuid);
            }
            final String _tmpCachedContactUri;
            if (_cursor.isNull(_cursorIndexOfCachedContactUri)) {
              _tmpCachedContactUri = null;
            } else {
              _tmpCachedContactUri = _cursor.getString(_cursorIndexOfCachedContactUri);
            }
            final boolean _tmpPinned;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfPinned);
            _tmpPinned = _tmp_1 != 0;
            final String _tmpColor;
            if (_cursor.isNull(_cursorIndexOfColor)) {
              _tmpColor = null;
            } else {
              _tmpColor = _cursor.getString(_cursorIndexOfColor);
            }
            final boolean _tmpPrivateNote;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfPrivateNote);
            _tmpPrivateNote = _tmp_2 != 0;
            _tmpNote = new NoteRecord(_tmpId,_tmpNumber,_tmpName,_tmpCompany,_tmpTitle,_tmpNote_1,_tmpEditdate,_tmpSyncdate,_tmpEnguid,_tmpOnSyncdate,_tmpOnGuid,_tmpFirebaseGuid,_tmpCachedContactUri,_tmpPinned,_tmpColor,_tmpPrivateNote);
          }  else  {
            _tmpNote = null;
          }
          // The id is read again to fetch the list filled above. If it is missing, an empty list
          // takes its place, so the result never carries a null list.
          ArrayList<ContactData> _tmpContactsCollection = _collectionContacts.get(_cursor.getLong(_cursorIndexOfId));
          if (_tmpContactsCollection == null) {
            _tmpContactsCollection = new ArrayList<ContactData>();
          }
          _result = new NoteWithContactData(_tmpNote,_tmpContactsCollection);
        } else {
          _result = null;
        }
        // Marks the read transaction successful; without it, endTransaction would roll back even
        // though nothing was written.
        database.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      database.endTransaction();
    }
  }

  // Returns the owner id of the first contact row of type phone whose value matches phoneNumber,
  // or null. Null is returned both when nothing matches and when the stored owner is NULL, so
  // callers cannot tell those apart.
  @Override
  public Long findContactOwnerIdByPhone(final String phoneNumber) {
    // Matching goes through SQLite's PHONE_NUMBERS_EQUAL function instead of =, so comparison
    // follows that function's phone-number rules rather than exact text. Only rows whose dataType
    // is exactly 'phone' are considered.
    final String _sql = "SELECT contactOwnerId FROM contactData WHERE dataType='phone' AND PHONE_NUMBERS_EQUAL (dataValue , ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (phoneNumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, phoneNumber);
      _argIndex++;
    }
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursorResult = DBUtil.query(database, _statement, false, null);
    try {
      final Long _result;
      if(_cursorResult.moveToFirst()) {
        final Long _tmp;
        // The query selects a single column, so position 0 is contactOwnerId.
        if (_cursorResult.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursorResult.getLong(0);
        }
        _result = _tmp;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursorResult.close();
      _statement.release();
    }
  }

  // Blocking lookup of the first note whose number matches through PHONE_NUMBERS_EQUAL. Returns
  // null when none does, and reads the row with the tolerant converter.
  @Override
  public NoteRecord getNoteByNumber(final String number) {
    final String _sql = "SELECT * FROM notes WHERE PHONE_NUMBERS_EQUAL (number , ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (number == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, number);
      _argIndex++;
    }
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursorResult = DBUtil.query(database, _statement, false, null);
    try {
      NoteRecord _result;
     if(_cursorResult.moveToFirst()) {
      _result = entityCursorConverterNoteRecord(_cursorResult);
      } else {
       _result = null;
      }
      return _result;
    } finally {
      _cursorResult.close();
      _statement.release();
    }
  }

  // Blocking lookup by primary key. Returns the matching note, or null when no row has that id.
  @Override
  public NoteRecord getNoteById(final long id) {
    final String _sql = "SELECT * FROM notes WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursorResult = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursorResult, "id");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursorResult, "number");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursorResult, "name");
      final int _cursorIndexOfCompany = CursorUtil.getColumnIndexOrThrow(_cursorResult, "company");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursorResult, "title");
      final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursorResult, "note");
      final int _cursorIndexOfEditdate = CursorUtil.getColumnIndexOrThrow(_cursorResult, "editdate");
      final int _cursorIndexOfSyncdate = CursorUtil.getColumnIndexOrThrow(_cursorResult, "syncdate");
      final int _cursorIndexOfEnguid = CursorUtil.getColumnIndexOrThrow(_cursorResult, "enguid");
      final int _cursorIndexOfOnSyncdate = CursorUtil.getColumnIndexOrThrow(_cursorResult, "on_syncdate");
      final int _cursorIndexOfOnGuid = CursorUtil.getColumnIndexOrThrow(_cursorResult, "on_guid");
      final int _cursorIndexOfFirebaseGuid = CursorUtil.getColumnIndexOrThrow(_cursorResult, "firebase_guid");
      final int _cursorIndexOfCachedContactUri = CursorUtil.getColumnIndexOrThrow(_cursorResult, "cached_contact_uri");
      final int _cursorIndexOfPinned = CursorUtil.getColumnIndexOrThrow(_cursorResult, "pinned");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursorResult, "color");
      final int _cursorIndexOfPrivateNote = CursorUtil.getColumnIndexOrThrow(_cursorResult, "private_note");
      final NoteRecord _result;
      if(_cursorResult.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursorResult.getLong(_cursorIndexOfId);
        final String _tmpNumber;
        if (_cursorResult.isNull(_cursorIndexOfNumber)) {
          _tmpNumber = null;
        } else {
          _tmpNumber = _cursorResult.getString(_cursorIndexOfNumber);
        }
        final String _tmpName;
        if (_cursorResult.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursorResult.getString(_cursorIndexOfName);
        }
        final String _tmpCompany;
        if (_cursorResult.isNull(_cursorIndexOfCompany)) {
          _tmpCompany = null;
        } else {
          _tmpCompany = _cursorResult.getString(_cursorIndexOfCompany);
        }
        final String _tmpTitle;
        if (_cursorResult.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursorResult.getString(_cursorIndexOfTitle);
        }
        final String _tmpNote;
        if (_cursorResult.isNull(_cursorIndexOfNote)) {
          _tmpNote = null;
        } else {
          _tmpNote = _cursorResult.getString(_cursorIndexOfNote);
        }
        final String _tmpEditdate;
        if (_cursorResult.isNull(_cursorIndexOfEditdate)) {
          _tmpEditdate = null;
        } else {
          _tmpEditdate = _cursorResult.getString(_cursorIndexOfEditdate);
        }
        final String _tmpSyncdate;
        if (_cursorResult.isNull(_cursorIndexOfSyncdate)) {
          _tmpSyncdate = null;
        } else {
          _tmpSyncdate = _cursorResult.getString(_cursorIndexOfSyncdate);
        }
        final String _tmpEnguid;
        if (_cursorResult.isNull(_cursorIndexOfEnguid)) {
          _tmpEnguid = null;
        } else {
          _tmpEnguid = _cursorResult.getString(_cursorIndexOfEnguid);
        }
        final String _tmpOnSyncdate;
        if (_cursorResult.isNull(_cursorIndexOfOnSyncdate)) {
          _tmpOnSyncdate = null;
        } else {
          _tmpOnSyncdate = _cursorResult.getString(_cursorIndexOfOnSyncdate);
        }
        final String _tmpOnGuid;
        if (_cursorResult.isNull(_cursorIndexOfOnGuid)) {
          _tmpOnGuid = null;
        } else {
          _tmpOnGuid = _cursorResult.getString(_cursorIndexOfOnGuid);
        }
        final String _tmpFirebaseGuid;
        if (_cursorResult.isNull(_cursorIndexOfFirebaseGuid)) {
          _tmpFirebaseGuid = null;
        } else {
          _tmpFirebaseGuid = _cursorResult.getString(_cursorIndexOfFirebaseGuid);
        }
        final String _tmpCachedContactUri;
        if (_cursorResult.isNull(_cursorIndexOfCachedContactUri)) {
          _tmpCachedContactUri = null;
        } else {
          _tmpCachedContactUri = _cursorResult.getString(_cursorIndexOfCachedContactUri);
        }
        final boolean _tmpPinned;
        final int _tmp;
        _tmp = _cursorResult.getInt(_cursorIndexOfPinned);
        _tmpPinned = _tmp != 0;
        final String _tmpColor;
        if (_cursorResult.isNull(_cursorIndexOfColor)) {
          _tmpColor = null;
        } else {
          _tmpColor = _cursorResult.getString(_cursorIndexOfColor);
        }
        final boolean _tmpPrivateNote;
        final int _tmp_1;
        _tmp_1 = _cursorResult.getInt(_cursorIndexOfPrivateNote);
        _tmpPrivateNote = _tmp_1 != 0;
        _result = new NoteRecord(_tmpId,_tmpNumber,_tmpName,_tmpCompany,_tmpTitle,_tmpNote,_tmpEditdate,_tmpSyncdate,_tmpEnguid,_tmpOnSyncdate,_tmpOnGuid,_tmpFirebaseGuid,_tmpCachedContactUri,_tmpPinned,_tmpColor,_tmpPrivateNote);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursorResult.close();
      _statement.release();
    }
  }

  // The same as getNotesAscending except that unpinned notes come newest editdate first. Pinned
  // notes still run by ascending id, for example pinned ids 3 and 9, then unpinned dates "b"
  // before "a".
  @Override
  public LiveData<List<NoteRecord>> getNotesDescending() {
    final String _sql = "SELECT * from notes ORDER BY pinned DESC, CASE WHEN pinned = 1 THEN id ELSE 0 END, editdate DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Watches only the notes table, and false means no transaction wraps the compute.
    return database.getInvalidationTracker().createLiveData(new String[] {"notes"}, false, new Callable<List<NoteRecord>>() {
      @Override
      public List<NoteRecord> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfCompany = CursorUtil.getColumnIndexOrThrow(_cursor, "company");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfEditdate = CursorUtil.getColumnIndexOrThrow(_cursor, "editdate");
          final int _cursorIndexOfSyncdate = CursorUtil.getColumnIndexOrThrow(_cursor, "syncdate");
          final int _cursorIndexOfEnguid = CursorUtil.getColumnIndexOrThrow(_cursor, "enguid");
          final int _cursorIndexOfOnSyncdate = CursorUtil.getColumnIndexOrThrow(_cursor, "on_syncdate");
          final int _cursorIndexOfOnGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "on_guid");
          final int _cursorIndexOfFirebaseGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "firebase_guid");
          final int _cursorIndexOfCachedContactUri = CursorUtil.getColumnIndexOrThrow(_cursor, "cached_contact_uri");
          final int _cursorIndexOfPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "pinned");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfPrivateNote = CursorUtil.getColumnIndexOrThrow(_cursor, "private_note");
          final List<NoteRecord> _result = new ArrayList<NoteRecord>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final NoteRecord _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpNumber;
            if (_cursor.isNull(_cursorIndexOfNumber)) {
              _tmpNumber = null;
            } else {
              _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpCompany;
            if (_cursor.isNull(_cursorIndexOfCompany)) {
              _tmpCompany = null;
            } else {
              _tmpCompany = _cursor.getString(_cursorIndexOfCompany);
            }
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpNote;
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _tmpNote = null;
            } else {
              _tmpNote = _cursor.getString(_cursorIndexOfNote);
            }
            final String _tmpEditdate;
            if (_cursor.isNull(_cursorIndexOfEditdate)) {
              _tmpEditdate = null;
            } else {
              _tmpEditdate = _cursor.getString(_cursorIndexOfEditdate);
            }
            final String _tmpSyncdate;
            if (_cursor.isNull(_cursorIndexOfSyncdate)) {
              _tmpSyncdate = null;
            } else {
              _tmpSyncdate = _cursor.getString(_cursorIndexOfSyncdate);
            }
            final String _tmpEnguid;
            if (_cursor.isNull(_cursorIndexOfEnguid)) {
              _tmpEnguid = null;
            } else {
              _tmpEnguid = _cursor.getString(_cursorIndexOfEnguid);
            }
            final String _tmpOnSyncdate;
            if (_cursor.isNull(_cursorIndexOfOnSyncdate)) {
              _tmpOnSyncdate = null;
            } else {
              _tmpOnSyncdate = _cursor.getString(_cursorIndexOfOnSyncdate);
            }
            final String _tmpOnGuid;
            if (_cursor.isNull(_cursorIndexOfOnGuid)) {
              _tmpOnGuid = null;
            } else {
              _tmpOnGuid = _cursor.getString(_cursorIndexOfOnGuid);
            }
            final String _tmpFirebaseGuid;
            if (_cursor.isNull(_cursorIndexOfFirebaseGuid)) {
              _tmpFirebaseGuid = null;
            } else {
              _tmpFirebaseGuid = _cursor.getString(_cursorIndexOfFirebaseGuid);
            }
            final String _tmpCachedContactUri;
            if (_cursor.isNull(_cursorIndexOfCachedContactUri)) {
              _tmpCachedContactUri = null;
            } else {
              _tmpCachedContactUri = _cursor.getString(_cursorIndexOfCachedContactUri);
            }
            final boolean _tmpPinned;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPinned);
            _tmpPinned = _tmp != 0;
            final String _tmpColor;
            if (_cursor.isNull(_cursorIndexOfColor)) {
              _tmpColor = null;
            } else {
              _tmpColor = _cursor.getString(_cursorIndexOfColor);
            }
            final boolean _tmpPrivateNote;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfPrivateNote);
            _tmpPrivateNote = _tmp_1 != 0;
            _item = new NoteRecord(_tmpId,_tmpNumber,_tmpName,_tmpCompany,_tmpTitle,_tmpNote,_tmpEditdate,_tmpSyncdate,_tmpEnguid,_tmpOnSyncdate,_tmpOnGuid,_tmpFirebaseGuid,_tmpCachedContactUri,_tmpPinned,_tmpColor,_tmpPrivateNote);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Blocking read of every contact row whose contactOwnerId equals noteId. It returns an empty
  // list, never null, when the note has none, and the row order is unspecified.
  @Override
  public List<ContactData> getContactDataForNote(final long noteId) {
    final String _sql = "SELECT * FROM contactData WHERE contactOwnerId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, noteId);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursorResult = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfContactDataId = CursorUtil.getColumnIndexOrThrow(_cursorResult, "contactDataId");
      final int _cursorIndexOfContactOwnerId = CursorUtil.getColumnIndexOrThrow(_cursorResult, "contactOwnerId");
      final int _cursorIndexOfDataType = CursorUtil.getColumnIndexOrThrow(_cursorResult, "dataType");
      final int _cursorIndexOfDataValue = CursorUtil.getColumnIndexOrThrow(_cursorResult, "dataValue");
      final int _cursorIndexOfDataMeta = CursorUtil.getColumnIndexOrThrow(_cursorResult, "dataMeta");
      final int _cursorIndexOfDataPrimary = CursorUtil.getColumnIndexOrThrow(_cursorResult, "dataPrimary");
      // Sized from the cursor's row count. Each row becomes one ContactData, with dataPrimary read
      // as != 0.
      final List<ContactData> _result = new ArrayList<ContactData>(_cursorResult.getCount());
      while(_cursorResult.moveToNext()) {
        final ContactData _item;
        final long _tmpContactDataId;
        _tmpContactDataId = _cursorResult.getLong(_cursorIndexOfContactDataId);
        final long _tmpContactOwnerId;
        _tmpContactOwnerId = _cursorResult.getLong(_cursorIndexOfContactOwnerId);
        final String _tmpDataType;
        if (_cursorResult.isNull(_cursorIndexOfDataType)) {
          _tmpDataType = null;
        } else {
          _tmpDataType = _cursorResult.getString(_cursorIndexOfDataType);
        }
        final String _tmpDataValue;
        if (_cursorResult.isNull(_cursorIndexOfDataValue)) {
          _tmpDataValue = null;
        } else {
          _tmpDataValue = _cursorResult.getString(_cursorIndexOfDataValue);
        }
        final String _tmpDataMeta;
        if (_cursorResult.isNull(_cursorIndexOfDataMeta)) {
          _tmpDataMeta = null;
        } else {
          _tmpDataMeta = _cursorResult.getString(_cursorIndexOfDataMeta);
        }
        final boolean _tmpDataPrimary;
        final int _tmp;
        _tmp = _cursorResult.getInt(_cursorIndexOfDataPrimary);
        _tmpDataPrimary = _tmp != 0;
        _item = new ContactData(_tmpContactDataId,_tmpContactOwnerId,_tmpDataType,_tmpDataValue,_tmpDataMeta,_tmpDataPrimary);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursorResult.close();
      _statement.release();
    }
  }

  // Observable list of notes for tagId, pinned first by ascending id, then unpinned notes by
  // descending editdate. It reruns whenever notes or tagnotecrossref change.
  @Override
  public LiveData<List<NoteRecord>> getNotesForTagDescending(final long tagId) {
    // Differs from getNotesForTagAscending only in the final sort direction. Unpinned edit dates
    // "a" and "b" now come out as "b" then "a".
    final String _sql = "SELECT * FROM notes INNER JOIN tagnotecrossref ON notes.id = tagnotecrossref.id  WHERE tagnotecrossref.tagId = ? ORDER BY pinned DESC, CASE WHEN pinned = 1 THEN notes.id ELSE 0 END,"
            + " editdate DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, tagId);
    return database.getInvalidationTracker().createLiveData(new String[] {"notes", "tagnotecrossref"}, true, new Callable<List<NoteRecord>>() {
      @Override
      public List<NoteRecord> call() throws Exception {
        database.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(database, _statement, false, null);
          try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfCompany = CursorUtil.getColumnIndexOrThrow(_cursor, "company");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
            final int _cursorIndexOfEditdate = CursorUtil.getColumnIndexOrThrow(_cursor, "editdate");
            final int _cursorIndexOfSyncdate = CursorUtil.getColumnIndexOrThrow(_cursor, "syncdate");
            final int _cursorIndexOfEnguid = CursorUtil.getColumnIndexOrThrow(_cursor, "enguid");
            final int _cursorIndexOfOnSyncdate = CursorUtil.getColumnIndexOrThrow(_cursor, "on_syncdate");
            final int _cursorIndexOfOnGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "on_guid");
            final int _cursorIndexOfFirebaseGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "firebase_guid");
            final int _cursorIndexOfCachedContactUri = CursorUtil.getColumnIndexOrThrow(_cursor, "cached_contact_uri");
            final int _cursorIndexOfPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "pinned");
            final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
            final int _cursorIndexOfPrivateNote = CursorUtil.getColumnIndexOrThrow(_cursor, "private_note");
            // Both id columns hold the same value because of the join condition, so reading either
            // one is equivalent.
            final int _cursorIndexOfId_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final List<NoteRecord> _result = new ArrayList<NoteRecord>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final NoteRecord _item;
              final long _tmpId;
              _tmpId = _cursor.getLong(_cursorIndexOfId);
              final String _tmpNumber;
              if (_cursor.isNull(_cursorIndexOfNumber)) {
                _tmpNumber = null;
              } else {
                _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
              }
              final String _tmpName;
              if (_cursor.isNull(_cursorIndexOfName)) {
                _tmpName = null;
              } else {
                _tmpName = _cursor.getString(_cursorIndexOfName);
              }
              final String _tmpCompany;
              if (_cursor.isNull(_cursorIndexOfCompany)) {
                _tmpCompany = null;
              } else {
                _tmpCompany = _cursor.getString(_cursorIndexOfCompany);
              }
              final String _tmpTitle;
              if (_cursor.isNull(_cursorIndexOfTitle)) {
                _tmpTitle = null;
              } else {
                _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
              }
              final String _tmpNote;
              if (_cursor.isNull(_cursorIndexOfNote)) {
                _tmpNote = null;
              } else {
                _tmpNote = _cursor.getString(_cursorIndexOfNote);
              }
              final String _tmpEditdate;
              if (_cursor.isNull(_cursorIndexOfEditdate)) {
                _tmpEditdate = null;
              } else {
                _tmpEditdate = _cursor.getString(_cursorIndexOfEditdate);
              }
              final String _tmpSyncdate;
              if (_cursor.isNull(_cursorIndexOfSyncdate)) {
                _tmpSyncdate = null;
              } else {
                _tmpSyncdate = _cursor.getString(_cursorIndexOfSyncdate);
              }
              final String _tmpEnguid;
              if (_cursor.isNull(_cursorIndexOfEnguid)) {
                _tmpEnguid = null;
              } else {
                _tmpEnguid = _cursor.getString(_cursorIndexOfEnguid);
              }
              final String _tmpOnSyncdate;
              if (_cursor.isNull(_cursorIndexOfOnSyncdate)) {
                _tmpOnSyncdate = null;
              } else {
                _tmpOnSyncdate = _cursor.getString(_cursorIndexOfOnSyncdate);
              }
              final String _tmpOnGuid;
              if (_cursor.isNull(_cursorIndexOfOnGuid)) {
                _tmpOnGuid = null;
              } else {
                _tmpOnGuid = _cursor.getString(_cursorIndexOfOnGuid);
              }
              final String _tmpFirebaseGuid;
              if (_cursor.isNull(_cursorIndexOfFirebaseGuid)) {
                _tmpFirebaseGuid = null;
              } else {
                _tmpFirebaseGuid = _cursor.getString(_cursorIndexOfFirebaseGuid);
              }
              final String _tmpCachedContactUri;
              if (_cursor.isNull(_cursorIndexOfCachedContactUri)) {
                _tmpCachedContactUri = null;
              } else {
                _tmpCachedContactUri = _cursor.getString(_cursorIndexOfCachedContactUri);
              }
              final boolean _tmpPinned;
              final int _tmp;
              _tmp = _cursor.getInt(_cursorIndexOfPinned);
              _tmpPinned = _tmp != 0;
              final String _tmpColor;
              if (_cursor.isNull(_cursorIndexOfColor)) {
                _tmpColor = null;
              } else {
                _tmpColor = _cursor.getString(_cursorIndexOfColor);
              }
              final boolean _tmpPrivateNote;
              final int _tmp_1;
              _tmp_1 = _cursor.getInt(_cursorIndexOfPrivateNote);
              _tmpPrivateNote = _tmp_1 != 0;
              final long _tmpId_1;
              _tmpId_1 = _cursor.getLong(_cursorIndexOfId_1);
              _item = new NoteRecord(_tmpId,_tmpNumber,_tmpName,_tmpCompany,_tmpTitle,_tmpNote,_tmpEditdate,_tmpSyncdate,_tmpEnguid,_tmpOnSyncdate,_tmpOnGuid,_tmpFirebaseGuid,_tmpCachedContactUri,_tmpPinned,_tmpColor,_tmpPrivateNote);
              _result.add(_item);
            }
            // The read transaction is committed before the list is returned to the LiveData.
            database.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          database.endTransaction();
        }
      }

      // Returns the shared query to the pool only when this callable is garbage-collected, since
      // every rerun reuses it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Suspend-style delete of the note row with note's id, run in a transaction on Room's executor.
  // This method removes no contact rows itself; a missing note is a no-op.
  @Override
  public Object deleteNote(final NoteRecord note, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.beginTransaction();
        try {
          // If the delete throws, setTransactionSuccessful is skipped and endTransaction rolls the
          // change back before the exception reaches the continuation.
          noteDeletionAdapter.handle(note);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, continuation);
  }
}
