/*
 * Sits between the reminders table and its callers, exposing LiveData lists and suspend writes.
 * Inserts and updates first pass the reminder to fillReminderContact, so its changes are stored in
 * the same write. Delete and markAsDone write first and only then call scheduleAlarm.
 */
package app.notes

import android.app.Application
import android.util.Log

import androidx.lifecycle.LiveData

import com.cybevex.callnotespro.db.NotesDatabase
import com.cybevex.callnotespro.fillReminderContact
import com.cybevex.callnotespro.scheduleAlarm

import java.util.Calendar

class ReminderRepository(private val application: Application) {
    val logTag = "CNP-ReminderRepository"

    /**
     * The !! throws if getDatabase returns null, so building the repository fails at once rather
     * than later.
     */
    private val dao = NotesDatabase.getDatabase(application)!!.reminderDao
    val allReminders: LiveData<List<Reminder>> = dao.getAllLive()
    val activeReminders: LiveData<List<Reminder>> = dao.getActiveLive()

    suspend fun insert(reminder: Reminder) {
        Log.d(logTag, "insert()")
        // This runs before the write, so anything it sets on reminder is saved with the row.
        fillReminderContact(application, reminder)
        dao.insert(reminder)
    }

    suspend fun update(reminder: Reminder) {
        Log.d(logTag, "update()")
        fillReminderContact(application, reminder)
        dao.update(reminder)
    }

    suspend fun delete(reminder: Reminder) {
        dao.delete(reminder)
        scheduleAlarm(application)
    }

    suspend fun getReminderById(id: Long): Reminder? {
        return dao.findById(id)
    }

    suspend fun markAsDone(reminder: Reminder) {
        if (reminder.isRecurring) {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = reminder.remindPlanDate
            // For example, a monthly reminder planned for 31 January moves to the last day of
            // February, because Calendar clamps the day. An unknown option leaves the date
            // unchanged, so the reminder stays active at the same time.
            when (reminder.recurringOption) {
               "daily" ->  calendar.add(Calendar.DATE, 1)
               "weekly" -> calendar.add(Calendar.DATE, 7)
               "monthly" -> calendar.add(Calendar.MONTH, 1)
               "yearly" -> calendar.add(Calendar.YEAR, 1)
            }
            reminder.remindPlanDate = calendar.timeInMillis
        } else {
            // Finished one-off reminders keep their completion time and drop out of
            // activeReminders.
            reminder.remindActualDate = Calendar.getInstance().timeInMillis
            reminder.isActive = false
        }
        dao.update(reminder)
        scheduleAlarm(application)
    }
}
