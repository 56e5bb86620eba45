package app.notes

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Dates are epoch milliseconds, and -1 means the date is not set yet. An id of 0 lets Room assign
 * the key on insert.
 */
@Entity(tableName = "reminders")
data class Reminder(
    @PrimaryKey(autoGenerate = true) var id: Long = 0L,
    var number: String = "",
    var remind_plan_date: Long = -1L,
    var remind_actual_date: Long = -1L,
    var note: String = "",
    var type: Int = 0,
    var active: Boolean = true,
    var recurring: Boolean = false,
    var recurring_option: String = "",
    var created_date: Long = -1L,

    // for caching
    var cached_uri: String = "",
    var cached_name: String = "",
)
