/*
 * Room result that joins a note to its Tag rows through NoteTagCrossRef, matching the note id to
 * tag local ids via the junction.
 */
package app.notes

import androidx.room.Embedded
import androidx.room.Junction
import androidx.room.Relation

data class NoteWithTags(
    @Embedded val note: NoteRecord,
    @Relation(
        parentColumn = ID_COLUMN,
        entityColumn = TAG_LOCAL_ID_COLUMN,
        associateBy = Junction(NoteTagCrossRef::class)
    )
    val tags: List<Tag>,
){}
