/*
 * Array adapter whose closed view shows the same displayText for every position, ignoring the
 * items; dropdown rows still come from ArrayAdapter and show the items.
 */
package com.cybevex.callnotespro

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class TextArrayAdapter<T>(context: Context, private val textResId: Int, objects: Array<T>) : ArrayAdapter<T>(context, textResId, objects) {
    private var displayText: String = ""

    fun setDisplayText(text: String) {
        displayText = text
    }

    override fun getView(position: Int, convertView: View?, container: ViewGroup): View {
        val inflater: LayoutInflater = LayoutInflater.from(context)
        // A fresh view is inflated on each call, and the layout's root must be a TextView.
        val view = inflater.inflate(textResId, container, false) as TextView
        view.text = displayText
        return view
    }
}
