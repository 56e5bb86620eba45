package com.cybevex.callnotespro

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect
import android.provider.CallLog
import android.util.AttributeSet
import android.widget.ArrayAdapter
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.core.content.ContextCompat

/**
 * Phone number field of the new-reminder sheet: on focus it offers the recent numbers of the call
 * log at once, before anything is typed.
 */
class InstantAutoComplete(context: Context, attrs: AttributeSet?) :
    AppCompatAutoCompleteTextView(context, attrs) {

    /**
     * Fills the suggestions with the distinct numbers of the last calls. Without READ_CALL_LOG the
     * list stays empty and the field is a plain input.
     */
    fun setup() {
        val numbers = LinkedHashSet<String>()
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG)
            == PackageManager.PERMISSION_GRANTED) {
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI, arrayOf(CallLog.Calls.NUMBER),
                null, null, CallLog.Calls.DATE + " DESC"
            )?.use {
                while (it.moveToNext() && numbers.size < 10) {
                    it.getString(0)?.let { number -> if (number.isNotBlank()) numbers.add(number) }
                }
            }
        }
        setAdapter(ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, numbers.toList()))
    }

    override fun enoughToFilter(): Boolean = true

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        if (focused && adapter != null && windowVisibility == VISIBLE) {
            performFiltering(text, 0)
            showDropDown()
        }
    }
}
