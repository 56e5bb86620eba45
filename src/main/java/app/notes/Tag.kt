package app.notes

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A tagId of 0 lets Room generate the key on insert.
 */
@Entity(tableName = "tags")
data class Tag(
    @PrimaryKey(autoGenerate = true) var tagId: Long = 0L,
    var tagName: String = "",
)
