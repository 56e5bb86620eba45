/*
 * Room result combining both relations: tags come through the NoteTagCrossRef junction, and
 * contact rows come through the owner column. getFullNotes in the repository returns lists of this
 * type.
 */
package app.notes

import androidx.room.Embedded
import androidx.room.Junction
import androidx.room.Relation

data class NoteWithTagsAndContactData(
    @Embedded val note: NoteRecord,
    @Relation(
        parentColumn = ID_COLUMN,
        entityColumn = TAG_LOCAL_ID_COLUMN,
        associateBy = Junction(NoteTagCrossRef::class)
    )
    val tags: List<Tag>,
    @Relation(
        parentColumn = ID_COLUMN,
        entityColumn = CONTACT_DATA_OWNER_COLUMN
    )
    val contactData: List<ContactData>,
)
