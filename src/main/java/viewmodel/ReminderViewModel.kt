package viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import app.notes.Reminder
import app.notes.ReminderRepository

/**
 * The reminders tab's list: the active reminders, or with setShowCompleted(true) all of them,
 * the completed ones included.
 */
class ReminderViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = ReminderRepository(application)
    private val showCompleted = MutableLiveData(false)

    val reminders: LiveData<List<Reminder>> = showCompleted.switchMap { show ->
        if (show) repository.allReminders else repository.activeReminders
    }

    fun setShowCompleted(show: Boolean) {
        showCompleted.value = show
    }
}
