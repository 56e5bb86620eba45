/*
 * Lets the user create or edit a call reminder. The form collects a phone number, a note, a date,
 * a time and a repeat choice, and saving writes a Reminder through ReminderRepository. When an id
 * arrives in the launching intent, the stored row is loaded off the main thread and shown, and
 * saving then updates that row instead of inserting a new one. Database work runs on the IO
 * dispatcher inside coroutines tied to a SupervisorJob that onDestroy cancels. The contacts button
 * obtains READ_CONTACTS if needed, opens a phone picker and fills in the chosen number.
 */
package com.cybevex.callnotespro

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.notes.Reminder
import app.notes.ReminderRepository
import databinding.PlanBinding
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.Calendar
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlanActivity : AppCompatActivity(), CoroutineScope {

    private lateinit var binding: PlanBinding
    lateinit var mRepository: ReminderRepository
    /**
     * Must be assigned before any launch, because coroutineContext reads it each time a coroutine
     * starts; onCreate does this first.
     */
    lateinit var job: Job
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    private val tag = "CR-PlanActivity"

    /**
     * Working copy that save() fills from the form; loadReminder replaces it with the stored row,
     * so an edit keeps that row's other fields.
     */
    private var reminder = Reminder()
    /**
     * The value -1 marks a new reminder: save() inserts when it is -1 and updates otherwise.
     */
    private var reminderId: Long? = -1

    /**
     * Main plus the supervisor job: children resume on the UI thread, one failing child does not
     * cancel the others, and cancelling job stops them all.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    // Диалог удаления напоминания
    private fun showDeleteDialog() {
        // The dialog cannot be dismissed by back or an outside touch, so only Yes or No closes it.
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.dialog_delete))
            .setCancelable(false)
            .setPositiveButton(resources.getString(R.string.btnYes)) { _, _ ->
                launch {
                    withContext(Dispatchers.IO) {
                        // Deletes whatever reminder object is currently held; the screen closes
                        // only after the delete returns.
                        mRepository.delete(reminder)
                    }
                    finish()
                }
            }
            .setNegativeButton(resources.getString(R.string.btnNo)) { dialog, _ ->
                dialog.cancel()
            }
        val dialog = builder.create()
        dialog.show()
    }

    // Номер телефона из контактов
    @SuppressLint("Range")
    private fun getPhoneNumber(contactId: String): String {
        var result = ""
        // Selects the Phone row whose _ID equals the given id, which onActivityResult takes from
        // the last segment of the picked URI.
        val cursor = contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            null,
            ContactsContract.CommonDataKinds.Phone._ID + " = ? ",
            arrayOf(contactId),
            null
        )
        // A null cursor or no matching row leaves the result as an empty string; use closes the
        // cursor in either case.
        if (cursor != null) {
            cursor.use {
                if (it.moveToFirst()) {
                    result = it.getString(it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                }
            }
        }
        return result
    }

    /**
     * Rejects a blank number by flagging the field and writing nothing; otherwise copies the form
     * into reminder and saves it in the background.
     */
    fun save() {
        // Заполняем поля напоминания из формы
        if (binding.etNumber.text.toString().isBlank()) {
            binding.etNumber.error = getString(R.string.toast_no_number)
        } else {
            reminder.number = binding.etNumber.text.toString()
            reminder.note = binding.etNote.text.toString()
            reminder.createdDate = Calendar.getInstance().timeInMillis
            reminder.isActive = true

            Log.d(tag, "AT")

            // Сбор даты и времени напоминания
            val remindDate = binding.dateSpinner.getDateTime()
            // The date comes from dateSpinner and the hour and minute from timeSpinner: for
            // example, a picked date of the 5th and a time of 14:30 give the 5th at 14:30 in
            // remindPlanDate.
            remindDate.set(Calendar.HOUR_OF_DAY, binding.timeSpinner.dateTime.get(Calendar.HOUR_OF_DAY))
            remindDate.set(Calendar.MINUTE, binding.timeSpinner.dateTime.get(Calendar.MINUTE))

            reminder.remindPlanDate = remindDate.timeInMillis

            // Position 0 clears isRecurring but keeps any earlier recurringOption; positions 1 to
            // 4 map to the option strings that fillForm maps back to the same positions.
            when (binding.spinnerRecurring.selectedItemPosition) {
                0 -> reminder.isRecurring = false
                1 -> { reminder.isRecurring = true; reminder.recurringOption = "daily" }
                2 -> { reminder.isRecurring = true; reminder.recurringOption = "weekly" }
                3 -> { reminder.isRecurring = true; reminder.recurringOption = "monthly" }
                4 -> { reminder.isRecurring = true; reminder.recurringOption = "yearly" }
            }

            // Сохранение напоминания
            launch {
                withContext(Dispatchers.IO) {
                    if (reminderId != -1L) {
                        mRepository.update(reminder)
                    } else {
                        mRepository.insert(reminder)
                    }
                }
                // The alarm is scheduled only after the write has completed, and the screen closes
                // after that.
                scheduleAlarm(applicationContext)
                finish()
            }

            // This event is logged as soon as the coroutine is launched, before the write has run.
            val fbEventSaveBundle = Bundle()
            fbEventSaveBundle.putString("value", "full")
            firebaseAnalytics.logEvent("plan_event_save", fbEventSaveBundle)
        }
    }

    // Форма напоминия. Загрузка из БД для редактирования
    private fun loadReminder(id: Long?, fill: Boolean) {
        // The row is read on the IO thread and the form is filled back on the main thread. A
        // recreated screen keeps the texts and choices it restored; only the time is shown again.
        launch(Dispatchers.Main) {
            val loadedReminder = withContext(Dispatchers.IO) {
                mRepository.getReminderById(reminderId!!)
            }
            // From here on save() works on the loaded object, so its stored values replace
            // whatever the form's reminder held.
            reminder = loadedReminder!!
            if (fill) fillForm() else showReminderTime(reminder.remindPlanDate)
        }
    }

    // Заполнение формы напоминания из объекта
    private fun fillForm() {
        binding.etNumber.setText(reminder.number)
        binding.etNote.setText(reminder.note)
        // A non-recurring reminder or an unrecognised option leaves the spinner at its current
        // position.
        if (reminder.isRecurring) {
            when (reminder.recurringOption) {
                "daily" -> binding.spinnerRecurring.setSelection(1)
                "weekly" -> binding.spinnerRecurring.setSelection(2)
                "monthly" -> binding.spinnerRecurring.setSelection(3)
                "yearly" -> binding.spinnerRecurring.setSelection(4)
            }
        }
        showReminderTime(reminder.remindPlanDate)
    }

    private fun showReminderTime(remindPlanDate: Long) {
        val myCalendar = Calendar.getInstance()
        myCalendar.timeInMillis = remindPlanDate
        // Both spinners receive the same Calendar instance, set to the stored time.
        binding.dateSpinner.setDateTime(myCalendar)
        binding.timeSpinner.dateTime = myCalendar
    }

    //***************************** Lifecycle *****************************
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this) // Firebase Analytics
        // Created before loadReminder or any launch, because coroutineContext reads it.
        job = SupervisorJob() // coroutine

        mRepository = ReminderRepository(application)

        binding = PlanBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = ""

        // Принимаем reminderId и загружаем напоминание из базы данных
        // getLongExtra returns -1 when the extra is missing, which later selects insert instead of
        // update.
        reminderId = intent?.getLongExtra("REMINDER_ID", -1)
        if (reminderId != null && reminderId != -1L) {
            // The load completes asynchronously, so the number and time set from the extras below
            // can be overwritten by the stored values once it arrives.
            loadReminder(reminderId, savedInstanceState == null)
        }

        // Принимаем номер
        if (intent.hasExtra("PHONE_NUMBER")) {
            binding.etNumber.setText(intent.getStringExtra("PHONE_NUMBER"))
        }

        // Принимаем дату и время
        if (intent.hasExtra("PLAN_DATE_TIME")) {
            showReminderTime(intent.getLongExtra("PLAN_DATE_TIME", 0))
        }

        // Permission Contacts
        val requestPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (isGranted) { pickContact() }
        }

        // Аction Button
        binding.btnContacts.setOnClickListener {
            // With permission already granted, the picker opens directly; otherwise it opens only
            // from the grant callback.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
                pickContact()
            } else {
                requestPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)
            }
        }
        binding.btnSave.setOnClickListener {
            save()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.plan_activity, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.menu_delete) {
            showDeleteDialog()
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A save or delete still in flight is cancelled here, and the steps after its database
        // call, such as scheduling and finish, do not run.
        job.cancel()
    }

    //********************************* Other Methods **********************

    fun pickContact() {
        val pickIntent = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
        try {
            // Request code 101 is the one onActivityResult matches; a failure to start the picker
            // is printed and reported to Crashlytics instead of crashing the screen.
            startActivityForResult(pickIntent, 101)
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                // Only an OK result from the picker that carries a URI is used; its last path
                // segment is looked up as a Phone row id.
                101 -> if (data != null && data.data != null) {
                    val contactData = data.data
                    val phone = contactData?.lastPathSegment
                    if (phone != null) {
                        binding.etNumber.setText(getPhoneNumber(phone))
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
    override fun onSupportNavigateUp(): Boolean {
        // The toolbar up arrow behaves like the back button.
        onBackPressed()
        return true
    }
}
