/*
 * Room result that pairs a note with every ContactData row whose owner column matches the note's
 * id.
 */
package app.notes

import androidx.room.Embedded
import androidx.room.Relation

data class NoteWithContactData(
    @Embedded val note: NoteRecord,
    @Relation(
        parentColumn = ID_COLUMN,
        entityColumn = CONTACT_DATA_OWNER_COLUMN
    )
    val contactData: List<ContactData>,
)
