package com.cybevex.callnotespro

import android.app.TimePickerDialog
import android.content.Context
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import androidx.appcompat.widget.AppCompatSpinner
import java.util.Calendar

/**
 * DateSpinner's partner for the time of day: the closed view shows the time of dateTime; the items
 * set a fixed hour (R.array.time_hours) or open a time picker. Only hour and minute are changed.
 */
class TimeSpinner(context: Context, attrs: AttributeSet?) : AppCompatSpinner(context, attrs) {

    private val spinnerArrayAdapter = TextArrayAdapter<String>(
        context, android.R.layout.simple_spinner_item, resources.getStringArray(R.array.time_titles)
    )
    private val hours = resources.getIntArray(R.array.time_hours)

    /** -1 until the first selection, which comes from setting the adapter and is skipped. */
    private var sposition = -1

    var dateTime: Calendar = Calendar.getInstance()
        set(value) {
            field = value
            updateTimeText()
        }

    init {
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        setAdapter(spinnerArrayAdapter)
        updateTimeText()
        onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
                if (sposition != -1) {
                    if (i < hours.size) setTime(hours[i], 0) else showTimePicker()
                }
                sposition = i
            }

            override fun onNothingSelected(adapter: AdapterView<*>) {
            }
        }
    }

    private fun setTime(hour: Int, minute: Int) {
        // A copy, because PlanActivity may hand the same Calendar to the DateSpinner.
        val cal = dateTime.clone() as Calendar
        cal.set(Calendar.HOUR_OF_DAY, hour)
        cal.set(Calendar.MINUTE, minute)
        dateTime = cal
    }

    fun showTimePicker() {
        TimePickerDialog(context, R.style.datepicker, { _, hour, minute -> setTime(hour, minute) },
            dateTime.get(Calendar.HOUR_OF_DAY), dateTime.get(Calendar.MINUTE),
            DateFormat.is24HourFormat(context)).show()
    }

    private fun updateTimeText() {
        spinnerArrayAdapter.setDisplayText(
            DateUtils.formatDateTime(context, dateTime.timeInMillis, DateUtils.FORMAT_SHOW_TIME))
        spinnerArrayAdapter.notifyDataSetChanged()
    }

    override fun setSelection(position: Int) {
        val sameSelected = position == selectedItemPosition
        super.setSelection(position)
        // Spinner does not report a repeated pick of the same item; the picker item needs it.
        if (sameSelected) {
            onItemSelectedListener?.onItemSelected(this, selectedView, position, selectedItemId)
        }
    }
}
