/*
 * Bottom sheet where the user enters a phone number, typed or picked from contacts, and a delay as
 * a count plus a unit. Save builds a Reminder for that number and time, passes it to
 * AlarmScheduler, stores it through the DAO and then calls scheduleAlarm to re-arm the next alarm.
 * The "more" button hands the same number and time to PlanActivity instead. Coroutines run on the
 * main thread under a job created in onViewCreated and cancelled in onDestroy, so saving works
 * only between those two calls.
 */
package com.cybevex.callnotespro

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.Spinner
import androidx.appcompat.view.ContextThemeWrapper
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.cybevex.callnotespro.db.NotesDatabase
import com.cybevex.callnotespro.db.Reminder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Calendar
import kotlin.coroutines.CoroutineContext

class NewAlarmBS : BottomSheetDialogFragment(), CoroutineScope {

    /**
     * Must be set by onViewCreated before any launch, since coroutineContext reads it.
     */
    lateinit var job: Job
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Adds the NumberButton count to now, in the unit picked by spinner position; for example, 3
     * with position 1 adds 72 hours. Any position outside 0 to 3 returns the current time
     * unchanged.
     */
    private fun computeScheduledTime(): Long {
        val calendar = Calendar.getInstance()
        val number = requireView().findViewById<NumberButton>(ViewIds.numberButton).number.toInt()
        val spinner_in = requireView().findViewById<Spinner>(ViewIds.spinnerIn)
        when (spinner_in.getSelectedItemPosition()) {
            0 -> // Hours
                calendar.add(Calendar.HOUR, number)
            1 -> // Days
                calendar.add(Calendar.HOUR, 24 * number)
            2 -> // Weeks
                calendar.add(Calendar.WEEK_OF_YEAR, number)
            3 -> // Months
                calendar.add(Calendar.MONTH, number)
        }
        return calendar.timeInMillis
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            // 103: result of the contact picker
            if (requestCode == 103) {
                if (data != null && data.data != null) {
                    // The picker was opened on the phone table, so the returned URI's last segment
                    // is used as a phone row _ID.
                    var id = data.data?.lastPathSegment
                    if (id != null) requireView().findViewById<InstantAutoComplete>(ViewIds.phoneInput)
                        .setText(getContactNumber(
                            id))
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Returns the NUMBER column of the first phone row with this _ID, or an empty string when no
     * row matches or there is no context or cursor; use() closes the cursor on every path.
     */
    private fun getContactNumber(contact_id: String): String {
        var cur = context?.getContentResolver()?.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone._ID + " = ? ", arrayOf(contact_id), null)
        cur?.use {
            return if (it.moveToFirst()) it.getString(it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) else ""
        }
        return ""
    }

    fun save() {
        val input = requireView().findViewById<InstantAutoComplete>(ViewIds.phoneInput).text
        // A blank number creates nothing and only marks the input with an error.
        if (input.isNotBlank()) {
            // Plan creation is allowed
            val reminder = Reminder()
            reminder.scheduledTime = computeScheduledTime()
            reminder.contactNumber = requireView().findViewById<InstantAutoComplete>(ViewIds.phoneInput).text.toString()

            val calendar = Calendar.getInstance()
            reminder.createdAt = calendar.timeInMillis
            // The steps run in order: a failure in AlarmScheduler is recorded but does not stop
            // the insert, and withContext suspends until the insert finishes, so scheduleAlarm's
            // lookup can already find the new reminder.
            launch {
                try {
                    AlarmScheduler.schedule(requireContext(), reminder)
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
                NotesDatabase.getDatabase(requireContext()).let {
                    withContext(Dispatchers.IO) {
                        it!!.reminderDao().insert(reminder)
                    }
                }
                scheduleAlarm(requireContext())
                dismiss()
            }
            // This event is logged at once for each accepted save, before the coroutine has stored
            // anything.
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.VALUE, "short")
            firebaseAnalytics.logEvent("plan_event_save", bundle)
        } else {
            // Show an error on the phone input
            val phoneInputView = requireView().findViewById<InstantAutoComplete>(ViewIds.phoneInput)
            phoneInputView.error = getString(R.string.toast_no_number)
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflating through this wrapper applies the app's DayNight theme to the sheet's layout.
        val themeWrapper: Context = ContextThemeWrapper(activity, R.style.Theme_CallNotesPro_DayNight)
        val localInflater = inflater.cloneInContext(themeWrapper)

        val view = localInflater.inflate(R.layout.reminder_plan_short, container, false)
        PlanViewHelper(activity, view)
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops an unfinished save, so its insert, rescheduling and dismiss may
        // never run.
        job.cancel()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both this and the job are set before any listener below can fire save().
        firebaseAnalytics =  FirebaseAnalytics.getInstance(requireContext())


        job = Job()

        val btnMore = requireView().findViewById<MaterialButton>(ViewIds.btnMore)
        btnMore.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(activity, PlanActivity::class.java)
                val input = requireView().findViewById<InstantAutoComplete>(ViewIds.phoneInput).text.toString()
                intent.putExtra("PHONE_NUMBER", input)
                // The delay is converted to an absolute time now, so PlanActivity gets a fixed
                // epoch time, not the count and unit.
                intent.putExtra("PLAN_DATE_TIME", computeScheduledTime())
                startActivity(intent)
                dismiss()
            }
        })

        val btn_select_contacts = requireView().findViewById<ImageButton>(ViewIds.btnSelectContacts)
        btn_select_contacts.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val contactPickerIntent = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
                try {
                    // Request code 103 is the one onActivityResult checks for the picked contact.
                    startActivityForResult(contactPickerIntent, 103)
                } catch (e: Exception) {
                    e.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        })

        val btn_save = requireView().findViewById<MaterialButton>(ViewIds.btnSave)
        btn_save.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                save()
            }
        })

        val phoneInputView = requireView().findViewById<InstantAutoComplete>(ViewIds.phoneInput)
        phoneInputView.initInput()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    lateinit private var firebaseAnalytics: FirebaseAnalytics
}
