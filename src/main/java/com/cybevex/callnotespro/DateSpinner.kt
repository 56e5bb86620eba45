/*
 * A spinner that shows one formatted date as its text and offers quick choices for setting it:
 * now, one day ahead, one week ahead, or a date picked in a dialog. The constructor builds the
 * adapter and the listener through setupSpinner. Every later change to the held Calendar goes
 * through updateDateText so the shown text follows the value, whether it comes from a choice, the
 * picker or setDateTime. The setSelection overrides make choosing the same entry again fire the
 * listener, so a repeated choice recomputes the date or reopens the picker.
 */
package com.cybevex.callnotespro

import android.app.DatePickerDialog
import android.content.Context
import android.text.format.DateUtils
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.AdapterView
import androidx.appcompat.widget.AppCompatSpinner
import java.util.Calendar

class DateSpinner(context: Context, attrs: AttributeSet?) : AppCompatSpinner(context, attrs) {
    private val logTag = "CNP-DateSpinner"

    private lateinit var spinnerArrayAdapter: TextArrayAdapter<String>
    lateinit var mContext: Context
    /**
     * Starts at the moment of construction; getDateTime hands out this same instance, so changes
     * made by a caller show up here.
     */
    var mCalendar: Calendar = Calendar.getInstance()

    /**
     * Only the date part is formatted, so the time of day kept in mCalendar never appears in the
     * text.
     */
    val flags = DateUtils.FORMAT_SHOW_DATE

    /**
     * Stays -1 until the first onItemSelected call, which only records its position, so the
     * initial selection the spinner reports does not reset the date.
     */
    var sposition = -1 // to cancel first selection

    init {

        setupSpinner(context)
    }

    fun setupSpinner(context: Context?) {

        // Throws if context is null; the constructor passes its own non-null context.
        mContext = context!!

        val date_titles = resources.getStringArray(R.array.date_titles)

        // Initializing an ArrayAdapter
        spinnerArrayAdapter = TextArrayAdapter<String>(
                context, android.R.layout.simple_spinner_item, date_titles
        )

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // Hands the formatted held date to the adapter as its display text; with the initial
        // calendar this is today's date.
        val formattedDate = DateUtils.formatDateTime(mContext, mCalendar.timeInMillis, flags)

        spinnerArrayAdapter.setDisplayText(formattedDate)

        setAdapter(spinnerArrayAdapter)

        // Set a ItemSelected listener for spinner
        setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
                Log.d(logTag, "item selected: $i id: $l")

                // Each quick choice starts from the current moment, not from the held date:
                // choosing position 1 at 15:00 on the 10th gives 15:00 on the 11th, whatever date
                // was held before.
                val cal = Calendar.getInstance()

                if (sposition != -1) {
                when (i) {
                    0 -> // now

                        mCalendar = cal

                    1 -> { //add 1 day
                        cal.add(Calendar.DAY_OF_MONTH, 1)
                        mCalendar = cal
                    }
                    2 -> { // add 1 week
                        cal.add(Calendar.WEEK_OF_YEAR, 1)
                        mCalendar = cal
                    }
                    3 -> {// custom date picker
                        // The picker edits mCalendar in place only when the user confirms;
                        // cancelling the dialog leaves the held date unchanged.
                        showDatePicker()

                    }

                }
            }
                sposition = i

                // For position 3 this runs before the dialog returns, so it redraws the old date
                // until the picker's own callback refreshes it.
                updateDateText()
            }

            override fun onNothingSelected(adapter: AdapterView<*>) {
                // Empty
            }
        })
    }

    fun showDatePicker(){

        val year: Int
        val month: Int
        val day: Int

        // The dialog opens on the held date; Calendar.MONTH is zero-based, as is the picker's
        // month, so it is passed on unchanged.
        val c = mCalendar
        year = c.get(Calendar.YEAR)
        month = c.get(Calendar.MONTH)
        day = c.get(Calendar.DAY_OF_MONTH)

        // Calendar.set(year, month, day) keeps the held hour and minute, so a picked date changes
        // only the date fields.
        val dialog = DatePickerDialog(mContext,R.style.datepicker,
                DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                    mCalendar.set(year, monthOfYear, dayOfMonth)
                    updateDateText()

                }, year, month, day)

        dialog.show()
    }



    /**
     * Returns the held instance itself, not a copy.
     */
    fun getDateTime(): Calendar
    {
        return mCalendar
    }

    fun setDateTime(calendar: Calendar )
    {
        // Stores the caller's instance, so a later date picked in the dialog also changes the
        // caller's Calendar.
        mCalendar = calendar
        updateDateText()
    }

    fun updateDateText() {

        val formattedDate = DateUtils.formatDateTime(mContext, mCalendar.timeInMillis, flags)

        spinnerArrayAdapter.setDisplayText(formattedDate)
        // notifyDataSetChanged makes the spinner redraw with the new text.
        spinnerArrayAdapter.notifyDataSetChanged()
    }

    override fun setSelection(position: Int, animate: Boolean) {
        // Relies on a listener being set, which setupSpinner does during construction; re-firing
        // lets choosing position 1 twice recompute the date from the new current moment.
        val sameSelected = position == selectedItemPosition
        super.setSelection(position, animate)

        if (sameSelected) {
            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
            onItemSelectedListener!!.onItemSelected(this, selectedView, position, selectedItemId)
        }
    }

    override fun setSelection(position: Int) {
        // Same re-firing as the two-argument overload above.
        val sameSelected = position == selectedItemPosition
        super.setSelection(position)
        if (sameSelected) {
            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
            onItemSelectedListener!!.onItemSelected(this, selectedView, position, selectedItemId)
        }
    }
}
