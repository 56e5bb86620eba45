package app.notes

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

const val TAG_LOCAL_ID_COLUMN = "tagId"

/**
 * Links one tag to one note; the pair is the key, so a tag is linked to a note at most once.
 */
@Entity(tableName = "TagNoteCrossRef", primaryKeys = [TAG_LOCAL_ID_COLUMN, ID_COLUMN], indices = [Index(ID_COLUMN)])
data class NoteTagCrossRef(
    val tagId: Long,
    @ColumnInfo(name = ID_COLUMN) val noteId: Long,
)
