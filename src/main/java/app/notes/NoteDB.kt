package app.notes

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.Date

/**
 * - Fields are grouped logically (identity / content / metadata / sync / UI / local).
 */
@Entity(
    tableName = "notes",
    indices = [Index(value = ["number"])]
)
/**
 * The number index speeds lookups by number but does not make it unique. editdate defaults to
 * creation time as epoch-millis text, so sorting on it compares strings, not numbers.
 */
data class NoteDB(
    // --- Identity / Primary
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0L,
    var number: String = "",
    var name: String = "",
    var company: String = "",
    var title: String = "",

    // --- Content
    var note: String  = "",

    // --- Metadata
    var editdate: String = Date().time.toString(),      // timestamp when last edited (epoch millis)
    val syncdate: String = "0",
    val enguid: String = "",
    val on_syncdate: String = "0",
    val on_guid: String = "",

    var firebase_guid: String = "",

    // --- UI / interaction
    var cached_uri: String = "",
    var pinned: Boolean = false,

    // --- Local / app-specific
    var color: String = "",
    var privateNote: Boolean = false,

    )
