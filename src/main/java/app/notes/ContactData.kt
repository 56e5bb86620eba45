/*
 * Room table of typed values, each row tied to one note through contactOwnerId.
 */
package app.notes

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Must equal the contactOwnerId property name, which is the column Room creates.
 */
const val CONTACT_DATA_OWNER_COLUMN = "contactOwnerId"

@Entity(tableName = "contactData")
data class ContactData(
    @PrimaryKey(autoGenerate = true) val contactDataId: Long = 0,
    var contactOwnerId: Long,        // NoteRecord.id of the owning note
    val dataType: String = "",
    val dataValue: String = "",      // nilai / nomor
    val dataMeta: String = "",
    val dataPrimary: Boolean = false
)
