/*
 * Declares the Room access for the reminders table. Active rows (active=1) come sorted by planned
 * date, either as a one-shot list or as LiveData that emits again when the table changes. Writes
 * match rows by primary key.
 */
package app.notes

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface ReminderDao {

    @Query("SELECT * from reminders WHERE active=1 ORDER BY remind_plan_date ASC")
    fun getAll(): List<Reminder>

    /**
     * With REPLACE, a reminder whose id already exists overwrites that row instead of failing. The
     * returned Long is the row id, which is new when reminderId was 0.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(reminder: Reminder): Long

    @Update
    suspend fun update(reminder: Reminder)

    /**
     * The next active reminder planned after the given time (epoch milliseconds), or null.
     */
    @Query("SELECT * FROM reminders WHERE remind_plan_date > :number AND active=1 ORDER BY remind_plan_date ASC LIMIT 1")
    suspend fun findNextAfter(number: String): Reminder?

    @Delete
    suspend fun delete(reminder: Reminder)

    @Query("SELECT * FROM reminders WHERE id = :id")
    suspend fun findById(id: Long): Reminder?

    @Query("SELECT * from reminders WHERE active=1 ORDER BY remind_plan_date ASC")
    fun getActiveLive(): LiveData<List<Reminder>>

    /**
     * Every reminder, active or done, by planned date.
     */
    @Query("SELECT * from reminders ORDER BY remind_plan_date ASC")
    fun getAllLive(): LiveData<List<Reminder>>
}
