/*
 * Holds one reminder as a row of the Room table reminders. The date fields are epoch milliseconds
 * and default to -1 until set, and the two cached fields keep contact details on the row itself.
 */
package app.notes

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "reminders")
data class Reminder(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") var reminderId: Long = 0L,
    var number: String = "",
    @ColumnInfo(name = "remind_plan_date") var remindPlanDate: Long = -1L,
    @ColumnInfo(name = "remind_actual_date") var remindActualDate: Long = -1L,
    var note: String = "",
    var type: Int = 0,
    @ColumnInfo(name = "active") var isActive: Boolean = true,
    @ColumnInfo(name = "recurring") var isRecurring: Boolean = false,
    @ColumnInfo(name = "recurring_option") var recurringOption: String = "",
    @ColumnInfo(name = "created_date") var createdDate: Long = -1L,

    // for caching
    @ColumnInfo(name = "cached_contact_uri") var cachedUri: String = "",
    @ColumnInfo(name = "cached_contact_name") var cachedName: String = "",
)
