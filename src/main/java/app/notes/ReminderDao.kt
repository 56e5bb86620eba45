package app.notes

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface ReminderDao {

    @Query("SELECT * FROM reminders")
    fun getAll(): List<Reminder>

    @Insert
    suspend fun insert(reminder: Reminder): Long

    @Update
    suspend fun update(reminder: Reminder)

    /**
     * The return type is non-null. If several rows share a number, only the first is returned.
     */
    @Query("SELECT * FROM reminders WHERE number = :number")
    suspend fun findByNumber(number: String): Reminder

    @Delete
    suspend fun delete(reminder: Reminder)

    @Query("SELECT * FROM reminders WHERE id = :id")
    suspend fun findById(id: Long): Reminder

    /**
     * Room stores Boolean as an integer, so active = 1 selects pending reminders, soonest planned
     * first.
     */
    @Query("SELECT * FROM reminders WHERE active = 1 ORDER BY remind_plan_date")
    fun getPendingLive(): LiveData<List<Reminder>>

    /**
     * Sorting by active DESC lists active reminders before finished ones, each group by planned
     * date.
     */
    @Query("SELECT * FROM reminders ORDER BY active DESC, remind_plan_date")
    fun getAllLive(): LiveData<List<Reminder>>
}
