/*
 * Reads and writes tags, note-tag links and notes with their related tags and contact data in a
 * Room database. Single-row writes go through adapters built once in the constructor; reads bind
 * their own queries. The four write paths either run as suspend calls through CoroutinesRoom or
 * block the caller, and every public blocking method first runs Room's suspending-transaction
 * check. The note reads make two passes over one cursor. The first pass gathers note ids into
 * LongSparseArray maps, loadTags and loadContactData fill those maps' lists with batched IN
 * queries, and the second pass builds the results around those same lists.
 */
package app.notes;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements TagDao on one RoomDatabase. Every field is final and set once, so an instance holds
 * no mutable state of its own and each result depends only on what the database holds at call
 * time.
 */
public final class NoteTagDaoImpl implements TagDao {
    /**
     * Database handle used for transactions, the suspending-transaction check and every query; all
     * adapters below are bound to this same database.
     */
    private final RoomDatabase db;
    /**
     * Inserts one tag. A tagId of 0 lets SQLite choose the id, and a row that would break a
     * constraint is skipped rather than raising an error.
     */
    private final EntityInsertionAdapter<Tag> tagInsertionAdapter;
    /**
     * Inserts one link row into TagNoteCrossRef, silently skipping a row that would break a
     * constraint.
     */
    private final EntityInsertionAdapter<NoteTagCrossRef> noteTagInsertionAdapter;
    /**
     * Deletes the link row whose tagId and note id both match the given NoteTagCrossRef.
     */
    private final EntityDeletionOrUpdateAdapter<NoteTagCrossRef> noteTagDeletionAdapter;
    /**
     * Deletes a tag row by tagId alone; the name in the Tag passed in plays no part in the match.
     */
    private final EntityDeletionOrUpdateAdapter<Tag> tagDeletionAdapter;

    /**
     * Room asks each DAO for the type converters it needs. This one binds and reads only longs,
     * strings and ints, so the list is empty.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * Builds every adapter up front. Each adapter is a shared statement whose SQL from createQuery
     * is compiled when it first runs, so construction itself does no database work.
     */
    public NoteTagDaoImpl(RoomDatabase database) {
        this.db = database;
        this.noteTagInsertionAdapter = new EntityInsertionAdapter<NoteTagCrossRef>(database) {
            @Override
            public String createQuery() {
                // OR IGNORE means a row that collides with a key or unique constraint is dropped
                // without an error, and the call still returns normally.
                return "INSERT OR IGNORE INTO `TagNoteCrossRef` (`tagId`,`id`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, NoteTagCrossRef noteTag) {
                // Parameter 1 is tagId and parameter 2 is the note id written into the `id`
                // column, matching the column list order; swapping them would link the wrong tag
                // and note.
                supportSQLiteStatement.bindLong(1, noteTag.getTagId());
                supportSQLiteStatement.bindLong(2, noteTag.getNoteId());
            }
        };
        this.tagInsertionAdapter = new EntityInsertionAdapter<Tag>(database) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns a tagId of 0 into NULL so SQLite assigns a fresh row id, and
                // any other value is stored as given. For example, a Tag with id 0 gets a new id,
                // while a Tag with id 7 tries row 7 and is ignored if that conflicts with an
                // existing row.
                return "INSERT OR IGNORE INTO `tags` (`tagId`,`tagName`) VALUES (nullif(?, 0),?)";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, Tag tag) {
                supportSQLiteStatement.bindLong(1, tag.getTagId());
                // A null name is bound as SQL NULL rather than passed to bindString, which does
                // not accept null.
                if (tag.getTagName() == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, tag.getTagName());
                }
            }
        };
        this.noteTagDeletionAdapter = new EntityDeletionOrUpdateAdapter<NoteTagCrossRef>(database) {
            @Override
            public String createQuery() {
                // Both keys must match, so a NoteTagCrossRef with the right tag but a different
                // note id deletes nothing.
                return "DELETE FROM `TagNoteCrossRef` WHERE `tagId` = ? AND `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, NoteTagCrossRef noteTag) {
                supportSQLiteStatement.bindLong(1, noteTag.getTagId());
                supportSQLiteStatement.bindLong(2, noteTag.getNoteId());
            }
        };
        this.tagDeletionAdapter = new EntityDeletionOrUpdateAdapter<Tag>(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `tags` WHERE `tagId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, Tag tag) {
                supportSQLiteStatement.bindLong(1, tag.getTagId());
            }
        };
        // The tag update adapter is constructed but not kept.
        new EntityDeletionOrUpdateAdapter<Tag>(database) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `tags` SET `tagId` = ?,`tagName` = ? WHERE `tagId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, Tag tag) {
                supportSQLiteStatement.bindLong(1, tag.getTagId());
                if (tag.getTagName() == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, tag.getTagName());
                }
                supportSQLiteStatement.bindLong(3, tag.getTagId());
            }
        };
    }

    @Override
    public Object insertTag(final Tag tag, Continuation<? super Long> value) {
        return CoroutinesRoom.execute(this.db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                // The Callable also opens its own transaction. It commits only when
                // setTransactionSuccessful runs before endTransaction, so an exception from the
                // insert rolls the insert back.
                NoteTagDaoImpl.this.db.beginTransaction();
                try {
                    // insertAndReturnId yields the new row id, or -1 when OR IGNORE skipped the
                    // row. A caller that needs the stored row should check for -1 rather than
                    // treat the value as an id.
                    long insertAndReturnId = NoteTagDaoImpl.this.tagInsertionAdapter.insertAndReturnId(tag);
                    NoteTagDaoImpl.this.db.setTransactionSuccessful();
                    return Long.valueOf(insertAndReturnId);
                } finally {
                    // endTransaction always runs here; it commits or rolls back depending on
                    // whether setTransactionSuccessful was reached.
                    NoteTagDaoImpl.this.db.endTransaction();
                }
            }
        }, value);
    }

    @Override
    public void insertLink(NoteTagCrossRef noteTag) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            // With OR IGNORE, inserting a link that already exists leaves the table unchanged and
            // throws nothing.
            this.noteTagInsertionAdapter.insert(noteTag);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    /**
     * For every note id key in the map, fills that key's list with the note's tags by joining
     * TagNoteCrossRef to tags. The lists are the caller's own objects, so the caller sees the
     * results through its map. An empty map returns at once without running a query.
     */
    private void loadTags(LongSparseArray<ArrayList<Tag>> longSparseArray) {
        if (!longSparseArray.isEmpty()) {
            // SQLite caps bound parameters per statement, so a larger map is cut into chunks of at
            // most MAX_BIND_PARAMETER_CNT keys, and each chunk goes through this method again. A
            // chunk of exactly that size is not larger than the cap, so the recursion is only one
            // level deep. For example, with a cap of 999, 2100 keys run as queries of 999, 999 and
            // 102 keys.
            if (longSparseArray.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
                LongSparseArray<ArrayList<Tag>> longSparseArray2 = new LongSparseArray<>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
                int size = longSparseArray.size();
                int i = 0;
                int i2 = 0;
                while (i < size) {
                    // valueAt hands the chunk the same list object the caller holds, so tags added
                    // while processing the chunk land in the caller's map.
                    longSparseArray2.put(longSparseArray.keyAt(i), longSparseArray.valueAt(i));
                    i++;
                    i2++;
                    // i2 counts the keys in the current chunk; when it reaches the cap, that chunk
                    // is queried and a fresh one is started.
                    if (i2 == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
                        loadTags(longSparseArray2);
                        longSparseArray2 = new LongSparseArray<>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
                        i2 = 0;
                    }
                }
                // Flushes the last partial chunk. When the key count is an exact multiple of the
                // cap, i2 is 0 here and nothing is left to send.
                if (i2 > 0) {
                    loadTags(longSparseArray2);
                    return;
                }
                return;
            }
            StringBuilder newStringBuilder = StringUtil.newStringBuilder();
            // The third selected column is the junction's note id. It is read by position 2 below
            // because the two tags columns come first.
            newStringBuilder.append("SELECT `tags`.`tagId` AS `tagId`,`tags`.`tagName` AS `tagName`,_junction.`id` FROM `TagNoteCrossRef` AS _junction INNER JOIN `tags` ON (_junction.`tagId` = `tags`.`tagId`) WHERE _junction.`id` IN (");
            int size2 = longSparseArray.size();
            // Adds one ? per key. The loop below binds the keys in map order starting at index 1,
            // matching the placeholders left to right, and the statement has no other arguments.
            StringUtil.appendPlaceholders(newStringBuilder, size2);
            newStringBuilder.append(")");
            RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire(newStringBuilder.toString(), size2 + 0);
            int i3 = 1;
            for (int i4 = 0; i4 < longSparseArray.size(); i4++) {
                acquire.bindLong(i3, longSparseArray.keyAt(i4));
                i3++;
            }
            // The cursor is read once, straight through, so no copy and no cancellation signal are
            // requested.
            Cursor query = DBUtil.query(this.db, acquire, false, null);
            try {
                int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "tagId");
                int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "tagName");
                while (query.moveToNext()) {
                    // A note id with no list in the map is skipped. A tag linked to several
                    // requested notes is added once per note, each time as a separate Tag object.
                    ArrayList<Tag> arrayList = longSparseArray.get(query.getLong(2));
                    if (arrayList != null) {
                        arrayList.add(new Tag(query.getLong(columnIndexOrThrow), query.isNull(columnIndexOrThrow2) ? null : query.getString(columnIndexOrThrow2)));
                    }
                }
            } finally {
                // The cursor is closed even if a read throws.
                query.close();
            }
        }
    }

    /**
     * Same batching and list-sharing contract as loadTags, but reads contactData rows directly by
     * contactOwnerId, with no join.
     */
    private void loadContactData(LongSparseArray<ArrayList<ContactData>> longSparseArray) {
        if (!longSparseArray.isEmpty()) {
            if (longSparseArray.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
                LongSparseArray<ArrayList<ContactData>> longSparseArray2 = new LongSparseArray<>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
                int size = longSparseArray.size();
                int i = 0;
                int i2 = 0;
                while (i < size) {
                    longSparseArray2.put(longSparseArray.keyAt(i), longSparseArray.valueAt(i));
                    i++;
                    i2++;
                    if (i2 == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
                        loadContactData(longSparseArray2);
                        longSparseArray2 = new LongSparseArray<>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
                        i2 = 0;
                    }
                }
                if (i2 > 0) {
                    loadContactData(longSparseArray2);
                    return;
                }
                return;
            }
            StringBuilder newStringBuilder = StringUtil.newStringBuilder();
            // All six contactData columns are selected and later looked up by name, so their order
            // in the SELECT does not matter to the reading code.
            newStringBuilder.append("SELECT `contactDataId`,`contactOwnerId`,`dataType`,`dataValue`,`dataMeta`,`dataPrimary` FROM `contactData` WHERE `contactOwnerId` IN (");
            int size2 = longSparseArray.size();
            StringUtil.appendPlaceholders(newStringBuilder, size2);
            newStringBuilder.append(")");
            RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire(newStringBuilder.toString(), size2 + 0);
            int i3 = 1;
            for (int i4 = 0; i4 < longSparseArray.size(); i4++) {
                acquire.bindLong(i3, longSparseArray.keyAt(i4));
                i3++;
            }
            Cursor query = DBUtil.query(this.db, acquire, false, null);
            try {
                // contactOwnerId is looked up leniently. If the cursor lacks that column,
                // getColumnIndex returns -1 and the whole block is skipped, which leaves every
                // list empty instead of throwing.
                int columnIndex = CursorUtil.getColumnIndex(query, "contactOwnerId");
                if (columnIndex != -1) {
                    int columnIndex2 = CursorUtil.getColumnIndexOrThrow(query, "contactDataId");
                    int columnIndex3 = CursorUtil.getColumnIndexOrThrow(query, "contactOwnerId");
                    int columnIndex4 = CursorUtil.getColumnIndexOrThrow(query, "dataType");
                    int columnIndex5 = CursorUtil.getColumnIndexOrThrow(query, "dataValue");
                    int columnIndex6 = CursorUtil.getColumnIndexOrThrow(query, "dataMeta");
                    int columnIndex7 = CursorUtil.getColumnIndexOrThrow(query, "dataPrimary");
                    while (query.moveToNext()) {
                        // Rows are grouped by contactOwnerId, so each note's list collects, in
                        // cursor order, every contactData row that names it as owner.
                        ArrayList<ContactData> arrayList = longSparseArray.get(query.getLong(columnIndex));
                        if (arrayList != null) {
                            // dataPrimary is read as an integer and becomes true for any nonzero
                            // value; a NULL reads as 0 and so becomes false. The nullable text
                            // columns map NULL to Java null.
                            arrayList.add(new ContactData(query.getLong(columnIndex2), query.getLong(columnIndex3), query.isNull(columnIndex4) ? null : query.getString(columnIndex4), query.isNull(columnIndex5) ? null : query.getString(columnIndex5), query.isNull(columnIndex6) ? null : query.getString(columnIndex6), query.getInt(columnIndex7) != 0));
                        }
                    }
                }
            } finally {
                query.close();
            }
        }
    }

    @Override
    public Tag findTagByName(String str) {
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * from tags Where tagName=?", 1);
        if (str == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, str);
        }
        this.db.assertNotSuspendingTransaction();
        Cursor query = DBUtil.query(this.db, acquire, false, null);
        Tag tag = null;
        try {
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "tagId");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "tagName");
            // With no matching row, the method returns null instead of throwing.
            if (query.moveToFirst()) {
                tag = new Tag(query.getLong(columnIndexOrThrow), query.isNull(columnIndexOrThrow2) ? null : query.getString(columnIndexOrThrow2));
            }
            return tag;
        } finally {
            // Both the cursor and the pooled query object are given back in finally, so the query
            // object returns to the pool even when reading fails.
            query.close();
            acquire.release();
        }
    }

    @Override
    public List<NoteTagCrossRef> findLinksByTagId(long j) {
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * from TagNoteCrossRef WHERE tagId = ?", 1);
        acquire.bindLong(1, j);
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            Cursor query = DBUtil.query(this.db, acquire, false, null);
            try {
                int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "tagId");
                int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "id");
                // getCount sizes the list to the number of rows up front.
                ArrayList arrayList = new ArrayList(query.getCount());
                while (query.moveToNext()) {
                    // The first constructor argument comes from the tagId column and the second
                    // from the `id` column, the same order in which the adapters bind them.
                    arrayList.add(new NoteTagCrossRef(query.getLong(columnIndexOrThrow), query.getLong(columnIndexOrThrow2)));
                }
                // Marked successful only after every row is read. An exception while building
                // objects skips this call, and endTransaction then rolls back.
                this.db.setTransactionSuccessful();
                return arrayList;
            } finally {
                query.close();
                acquire.release();
            }
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public List<NoteTagCrossRef> findLinksByNoteId(long j) {
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * from TagNoteCrossRef WHERE id = ?", 1);
        acquire.bindLong(1, j);
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            Cursor query = DBUtil.query(this.db, acquire, false, null);
            try {
                int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "tagId");
                int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "id");
                ArrayList arrayList = new ArrayList(query.getCount());
                while (query.moveToNext()) {
                    arrayList.add(new NoteTagCrossRef(query.getLong(columnIndexOrThrow), query.getLong(columnIndexOrThrow2)));
                }
                this.db.setTransactionSuccessful();
                return arrayList;
            } finally {
                query.close();
                acquire.release();
            }
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public Object deleteTag(final Tag tag, Continuation<? super Unit> value) {
        return CoroutinesRoom.execute(this.db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                NoteTagDaoImpl.this.db.beginTransaction();
                try {
                    // handle runs the DELETE bound by tagId and returns how many rows were
                    // removed; the count is discarded here.
                    NoteTagDaoImpl.this.tagDeletionAdapter.handle(tag);
                    NoteTagDaoImpl.this.db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    NoteTagDaoImpl.this.db.endTransaction();
                }
            }
        }, value);
    }

    @Override
    public NoteWithTagsAndContactData findFullNoteByFirebaseGuid(String str) {
        ArrayList<Tag> arrayList;
        ArrayList<ContactData> arrayList2;
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * from notes WHERE firebase_guid = ?", 1);
        if (str == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, str);
        }
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            // maybeCopy is true here because the cursor is walked twice, with relation queries in
            // between, and Room may copy it into memory first.
            Cursor query = DBUtil.query(this.db, acquire, true, null);
            try {
                int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "id");
                int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "number");
                int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(query, "name");
                int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(query, "company");
                int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(query, "title");
                int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(query, "note");
                int columnIndexOrThrow7 = CursorUtil.getColumnIndexOrThrow(query, "editdate");
                int columnIndexOrThrow8 = CursorUtil.getColumnIndexOrThrow(query, "syncdate");
                int columnIndexOrThrow9 = CursorUtil.getColumnIndexOrThrow(query, "enguid");
                int columnIndexOrThrow10 = CursorUtil.getColumnIndexOrThrow(query, "on_syncdate");
                int columnIndexOrThrow11 = CursorUtil.getColumnIndexOrThrow(query, "on_guid");
                int columnIndexOrThrow12 = CursorUtil.getColumnIndexOrThrow(query, "firebase_guid");
                int columnIndexOrThrow13 = CursorUtil.getColumnIndexOrThrow(query, "cached_contact_uri");
                int columnIndexOrThrow14 = CursorUtil.getColumnIndexOrThrow(query, "pinned");
                int columnIndexOrThrow15 = CursorUtil.getColumnIndexOrThrow(query, "color");
                int columnIndexOrThrow16 = CursorUtil.getColumnIndexOrThrow(query, "private_note");
                LongSparseArray<ArrayList<Tag>> longSparseArray = new LongSparseArray<>();
                LongSparseArray<ArrayList<ContactData>> longSparseArray2 = new LongSparseArray<>();
                // The first pass only collects keys. Every note id gets an empty tag list and an
                // empty contact list, and a repeated id keeps the lists already in the map.
                while (query.moveToNext()) {
                    long j = query.getLong(columnIndexOrThrow);
                    if (longSparseArray.get(j) == null) {
                        longSparseArray.put(j, new ArrayList<>());
                    }
                    // Reads the same id column again for the second map, so both maps always hold
                    // the same key set.
                    long j2 = query.getLong(columnIndexOrThrow);
                    if (longSparseArray2.get(j2) == null) {
                        longSparseArray2.put(j2, new ArrayList<>());
                    }
                }
                // Rewinds before the relation loads so the cursor is back in its initial position
                // for the second pass.
                query.moveToPosition(-1);
                // Relations are loaded before any NoteRecord is built, so each result is created
                // with its lists already filled.
                loadTags(longSparseArray);
                loadContactData(longSparseArray2);
                NoteWithTagsAndContactData noteWithTagsAndContactData = null;
                // Only the first row becomes the result. Any later row with the same guid has its
                // relations loaded but is not returned.
                if (query.moveToFirst()) {
                    NoteRecord commonNote = null;
                    // NoteRecord stays null only when all sixteen columns are NULL. Any single
                    // non-null column is enough to build it.
                    if (!query.isNull(columnIndexOrThrow) || !query.isNull(columnIndexOrThrow2) || !query.isNull(columnIndexOrThrow3) || !query.isNull(columnIndexOrThrow4) || !query.isNull(columnIndexOrThrow5) || !query.isNull(columnIndexOrThrow6) || !query.isNull(columnIndexOrThrow7) || !query.isNull(columnIndexOrThrow8) || !query.isNull(columnIndexOrThrow9) || !query.isNull(columnIndexOrThrow10) || !query.isNull(columnIndexOrThrow11) || !query.isNull(columnIndexOrThrow12) || !query.isNull(columnIndexOrThrow13) || !query.isNull(columnIndexOrThrow14) || !query.isNull(columnIndexOrThrow15) || !query.isNull(columnIndexOrThrow16)) {
                        // Arguments follow the cursor columns: id, twelve nullable text columns
                        // from number through cached_contact_uri, pinned as a boolean, color as
                        // text, then private_note as a boolean. Both booleans are true for any
                        // nonzero integer and false for 0 or NULL.
                        commonNote = new NoteRecord(query.getLong(columnIndexOrThrow), query.isNull(columnIndexOrThrow2) ? null : query.getString(columnIndexOrThrow2), query.isNull(columnIndexOrThrow3) ? null : query.getString(columnIndexOrThrow3), query.isNull(columnIndexOrThrow4) ? null : query.getString(columnIndexOrThrow4), query.isNull(columnIndexOrThrow5) ? null : query.getString(columnIndexOrThrow5), query.isNull(columnIndexOrThrow6) ? null : query.getString(columnIndexOrThrow6), query.isNull(columnIndexOrThrow7) ? null : query.getString(columnIndexOrThrow7), query.isNull(columnIndexOrThrow8) ? null : query.getString(columnIndexOrThrow8), query.isNull(columnIndexOrThrow9) ? null : query.getString(columnIndexOrThrow9), query.isNull(columnIndexOrThrow10) ? null : query.getString(columnIndexOrThrow10), query.isNull(columnIndexOrThrow11) ? null : query.getString(columnIndexOrThrow11), query.isNull(columnIndexOrThrow12) ? null : query.getString(columnIndexOrThrow12), query.isNull(columnIndexOrThrow13) ? null : query.getString(columnIndexOrThrow13), query.getInt(columnIndexOrThrow14) != 0, query.isNull(columnIndexOrThrow15) ? null : query.getString(columnIndexOrThrow15), query.getInt(columnIndexOrThrow16) != 0);
                    }
                    // The id was added as a key in the first pass, so this lookup finds the list
                    // loadTags filled. The empty-list fallback keeps the result from holding null.
                    ArrayList<Tag> arrayList3 = longSparseArray.get(query.getLong(columnIndexOrThrow));
                    if (arrayList3 == null) {
                        arrayList = new ArrayList<>();
                    } else {
                        arrayList = arrayList3;
                    }
                    ArrayList<ContactData> arrayList4 = longSparseArray2.get(query.getLong(columnIndexOrThrow));
                    if (arrayList4 == null) {
                        arrayList2 = new ArrayList<>();
                    } else {
                        arrayList2 = arrayList4;
                    }
                    // commonNote may be null here when every column was NULL, but both lists are
                    // always non-null.
                    noteWithTagsAndContactData = new NoteWithTagsAndContactData(commonNote, arrayList, arrayList2);
                }
                // Marks the read transaction successful before the result is returned;
                // endTransaction in the outer finally then ends it.
                this.db.setTransactionSuccessful();
                return noteWithTagsAndContactData;
            } finally {
                query.close();
                acquire.release();
            }
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public NoteWithTags getNoteWithTagsById(long j) {
        // This has the same shape as findFullNoteByFirebaseGuid but is keyed on id and loads no
        // contact data. It returns null when no note has that id.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * from notes WHERE id = ?", 1);
        acquire.bindLong(1, j);
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            // The cursor is walked twice, so Room is allowed to copy it, as in the other relation
            // reads.
            Cursor query = DBUtil.query(this.db, acquire, true, null);
            try {
                int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "id");
                int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "number");
                int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(query, "name");
                int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(query, "company");
                int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(query, "title");
                int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(query, "note");
                int columnIndexOrThrow7 = CursorUtil.getColumnIndexOrThrow(query, "editdate");
                int columnIndexOrThrow8 = CursorUtil.getColumnIndexOrThrow(query, "syncdate");
                int columnIndexOrThrow9 = CursorUtil.getColumnIndexOrThrow(query, "enguid");
                int columnIndexOrThrow10 = CursorUtil.getColumnIndexOrThrow(query, "on_syncdate");
                int columnIndexOrThrow11 = CursorUtil.getColumnIndexOrThrow(query, "on_guid");
                int columnIndexOrThrow12 = CursorUtil.getColumnIndexOrThrow(query, "firebase_guid");
                int columnIndexOrThrow13 = CursorUtil.getColumnIndexOrThrow(query, "cached_contact_uri");
                int columnIndexOrThrow14 = CursorUtil.getColumnIndexOrThrow(query, "pinned");
                int columnIndexOrThrow15 = CursorUtil.getColumnIndexOrThrow(query, "color");
                int columnIndexOrThrow16 = CursorUtil.getColumnIndexOrThrow(query, "private_note");
                LongSparseArray<ArrayList<Tag>> longSparseArray = new LongSparseArray<>();
                // Since id is the WHERE key, every row carries the same id, so this pass puts at
                // most one key in the map and loadTags runs at most one query.
                while (query.moveToNext()) {
                    long j2 = query.getLong(columnIndexOrThrow);
                    if (longSparseArray.get(j2) == null) {
                        longSparseArray.put(j2, new ArrayList<>());
                    }
                }
                query.moveToPosition(-1);
                loadTags(longSparseArray);
                NoteWithTags noteWithTags = null;
                // moveToFirst is false only when no note has the id, which leaves noteWithTags
                // null.
                if (query.moveToFirst()) {
                    NoteRecord commonNote = null;
                    if (!query.isNull(columnIndexOrThrow) || !query.isNull(columnIndexOrThrow2) || !query.isNull(columnIndexOrThrow3) || !query.isNull(columnIndexOrThrow4) || !query.isNull(columnIndexOrThrow5) || !query.isNull(columnIndexOrThrow6) || !query.isNull(columnIndexOrThrow7) || !query.isNull(columnIndexOrThrow8) || !query.isNull(columnIndexOrThrow9) || !query.isNull(columnIndexOrThrow10) || !query.isNull(columnIndexOrThrow11) || !query.isNull(columnIndexOrThrow12) || !query.isNull(columnIndexOrThrow13) || !query.isNull(columnIndexOrThrow14) || !query.isNull(columnIndexOrThrow15) || !query.isNull(columnIndexOrThrow16)) {
                        commonNote = new NoteRecord(query.getLong(columnIndexOrThrow), query.isNull(columnIndexOrThrow2) ? null : query.getString(columnIndexOrThrow2), query.isNull(columnIndexOrThrow3) ? null : query.getString(columnIndexOrThrow3), query.isNull(columnIndexOrThrow4) ? null : query.getString(columnIndexOrThrow4), query.isNull(columnIndexOrThrow5) ? null : query.getString(columnIndexOrThrow5), query.isNull(columnIndexOrThrow6) ? null : query.getString(columnIndexOrThrow6), query.isNull(columnIndexOrThrow7) ? null : query.getString(columnIndexOrThrow7), query.isNull(columnIndexOrThrow8) ? null : query.getString(columnIndexOrThrow8), query.isNull(columnIndexOrThrow9) ? null : query.getString(columnIndexOrThrow9), query.isNull(columnIndexOrThrow10) ? null : query.getString(columnIndexOrThrow10), query.isNull(columnIndexOrThrow11) ? null : query.getString(columnIndexOrThrow11), query.isNull(columnIndexOrThrow12) ? null : query.getString(columnIndexOrThrow12), query.isNull(columnIndexOrThrow13) ? null : query.getString(columnIndexOrThrow13), query.getInt(columnIndexOrThrow14) != 0, query.isNull(columnIndexOrThrow15) ? null : query.getString(columnIndexOrThrow15), query.getInt(columnIndexOrThrow16) != 0);
                    }
                    // Falls back to an empty list so that NoteWithTags never holds a null tag
                    // list.
                    ArrayList<Tag> arrayList = longSparseArray.get(query.getLong(columnIndexOrThrow));
                    if (arrayList == null) {
                        arrayList = new ArrayList<>();
                    }
                    noteWithTags = new NoteWithTags(commonNote, arrayList);
                }
                this.db.setTransactionSuccessful();
                return noteWithTags;
            } finally {
                query.close();
                acquire.release();
            }
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public List<Tag> getAllTags() {
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * from tags ORDER BY tagName", 0);
        this.db.assertNotSuspendingTransaction();
        Cursor query = DBUtil.query(this.db, acquire, false, null);
        try {
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "tagId");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "tagName");
            ArrayList arrayList = new ArrayList(query.getCount());
            while (query.moveToNext()) {
                arrayList.add(new Tag(query.getLong(columnIndexOrThrow), query.isNull(columnIndexOrThrow2) ? null : query.getString(columnIndexOrThrow2)));
            }
            return arrayList;
        } finally {
            query.close();
            acquire.release();
        }
    }

    @Override
    public Tag findTagById(long j) {
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * from tags Where tagId=?", 1);
        acquire.bindLong(1, j);
        this.db.assertNotSuspendingTransaction();
        Cursor query = DBUtil.query(this.db, acquire, false, null);
        Tag tag = null;
        try {
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "tagId");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "tagName");
            if (query.moveToFirst()) {
                long j2 = query.getLong(columnIndexOrThrow);
                String tagName = null;
                if (!query.isNull(columnIndexOrThrow2)) {
                    tagName = query.getString(columnIndexOrThrow2);
                }
                tag = new Tag(j2, tagName);
            }
            return tag;
        } finally {
            query.close();
            acquire.release();
        }
    }

    @Override
    public Object deleteLink(final NoteTagCrossRef noteTag, Continuation<? super Unit> value) {
        return CoroutinesRoom.execute(this.db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                NoteTagDaoImpl.this.db.beginTransaction();
                try {
                    NoteTagDaoImpl.this.noteTagDeletionAdapter.handle(noteTag);
                    NoteTagDaoImpl.this.db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    NoteTagDaoImpl.this.db.endTransaction();
                }
            }
        }, value);
    }

    @Override
    public List<NoteWithTagsAndContactData> getAllFullNotes() {
        ArrayList<ContactData> arrayList;
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * FROM notes", 0);
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            Cursor query = DBUtil.query(this.db, acquire, true, null);
            try {
                int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "id");
                int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "number");
                int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(query, "name");
                int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(query, "company");
                int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(query, "title");
                int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(query, "note");
                int columnIndexOrThrow7 = CursorUtil.getColumnIndexOrThrow(query, "editdate");
                int columnIndexOrThrow8 = CursorUtil.getColumnIndexOrThrow(query, "syncdate");
                int columnIndexOrThrow9 = CursorUtil.getColumnIndexOrThrow(query, "enguid");
                int columnIndexOrThrow10 = CursorUtil.getColumnIndexOrThrow(query, "on_syncdate");
                int columnIndexOrThrow11 = CursorUtil.getColumnIndexOrThrow(query, "on_guid");
                int columnIndexOrThrow12 = CursorUtil.getColumnIndexOrThrow(query, "firebase_guid");
                int columnIndexOrThrow13 = CursorUtil.getColumnIndexOrThrow(query, "cached_contact_uri");
                int columnIndexOrThrow14 = CursorUtil.getColumnIndexOrThrow(query, "pinned");
                int columnIndexOrThrow15 = CursorUtil.getColumnIndexOrThrow(query, "color");
                int columnIndexOrThrow16 = CursorUtil.getColumnIndexOrThrow(query, "private_note");
                LongSparseArray<ArrayList<Tag>> longSparseArray = new LongSparseArray<>();
                LongSparseArray<ArrayList<ContactData>> longSparseArray2 = new LongSparseArray<>();
                // The first pass registers each id in both maps so the loaders know which notes to
                // fetch for. A table with more notes than the bind limit is split into several IN
                // queries inside the loaders.
                while (query.moveToNext()) {
                    long j = query.getLong(columnIndexOrThrow);
                    if (longSparseArray.get(j) == null) {
                        longSparseArray.put(j, new ArrayList<>());
                    }
                    long j2 = query.getLong(columnIndexOrThrow);
                    if (longSparseArray2.get(j2) == null) {
                        longSparseArray2.put(j2, new ArrayList<>());
                    }
                }
                // The rewind is required here. The second loop uses moveToNext, which after the
                // first pass would return false at once and give an empty list.
                query.moveToPosition(-1);
                loadTags(longSparseArray);
                loadContactData(longSparseArray2);
                // The result list is sized to the row count; each row yields exactly one entry,
                // even a row whose NoteRecord is null.
                ArrayList arrayList2 = new ArrayList(query.getCount());
                while (query.moveToNext()) {
                    NoteRecord commonNote = null;
                    if (!query.isNull(columnIndexOrThrow) || !query.isNull(columnIndexOrThrow2) || !query.isNull(columnIndexOrThrow3) || !query.isNull(columnIndexOrThrow4) || !query.isNull(columnIndexOrThrow5) || !query.isNull(columnIndexOrThrow6) || !query.isNull(columnIndexOrThrow7) || !query.isNull(columnIndexOrThrow8) || !query.isNull(columnIndexOrThrow9) || !query.isNull(columnIndexOrThrow10) || !query.isNull(columnIndexOrThrow11) || !query.isNull(columnIndexOrThrow12) || !query.isNull(columnIndexOrThrow13) || !query.isNull(columnIndexOrThrow14) || !query.isNull(columnIndexOrThrow15) || !query.isNull(columnIndexOrThrow16)) {
                        commonNote = new NoteRecord(query.getLong(columnIndexOrThrow), query.isNull(columnIndexOrThrow2) ? null : query.getString(columnIndexOrThrow2), query.isNull(columnIndexOrThrow3) ? null : query.getString(columnIndexOrThrow3), query.isNull(columnIndexOrThrow4) ? null : query.getString(columnIndexOrThrow4), query.isNull(columnIndexOrThrow5) ? null : query.getString(columnIndexOrThrow5), query.isNull(columnIndexOrThrow6) ? null : query.getString(columnIndexOrThrow6), query.isNull(columnIndexOrThrow7) ? null : query.getString(columnIndexOrThrow7), query.isNull(columnIndexOrThrow8) ? null : query.getString(columnIndexOrThrow8), query.isNull(columnIndexOrThrow9) ? null : query.getString(columnIndexOrThrow9), query.isNull(columnIndexOrThrow10) ? null : query.getString(columnIndexOrThrow10), query.isNull(columnIndexOrThrow11) ? null : query.getString(columnIndexOrThrow11), query.isNull(columnIndexOrThrow12) ? null : query.getString(columnIndexOrThrow12), query.isNull(columnIndexOrThrow13) ? null : query.getString(columnIndexOrThrow13), query.getInt(columnIndexOrThrow14) != 0, query.isNull(columnIndexOrThrow15) ? null : query.getString(columnIndexOrThrow15), query.getInt(columnIndexOrThrow16) != 0);
                    }
                    ArrayList<Tag> arrayList3 = longSparseArray.get(query.getLong(columnIndexOrThrow));
                    if (arrayList3 == null) {
                        arrayList3 = new ArrayList<>();
                    }
                    ArrayList<ContactData> arrayList4 = longSparseArray2.get(query.getLong(columnIndexOrThrow));
                    if (arrayList4 == null) {
                        arrayList = new ArrayList<>();
                    } else {
                        arrayList = arrayList4;
                    }
                    // Each entry receives the map's own lists, so entries built from rows with the
                    // same id share the same list objects.
                    arrayList2.add(new NoteWithTagsAndContactData(commonNote, arrayList3, arrayList));
                }
                this.db.setTransactionSuccessful();
                return arrayList2;
            } finally {
                query.close();
                acquire.release();
            }
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public List<NoteWithTagsAndContactData> getNonPrivateFullNotes() {
        ArrayList<ContactData> arrayList;
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * FROM notes WHERE private_note!=1", 0);
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            Cursor query = DBUtil.query(this.db, acquire, true, null);
            try {
                int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "id");
                int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "number");
                int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(query, "name");
                int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(query, "company");
                int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(query, "title");
                int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(query, "note");
                int columnIndexOrThrow7 = CursorUtil.getColumnIndexOrThrow(query, "editdate");
                int columnIndexOrThrow8 = CursorUtil.getColumnIndexOrThrow(query, "syncdate");
                int columnIndexOrThrow9 = CursorUtil.getColumnIndexOrThrow(query, "enguid");
                int columnIndexOrThrow10 = CursorUtil.getColumnIndexOrThrow(query, "on_syncdate");
                int columnIndexOrThrow11 = CursorUtil.getColumnIndexOrThrow(query, "on_guid");
                int columnIndexOrThrow12 = CursorUtil.getColumnIndexOrThrow(query, "firebase_guid");
                int columnIndexOrThrow13 = CursorUtil.getColumnIndexOrThrow(query, "cached_contact_uri");
                int columnIndexOrThrow14 = CursorUtil.getColumnIndexOrThrow(query, "pinned");
                int columnIndexOrThrow15 = CursorUtil.getColumnIndexOrThrow(query, "color");
                int columnIndexOrThrow16 = CursorUtil.getColumnIndexOrThrow(query, "private_note");
                LongSparseArray<ArrayList<Tag>> longSparseArray = new LongSparseArray<>();
                LongSparseArray<ArrayList<ContactData>> longSparseArray2 = new LongSparseArray<>();
                while (query.moveToNext()) {
                    long j = query.getLong(columnIndexOrThrow);
                    if (longSparseArray.get(j) == null) {
                        longSparseArray.put(j, new ArrayList<>());
                    }
                    long j2 = query.getLong(columnIndexOrThrow);
                    if (longSparseArray2.get(j2) == null) {
                        longSparseArray2.put(j2, new ArrayList<>());
                    }
                }
                // Rewinds so that the building loop below sees the filtered rows from the start.
                query.moveToPosition(-1);
                loadTags(longSparseArray);
                loadContactData(longSparseArray2);
                ArrayList arrayList2 = new ArrayList(query.getCount());
                while (query.moveToNext()) {
                    NoteRecord commonNote = null;
                    if (!query.isNull(columnIndexOrThrow) || !query.isNull(columnIndexOrThrow2) || !query.isNull(columnIndexOrThrow3) || !query.isNull(columnIndexOrThrow4) || !query.isNull(columnIndexOrThrow5) || !query.isNull(columnIndexOrThrow6) || !query.isNull(columnIndexOrThrow7) || !query.isNull(columnIndexOrThrow8) || !query.isNull(columnIndexOrThrow9) || !query.isNull(columnIndexOrThrow10) || !query.isNull(columnIndexOrThrow11) || !query.isNull(columnIndexOrThrow12) || !query.isNull(columnIndexOrThrow13) || !query.isNull(columnIndexOrThrow14) || !query.isNull(columnIndexOrThrow15) || !query.isNull(columnIndexOrThrow16)) {
                        commonNote = new NoteRecord(query.getLong(columnIndexOrThrow), query.isNull(columnIndexOrThrow2) ? null : query.getString(columnIndexOrThrow2), query.isNull(columnIndexOrThrow3) ? null : query.getString(columnIndexOrThrow3), query.isNull(columnIndexOrThrow4) ? null : query.getString(columnIndexOrThrow4), query.isNull(columnIndexOrThrow5) ? null : query.getString(columnIndexOrThrow5), query.isNull(columnIndexOrThrow6) ? null : query.getString(columnIndexOrThrow6), query.isNull(columnIndexOrThrow7) ? null : query.getString(columnIndexOrThrow7), query.isNull(columnIndexOrThrow8) ? null : query.getString(columnIndexOrThrow8), query.isNull(columnIndexOrThrow9) ? null : query.getString(columnIndexOrThrow9), query.isNull(columnIndexOrThrow10) ? null : query.getString(columnIndexOrThrow10), query.isNull(columnIndexOrThrow11) ? null : query.getString(columnIndexOrThrow11), query.isNull(columnIndexOrThrow12) ? null : query.getString(columnIndexOrThrow12), query.isNull(columnIndexOrThrow13) ? null : query.getString(columnIndexOrThrow13), query.getInt(columnIndexOrThrow14) != 0, query.isNull(columnIndexOrThrow15) ? null : query.getString(columnIndexOrThrow15), query.getInt(columnIndexOrThrow16) != 0);
                    }
                    ArrayList<Tag> arrayList3 = longSparseArray.get(query.getLong(columnIndexOrThrow));
                    if (arrayList3 == null) {
                        arrayList3 = new ArrayList<>();
                    }
                    ArrayList<ContactData> arrayList4 = longSparseArray2.get(query.getLong(columnIndexOrThrow));
                    if (arrayList4 == null) {
                        arrayList = new ArrayList<>();
                    } else {
                        arrayList = arrayList4;
                    }
                    arrayList2.add(new NoteWithTagsAndContactData(commonNote, arrayList3, arrayList));
                }
                this.db.setTransactionSuccessful();
                // Returns the list only after the transaction is marked successful; endTransaction
                // in the outer finally then ends it.
                return arrayList2;
            } finally {
                query.close();
                acquire.release();
            }
        } finally {
            this.db.endTransaction();
        }
    }
}
