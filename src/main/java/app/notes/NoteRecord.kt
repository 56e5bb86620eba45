/*
 * Room entity for the notes table; each row holds a contact's number, name and note text plus edit
 * and sync markers, with number indexed for lookups.
 */
package app.notes

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.Date

/**
 * Primary key column; an id of 0 lets Room generate one on insert.
 */
const val ID_COLUMN = "id"

/**
 * - Fields are grouped logically (identity / content / metadata / sync / UI / local).
 */
@Entity(
    tableName = "notes",
    indices = [Index(value = ["number"], name = "number_index")]
)
/**
 * editdate defaults to the creation time in epoch milliseconds kept as a string; syncdate and
 * onSyncdate start at "0", the value resetOnSyncStatus writes back.
 */
data class NoteRecord(
    // --- Identity / Primary
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = ID_COLUMN)
    var id: Long = 0L,
    var number: String = "",
    var name: String = "",
    var company: String = "",
    var title: String = "",

    // --- Content
    var note: String  = "",

    // --- Metadata
    var editdate: String = Date().time.toString(),      // timestamp when last edited (epoch millis)
    var syncdate: String = "0",
    var enguid: String = "",
    @ColumnInfo(name = "on_syncdate")
    var onSyncdate: String = "0",
    @ColumnInfo(name = "on_guid")
    var onGuid: String = "",

    @ColumnInfo(name = "firebase_guid")
    var firebaseGuid: String = "",

    // --- UI / interaction
    @ColumnInfo(name = "cached_contact_uri")
    var cachedUri: String = "",
    var pinned: Boolean = false,

    // --- Local / app-specific
    var color: String = "",
    @ColumnInfo(name = "private_note")
    var privateNote: Boolean = false,

    )
