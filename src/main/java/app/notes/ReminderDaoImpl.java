/*
 * Stores and reads Reminder objects in the reminders table through Room. The constructor builds
 * three statement adapters once. insert, update and delete wrap them in a write transaction and
 * run them through CoroutinesRoom.execute, handing the result back through the Continuation
 * argument. The read methods each build a RoomSQLiteQuery, run it with DBUtil.query, find the
 * twelve columns by name and turn each row into a Reminder through its twelve-argument
 * constructor. getAll blocks its caller, findById and findNextAfter run as suspend calls, and the
 * two live methods return LiveData that re-queries whenever the reminders table changes.
 */
package app.notes;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class ReminderDaoImpl implements ReminderDao {
  /**
   * The single database handle behind every adapter, transaction and query in this class; all
   * reads and writes go through it.
   */
  private final RoomDatabase __db;

  /**
   * Holds the INSERT OR REPLACE statement and binds all twelve Reminder fields; used only by
   * insert.
   */
  private final EntityInsertionAdapter<Reminder> __insertionAdapterOfReminder;

  /**
   * Holds the DELETE statement, which binds only the id; used only by delete.
   */
  private final EntityDeletionOrUpdateAdapter<Reminder> __deletionAdapterOfReminder;

  /**
   * Holds the UPDATE OR ABORT statement, which binds the twelve fields plus the id again for the
   * WHERE clause; used only by update.
   */
  private final EntityDeletionOrUpdateAdapter<Reminder> __updateAdapterOfReminder;

  /**
   * Each adapter is built once here and takes its SQL from createQuery, so a Reminder field added
   * to the table has to be added to all three column lists and bind methods, and to every read
   * mapping below.
   */
  public ReminderDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfReminder = new EntityInsertionAdapter<Reminder>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a row that conflicts with an existing one, such as a stored id, replace
        // it instead of failing. nullif(?, 0) writes NULL instead of 0 for the id, so a Reminder
        // with id 0 never stores the literal id 0; which id the row then gets is decided by the
        // table definition.
        return "INSERT OR REPLACE INTO `reminders` (`id`,`number`,`remind_plan_date`,`remind_actual_date`,`note`,`type`,`active`,`recurring`,`recurring_option`,`created_date`,`cached_contact_uri`,`cached_contact_name`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Reminder entity) {
        statement.bindLong(1, entity.getReminderId());
        if (entity.getNumber() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getNumber());
        }
        statement.bindLong(3, entity.getRemindPlanDate());
        statement.bindLong(4, entity.getRemindActualDate());
        if (entity.getNote() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getNote());
        }
        statement.bindLong(6, entity.getType());
        final int _tmp;
        // Booleans are stored as the integers 1 and 0. Every read below turns any non-zero value
        // back into true.
        _tmp = entity.isActive() ? 1 : 0;
        statement.bindLong(7, _tmp);
        final int _tmp_1;
        _tmp_1 = entity.isRecurring() ? 1 : 0;
        statement.bindLong(8, _tmp_1);
        if (entity.getRecurringOption() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getRecurringOption());
        }
        statement.bindLong(10, entity.getCreatedDate());
        if (entity.getCachedUri() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getCachedUri());
        }
        if (entity.getCachedName() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getCachedName());
        }
      }
    };
    this.__deletionAdapterOfReminder = new EntityDeletionOrUpdateAdapter<Reminder>(__db) {
      @Override
      public String createQuery() {
        // Only the id of the passed Reminder is used, so its other fields may be stale. An id with
        // no stored row deletes nothing and raises no error.
        return "DELETE FROM `reminders` WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Reminder entity) {
        statement.bindLong(1, entity.getReminderId());
      }
    };
    this.__updateAdapterOfReminder = new EntityDeletionOrUpdateAdapter<Reminder>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint conflict abort this statement with an exception, unlike the
        // REPLACE used by insert. The thirteenth placeholder in the WHERE clause picks the row to
        // change.
        return "UPDATE OR ABORT `reminders` SET `id` = ?,`number` = ?,`remind_plan_date` = ?,`remind_actual_date` = ?,`note` = ?,`type` = ?,`active` = ?,`recurring` = ?,`recurring_option` = ?,`created_date` = ?,`cached_contact_uri` = ?,`cached_contact_name` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Reminder entity) {
        statement.bindLong(1, entity.getReminderId());
        if (entity.getNumber() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getNumber());
        }
        statement.bindLong(3, entity.getRemindPlanDate());
        statement.bindLong(4, entity.getRemindActualDate());
        if (entity.getNote() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getNote());
        }
        statement.bindLong(6, entity.getType());
        final int _tmp;
        _tmp = entity.isActive() ? 1 : 0;
        statement.bindLong(7, _tmp);
        final int _tmp_1;
        _tmp_1 = entity.isRecurring() ? 1 : 0;
        statement.bindLong(8, _tmp_1);
        if (entity.getRecurringOption() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getRecurringOption());
        }
        statement.bindLong(10, entity.getCreatedDate());
        if (entity.getCachedUri() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getCachedUri());
        }
        if (entity.getCachedName() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getCachedName());
        }
        // Placeholders 1 and 13 both take getReminderId(), so an update never changes a row's id.
        // A Reminder whose id is not stored matches no row and updates nothing, silently.
        statement.bindLong(13, entity.getReminderId());
      }
    };
  }

  /**
   * The Object return type and the Continuation p1 are how a Kotlin suspend function looks from
   * Java. Passing true to CoroutinesRoom.execute marks this as a write transaction, and the new
   * row id reaches the caller through p1.
   */
  @Override
  public Object insert(final Reminder reminder, final Continuation<? super Long> p1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        // The write sits inside try, and __db.setTransactionSuccessful() is reached only if it returns normally. The
        // finally call runs even when the write throws.
        __db.beginTransaction();
        try {
          // insertAndReturnId returns the rowid of the row written. Under OR REPLACE this is the
          // id of the replacing row.
          final Long _result = __insertionAdapterOfReminder.insertAndReturnId(reminder);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          // Without the success mark set on the line before, endTransaction rolls the write back,
          // so a failed insert leaves the table unchanged.
          __db.endTransaction();
        }
      }
    }, p1);
  }

  /**
   * Follows the same transaction pattern as insert, but resumes the caller with Unit instead of an
   * id.
   */
  @Override
  public Object update(final Reminder reminder, final Continuation<? super Unit> p1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns how many rows changed, and that count is discarded here. A caller
          // cannot tell an update that matched a row from one that matched none.
          __updateAdapterOfReminder.handle(reminder);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, p1);
  }

  /**
   * Follows the same transaction pattern as update, so a failed delete is rolled back.
   */
  @Override
  public Object delete(final Reminder reminder, final Continuation<? super Unit> p1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // An id with no stored row deletes nothing. The count of deleted rows that handle
          // returns is dropped.
          __deletionAdapterOfReminder.handle(reminder);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, p1);
  }

  /**
   * Runs on the caller's own thread and returns a filled list. It is the only blocking read here;
   * every other read goes through CoroutinesRoom or LiveData.
   */
  @Override
  public List<Reminder> getAll() {
    final String _sql = "SELECT * from reminders WHERE active=1 ORDER BY remind_plan_date ASC";
    // Acquires a pooled statement with zero arguments. It must be released exactly once, which the
    // finally block at the end of this method does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // This Room check throws if the blocking query is made inside a transaction opened by a
    // coroutine, instead of running it there.
    __db.assertNotSuspendingTransaction();
    // false asks for the cursor as returned rather than a copy, and null means the query cannot be
    // cancelled.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop. getColumnIndexOrThrow throws
      // if a column is missing, so a renamed column fails here rather than reading another
      // column's data.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
      final int _cursorIndexOfRemindPlanDate = CursorUtil.getColumnIndexOrThrow(_cursor, "remind_plan_date");
      final int _cursorIndexOfRemindActualDate = CursorUtil.getColumnIndexOrThrow(_cursor, "remind_actual_date");
      final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
      final int _cursorIndexOfRecurring = CursorUtil.getColumnIndexOrThrow(_cursor, "recurring");
      final int _cursorIndexOfRecurringOption = CursorUtil.getColumnIndexOrThrow(_cursor, "recurring_option");
      final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "created_date");
      final int _cursorIndexOfCachedUri = CursorUtil.getColumnIndexOrThrow(_cursor, "cached_contact_uri");
      final int _cursorIndexOfCachedName = CursorUtil.getColumnIndexOrThrow(_cursor, "cached_contact_name");
      // The list is sized to the row count. An empty table, or one with no active rows, gives an
      // empty list, never null.
      final List<Reminder> _result = new ArrayList<Reminder>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Reminder _item;
        final long _tmpReminderId;
        _tmpReminderId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpNumber;
        // Each text column is checked with isNull first, so a stored NULL becomes a Java null
        // rather than whatever getString would give.
        if (_cursor.isNull(_cursorIndexOfNumber)) {
          _tmpNumber = null;
        } else {
          _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
        }
        final long _tmpRemindPlanDate;
        _tmpRemindPlanDate = _cursor.getLong(_cursorIndexOfRemindPlanDate);
        final long _tmpRemindActualDate;
        _tmpRemindActualDate = _cursor.getLong(_cursorIndexOfRemindActualDate);
        final String _tmpNote;
        if (_cursor.isNull(_cursorIndexOfNote)) {
          _tmpNote = null;
        } else {
          _tmpNote = _cursor.getString(_cursorIndexOfNote);
        }
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final boolean _tmpIsActive;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfActive);
        // Any non-zero value counts as true. For example, a stored 1 gives true and a stored 0
        // gives false.
        _tmpIsActive = _tmp != 0;
        final boolean _tmpIsRecurring;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfRecurring);
        _tmpIsRecurring = _tmp_1 != 0;
        final String _tmpRecurringOption;
        if (_cursor.isNull(_cursorIndexOfRecurringOption)) {
          _tmpRecurringOption = null;
        } else {
          _tmpRecurringOption = _cursor.getString(_cursorIndexOfRecurringOption);
        }
        final long _tmpCreatedDate;
        _tmpCreatedDate = _cursor.getLong(_cursorIndexOfCreatedDate);
        final String _tmpCachedUri;
        if (_cursor.isNull(_cursorIndexOfCachedUri)) {
          _tmpCachedUri = null;
        } else {
          _tmpCachedUri = _cursor.getString(_cursorIndexOfCachedUri);
        }
        final String _tmpCachedName;
        if (_cursor.isNull(_cursorIndexOfCachedName)) {
          _tmpCachedName = null;
        } else {
          _tmpCachedName = _cursor.getString(_cursorIndexOfCachedName);
        }
        // The constructor arguments follow the column order of the table: id, number, the two
        // remind dates, note, type, the two flags, recurring option, created date, then the two
        // cached contact fields.
        _item = new Reminder(_tmpReminderId,_tmpNumber,_tmpRemindPlanDate,_tmpRemindActualDate,_tmpNote,_tmpType,_tmpIsActive,_tmpIsRecurring,_tmpRecurringOption,_tmpCreatedDate,_tmpCachedUri,_tmpCachedName);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The cursor is closed before the statement goes back to the pool. After release, _statement
      // must not be used again.
      _statement.release();
    }
  }

  /**
   * The id is bound on the caller's thread, before the query is queued. Passing false to execute
   * means no transaction, and the cancellation signal lets a cancelled coroutine stop the running
   * query.
   */
  @Override
  public Object findById(final long id, final Continuation<? super Reminder> p1) {
    final String _sql = "SELECT * FROM reminders WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Reminder>() {
      @Override
      public Reminder call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
          final int _cursorIndexOfRemindPlanDate = CursorUtil.getColumnIndexOrThrow(_cursor, "remind_plan_date");
          final int _cursorIndexOfRemindActualDate = CursorUtil.getColumnIndexOrThrow(_cursor, "remind_actual_date");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
          final int _cursorIndexOfRecurring = CursorUtil.getColumnIndexOrThrow(_cursor, "recurring");
          final int _cursorIndexOfRecurringOption = CursorUtil.getColumnIndexOrThrow(_cursor, "recurring_option");
          final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "created_date");
          final int _cursorIndexOfCachedUri = CursorUtil.getColumnIndexOrThrow(_cursor, "cached_contact_uri");
          final int _cursorIndexOfCachedName = CursorUtil.getColumnIndexOrThrow(_cursor, "cached_contact_name");
          final Reminder _result;
          // Only the first row is read. If no row matches, the caller is resumed with null rather
          // than an exception.
          if(_cursor.moveToFirst()) {
            final long _tmpReminderId;
            _tmpReminderId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpNumber;
            if (_cursor.isNull(_cursorIndexOfNumber)) {
              _tmpNumber = null;
            } else {
              _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
            }
            final long _tmpRemindPlanDate;
            _tmpRemindPlanDate = _cursor.getLong(_cursorIndexOfRemindPlanDate);
            final long _tmpRemindActualDate;
            _tmpRemindActualDate = _cursor.getLong(_cursorIndexOfRemindActualDate);
            final String _tmpNote;
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _tmpNote = null;
            } else {
              _tmpNote = _cursor.getString(_cursorIndexOfNote);
            }
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final boolean _tmpIsActive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfActive);
            _tmpIsActive = _tmp != 0;
            final boolean _tmpIsRecurring;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfRecurring);
            _tmpIsRecurring = _tmp_1 != 0;
            final String _tmpRecurringOption;
            if (_cursor.isNull(_cursorIndexOfRecurringOption)) {
              _tmpRecurringOption = null;
            } else {
              _tmpRecurringOption = _cursor.getString(_cursorIndexOfRecurringOption);
            }
            final long _tmpCreatedDate;
            _tmpCreatedDate = _cursor.getLong(_cursorIndexOfCreatedDate);
            final String _tmpCachedUri;
            if (_cursor.isNull(_cursorIndexOfCachedUri)) {
              _tmpCachedUri = null;
            } else {
              _tmpCachedUri = _cursor.getString(_cursorIndexOfCachedUri);
            }
            final String _tmpCachedName;
            if (_cursor.isNull(_cursorIndexOfCachedName)) {
              _tmpCachedName = null;
            } else {
              _tmpCachedName = _cursor.getString(_cursorIndexOfCachedName);
            }
            _result = new Reminder(_tmpReminderId,_tmpNumber,_tmpRemindPlanDate,_tmpRemindActualDate,_tmpNote,_tmpType,_tmpIsActive,_tmpIsRecurring,_tmpRecurringOption,_tmpCreatedDate,_tmpCachedUri,_tmpCachedName);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // This statement serves one run only, so it is released right after its single query,
          // unlike the statements held by the LiveData methods.
          _statement.release();
        }
      }
    }, p1);
  }

  /**
   * Suspends like findById and resumes with at most one Reminder, chosen by the WHERE, ORDER BY
   * and LIMIT 1 of the query. If no row qualifies, the result is null.
   */
  @Override
  public Object findNextAfter(final String number, final Continuation<? super Reminder> p1) {
    // ORDER BY with LIMIT 1 picks the active row with the smallest remind_plan_date that passes
    // the comparison. When two rows share that date, the SQL does not fix which one is returned.
    final String _sql = "SELECT * FROM reminders WHERE remind_plan_date > ? AND active=1 ORDER BY remind_plan_date ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null argument is bound as SQL NULL. A comparison with NULL is never true in SQL, so the
    // query then matches no row and the result is null.
    if (number == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, number);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Reminder>() {
      @Override
      public Reminder call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
          final int _cursorIndexOfRemindPlanDate = CursorUtil.getColumnIndexOrThrow(_cursor, "remind_plan_date");
          final int _cursorIndexOfRemindActualDate = CursorUtil.getColumnIndexOrThrow(_cursor, "remind_actual_date");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
          final int _cursorIndexOfRecurring = CursorUtil.getColumnIndexOrThrow(_cursor, "recurring");
          final int _cursorIndexOfRecurringOption = CursorUtil.getColumnIndexOrThrow(_cursor, "recurring_option");
          final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "created_date");
          final int _cursorIndexOfCachedUri = CursorUtil.getColumnIndexOrThrow(_cursor, "cached_contact_uri");
          final int _cursorIndexOfCachedName = CursorUtil.getColumnIndexOrThrow(_cursor, "cached_contact_name");
          final Reminder _result;
          // LIMIT 1 means the cursor holds at most one row, so moveToFirst decides between a
          // Reminder and null.
          if(_cursor.moveToFirst()) {
            final long _tmpReminderId;
            _tmpReminderId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpNumber;
            if (_cursor.isNull(_cursorIndexOfNumber)) {
              _tmpNumber = null;
            } else {
              _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
            }
            final long _tmpRemindPlanDate;
            _tmpRemindPlanDate = _cursor.getLong(_cursorIndexOfRemindPlanDate);
            final long _tmpRemindActualDate;
            _tmpRemindActualDate = _cursor.getLong(_cursorIndexOfRemindActualDate);
            final String _tmpNote;
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _tmpNote = null;
            } else {
              _tmpNote = _cursor.getString(_cursorIndexOfNote);
            }
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final boolean _tmpIsActive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfActive);
            _tmpIsActive = _tmp != 0;
            final boolean _tmpIsRecurring;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfRecurring);
            _tmpIsRecurring = _tmp_1 != 0;
            final String _tmpRecurringOption;
            if (_cursor.isNull(_cursorIndexOfRecurringOption)) {
              _tmpRecurringOption = null;
            } else {
              _tmpRecurringOption = _cursor.getString(_cursorIndexOfRecurringOption);
            }
            final long _tmpCreatedDate;
            _tmpCreatedDate = _cursor.getLong(_cursorIndexOfCreatedDate);
            final String _tmpCachedUri;
            if (_cursor.isNull(_cursorIndexOfCachedUri)) {
              _tmpCachedUri = null;
            } else {
              _tmpCachedUri = _cursor.getString(_cursorIndexOfCachedUri);
            }
            final String _tmpCachedName;
            if (_cursor.isNull(_cursorIndexOfCachedName)) {
              _tmpCachedName = null;
            } else {
              _tmpCachedName = _cursor.getString(_cursorIndexOfCachedName);
            }
            _result = new Reminder(_tmpReminderId,_tmpNumber,_tmpRemindPlanDate,_tmpRemindActualDate,_tmpNote,_tmpType,_tmpIsActive,_tmpIsRecurring,_tmpRecurringOption,_tmpCreatedDate,_tmpCachedUri,_tmpCachedName);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, p1);
  }

  /**
   * The Callable passed here runs on a background executor each time the LiveData becomes active
   * or the reminders table is written while it is observed. Each run reads a fresh list, so an
   * insert, update or delete made through this class shows up in observers without a manual
   * refresh.
   */
  @Override
  public LiveData<List<Reminder>> getActiveLive() {
    final String _sql = "SELECT * from reminders WHERE active=1 ORDER BY remind_plan_date ASC";
    // Acquired once and shared by every run of the Callable below, so its lifetime follows the
    // LiveData rather than a single query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table array lists the tables whose changes trigger a re-query; here it is only
    // reminders. false means the query runs outside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"reminders"}, false, new Callable<List<Reminder>>() {
      @Override
      public List<Reminder> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
          final int _cursorIndexOfRemindPlanDate = CursorUtil.getColumnIndexOrThrow(_cursor, "remind_plan_date");
          final int _cursorIndexOfRemindActualDate = CursorUtil.getColumnIndexOrThrow(_cursor, "remind_actual_date");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
          final int _cursorIndexOfRecurring = CursorUtil.getColumnIndexOrThrow(_cursor, "recurring");
          final int _cursorIndexOfRecurringOption = CursorUtil.getColumnIndexOrThrow(_cursor, "recurring_option");
          final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "created_date");
          final int _cursorIndexOfCachedUri = CursorUtil.getColumnIndexOrThrow(_cursor, "cached_contact_uri");
          final int _cursorIndexOfCachedName = CursorUtil.getColumnIndexOrThrow(_cursor, "cached_contact_name");
          // An empty result is delivered as an empty list, never null, so observers can read its
          // size without a null check.
          final List<Reminder> _result = new ArrayList<Reminder>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Reminder _item;
            final long _tmpReminderId;
            _tmpReminderId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpNumber;
            if (_cursor.isNull(_cursorIndexOfNumber)) {
              _tmpNumber = null;
            } else {
              _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
            }
            final long _tmpRemindPlanDate;
            _tmpRemindPlanDate = _cursor.getLong(_cursorIndexOfRemindPlanDate);
            final long _tmpRemindActualDate;
            _tmpRemindActualDate = _cursor.getLong(_cursorIndexOfRemindActualDate);
            final String _tmpNote;
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _tmpNote = null;
            } else {
              _tmpNote = _cursor.getString(_cursorIndexOfNote);
            }
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final boolean _tmpIsActive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfActive);
            _tmpIsActive = _tmp != 0;
            final boolean _tmpIsRecurring;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfRecurring);
            _tmpIsRecurring = _tmp_1 != 0;
            final String _tmpRecurringOption;
            if (_cursor.isNull(_cursorIndexOfRecurringOption)) {
              _tmpRecurringOption = null;
            } else {
              _tmpRecurringOption = _cursor.getString(_cursorIndexOfRecurringOption);
            }
            final long _tmpCreatedDate;
            _tmpCreatedDate = _cursor.getLong(_cursorIndexOfCreatedDate);
            final String _tmpCachedUri;
            if (_cursor.isNull(_cursorIndexOfCachedUri)) {
              _tmpCachedUri = null;
            } else {
              _tmpCachedUri = _cursor.getString(_cursorIndexOfCachedUri);
            }
            final String _tmpCachedName;
            if (_cursor.isNull(_cursorIndexOfCachedName)) {
              _tmpCachedName = null;
            } else {
              _tmpCachedName = _cursor.getString(_cursorIndexOfCachedName);
            }
            _item = new Reminder(_tmpReminderId,_tmpNumber,_tmpRemindPlanDate,_tmpRemindActualDate,_tmpNote,_tmpType,_tmpIsActive,_tmpIsRecurring,_tmpRecurringOption,_tmpCreatedDate,_tmpCachedUri,_tmpCachedName);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed after each run. The statement is kept for later runs, and
          // _statement.release() waits until finalize.
          _cursor.close();
        }
      }

      // Runs only when the garbage collector reclaims this Callable. The pooled statement
      // therefore stays held for as long as the LiveData is still referenced.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Re-runs on any write to reminders, just like getActiveLive, so it also refreshes when a
   * reminder is switched between active and inactive.
   */
  @Override
  public LiveData<List<Reminder>> getAllLive() {
    // Unlike getActiveLive there is no active filter, so inactive reminders are included, still
    // ordered by remind_plan_date.
    final String _sql = "SELECT * from reminders ORDER BY remind_plan_date ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Watches the reminders table only, so changes to any other table never trigger a re-query
    // here.
    return __db.getInvalidationTracker().createLiveData(new String[]{"reminders"}, false, new Callable<List<Reminder>>() {
      @Override
      public List<Reminder> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
          final int _cursorIndexOfRemindPlanDate = CursorUtil.getColumnIndexOrThrow(_cursor, "remind_plan_date");
          final int _cursorIndexOfRemindActualDate = CursorUtil.getColumnIndexOrThrow(_cursor, "remind_actual_date");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
          final int _cursorIndexOfRecurring = CursorUtil.getColumnIndexOrThrow(_cursor, "recurring");
          final int _cursorIndexOfRecurringOption = CursorUtil.getColumnIndexOrThrow(_cursor, "recurring_option");
          final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "created_date");
          final int _cursorIndexOfCachedUri = CursorUtil.getColumnIndexOrThrow(_cursor, "cached_contact_uri");
          final int _cursorIndexOfCachedName = CursorUtil.getColumnIndexOrThrow(_cursor, "cached_contact_name");
          // Sized to the row count of each run. It is a new list every time, so one delivered list
          // does not change when a later run happens.
          final List<Reminder> _result = new ArrayList<Reminder>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Reminder _item;
            final long _tmpReminderId;
            _tmpReminderId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpNumber;
            if (_cursor.isNull(_cursorIndexOfNumber)) {
              _tmpNumber = null;
            } else {
              _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
            }
            final long _tmpRemindPlanDate;
            _tmpRemindPlanDate = _cursor.getLong(_cursorIndexOfRemindPlanDate);
            final long _tmpRemindActualDate;
            _tmpRemindActualDate = _cursor.getLong(_cursorIndexOfRemindActualDate);
            final String _tmpNote;
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _tmpNote = null;
            } else {
              _tmpNote = _cursor.getString(_cursorIndexOfNote);
            }
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final boolean _tmpIsActive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfActive);
            _tmpIsActive = _tmp != 0;
            final boolean _tmpIsRecurring;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfRecurring);
            _tmpIsRecurring = _tmp_1 != 0;
            final String _tmpRecurringOption;
            if (_cursor.isNull(_cursorIndexOfRecurringOption)) {
              _tmpRecurringOption = null;
            } else {
              _tmpRecurringOption = _cursor.getString(_cursorIndexOfRecurringOption);
            }
            final long _tmpCreatedDate;
            _tmpCreatedDate = _cursor.getLong(_cursorIndexOfCreatedDate);
            final String _tmpCachedUri;
            if (_cursor.isNull(_cursorIndexOfCachedUri)) {
              _tmpCachedUri = null;
            } else {
              _tmpCachedUri = _cursor.getString(_cursorIndexOfCachedUri);
            }
            final String _tmpCachedName;
            if (_cursor.isNull(_cursorIndexOfCachedName)) {
              _tmpCachedName = null;
            } else {
              _tmpCachedName = _cursor.getString(_cursorIndexOfCachedName);
            }
            _item = new Reminder(_tmpReminderId,_tmpNumber,_tmpRemindPlanDate,_tmpRemindActualDate,_tmpNote,_tmpType,_tmpIsActive,_tmpIsRecurring,_tmpRecurringOption,_tmpCreatedDate,_tmpCachedUri,_tmpCachedName);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Frees the statement held across all runs of this LiveData, as the matching finalize in
      // getActiveLive does.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns an empty list because every column maps directly to a long, int, String or boolean, so
   * no type converter is needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
