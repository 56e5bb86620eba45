/*
 * Shows a bottom sheet where the user enters a phone number and an offset (a count plus a unit)
 * and saves it as a reminder. The number is typed, or picked from contacts: the permission check
 * leads to the picker, and the picker's result URI is resolved to a number that fills the input.
 * Saving builds a Reminder and inserts it on the IO dispatcher inside a coroutine tied to job,
 * then calls scheduleAlarm and dismisses the sheet. The open button instead hands the number and
 * computed time to PlanActivity. The binding exists only from onCreateView to onDestroyView, and
 * job only from onViewCreated to onDestroy.
 */
package com.cybevex.callnotespro

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import app.notes.Reminder
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.cybevex.callnotespro.db.NotesDatabase
import databinding.BottomSheetNewPlanBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Calendar
import kotlin.coroutines.CoroutineContext

class NewPlanSheet : BottomSheetDialogFragment(), CoroutineScope {


    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Every binding!! below assumes a call between onCreateView and onDestroyView; outside that
     * window it throws.
     */
    private var binding: BottomSheetNewPlanBinding? = null

    /**
     * Reading coroutineContext before onViewCreated assigns this throws
     * UninitializedPropertyAccessException.
     */
    lateinit var job: Job
    /**
     * Each read combines Main with the current job, so every launch is a child of job; as a
     * SupervisorJob, one failing child does not cancel the others.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        binding = BottomSheetNewPlanBinding.inflate(inflater, container, false)
        val view = binding!!.root

        KeyboardPaddingHelper(activity, view)

        return view
    }

    fun save() {

        // Whitespace-only input counts as blank and shows the error instead of saving.
        if (!binding!!.phoneInput.text.isBlank()) {
            val reminder = Reminder()
            // The plan time is taken at the tap, not when the coroutine later runs.
            reminder.remindPlanDate = computePlanTime()
            reminder.number = binding!!.phoneInput.text.toString()
            reminder.createdDate = Calendar.getInstance().timeInMillis

            launch {
                // A failed contact lookup is only recorded, and the reminder is still saved.
                try {
                    fillReminderContact(requireContext(), reminder)
                } catch (ex: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(ex)
                }
                val db = NotesDatabase.getDatabase(requireContext())
                // The main coroutine suspends until the insert finishes, so scheduleAlarm always
                // runs after the row is written.
                withContext(Dispatchers.IO) {
                    db!!.reminderDao.insert(reminder)
                }

                scheduleAlarm(requireContext())

                // If job is cancelled before this point, the sheet is not dismissed by this
                // coroutine.
                dismiss()

            }

            // This runs right after launch returns, so the event is logged before, and regardless
            // of, the insert.
            val bundle = Bundle()
            bundle.putString("value", "short");
            firebaseAnalytics.logEvent("plan_event_save", bundle);

        } else {
            binding!!.phoneInput.error = getString(R.string.toast_no_number);
        }
    }

    private fun onSaveClick(view: View) {
        save()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())

        job = SupervisorJob()

        binding!!.openButton.setOnClickListener(::openPlanActivity)

        val requestPermissionLauncher = registerForActivityResult(
                ActivityResultContracts.RequestPermission()
        ) { onPermissionResult(it) }

        binding!!.pickContactButton.setOnClickListener {
            onPickContactClick(
                    requestPermissionLauncher,
                    it
            )
        }

        binding!!.saveButton.setOnClickListener(::onSaveClick)

        binding!!.phoneInput.setup()
    }

    /**
     * A denial does nothing and shows no message.
     */
    private fun onPermissionResult(isGranted: Boolean) {
        if (isGranted) {
            launchContactPicker()
        }

    }

    private fun onPickContactClick(
            requestPermissionLauncher: ActivityResultLauncher<String>,
            view: View
    ) {
        // With permission already granted the picker opens at once; otherwise it opens from
        // onPermissionResult after a grant.
        if (ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.READ_CONTACTS
                ) ==
                PackageManager.PERMISSION_GRANTED
        ) {
            launchContactPicker()
        } else {
            requestPermissionLauncher.launch(
                    Manifest.permission.READ_CONTACTS
            )

        }

    }

    private fun launchContactPicker() {
        // Picking from phone data makes the returned URI name a phone row rather than a contact.
        val intent = Intent(
                Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        )
        try {
            // onActivityResult accepts only request code 103; if no activity can start, the error
            // is recorded and nothing is shown.
            startActivityForResult(intent, 103)
        } catch (ex: Exception) {
            ex.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(ex)
        }
    }

    /**
     * Example: count 3, unit position 1, now 10:00 on the 5th gives 10:00 on the 8th, returned as
     * epoch milliseconds.
     */
    private fun computePlanTime(): Long {
        val time = Calendar.getInstance()
        val number = binding!!.numberPicker.number.toInt()

        // unit positions: 0 hours, 1 days, 2 weeks, 3 months
        when (binding!!.unitSpinner.selectedItemPosition) {
            0 -> time.add(Calendar.HOUR, number)
            // Days are added as calendar days, so across a daylight-saving change the wall-clock
            // time stays the same. An unmatched position leaves the time at now.
            1 -> time.add(Calendar.DAY_OF_MONTH, number)
            2 -> time.add(Calendar.WEEK_OF_YEAR, number)
            3 -> time.add(Calendar.MONTH, number)
        }

        return time.timeInMillis
    }

    /**
     * Returns an empty string when there is no context, the query yields no cursor, or no row
     * matches.
     */
    private fun getPhoneNumberFromContact(contactId: String): String {

        // Matches on the phone row's _ID, which is the id taken from the picker URI.
        val cursor = context?.contentResolver?.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone._ID
                        + " = ? ",
                arrayOf(contactId),
                null
        )

        var phoneNumber = ""

        cursor?.use {
            // Only the first matching row is read.
            if (it.moveToFirst()) {
                val phoneNumberColumnIndex =
                        it.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.NUMBER
                        )
                phoneNumber =
                        it.getString(phoneNumberColumnIndex)

            }
        }

        return phoneNumber

    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops any save coroutine that has not finished.
        job.cancel()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Released so the sheet does not keep the destroyed view.
        binding = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled picks, other request codes and missing data are ignored.
        if (resultCode == RESULT_OK && requestCode == 103 && data != null) {

            if (data.data != null) {
                // The last path segment is the picked row's id; an unmatched id sets the input to
                // empty.
                data.data?.lastPathSegment?.let {
                    val number = getPhoneNumberFromContact(it)
                    binding!!.phoneInput.setText(number)
                }

            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun openPlanActivity(view: View?) {
        val intent = Intent(activity, PlanActivity::class.java).apply {
            // The number is passed as typed, even when blank, since this path skips save's check.
            putExtra("PHONE_NUMBER", binding!!.phoneInput.text.toString())
            putExtra("PLAN_DATE_TIME", computePlanTime())
        }
        startActivity(intent)
        // Nothing is saved on this path; the sheet just closes after starting PlanActivity.
        dismiss()

    }
}
