/*
 * A horizontal row of a minus button, a centered count and a plus button. The count is kept only
 * as the middle view's text. Each click parses that text, steps it by one, clamps it to 1..99 and
 * writes it back.
 */
package com.cybevex.callnotespro

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A count from 1 to 99 with minus and plus buttons; `number` is the count as text.
 */
class NumberButton(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val numberView = TextView(context)

    /**
     * Setting this does no range check. The buttons parse it with toInt, so it must hold a whole
     * number for them to work.
     */
    var number: String
        get() = numberView.text.toString()
        set(value) {
            numberView.text = value
        }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val minus = Button(context).apply { text = "−"; minWidth = 0; minimumWidth = 0 }
        val plus = Button(context).apply { text = "+"; minWidth = 0; minimumWidth = 0 }
        numberView.gravity = Gravity.CENTER
        numberView.minEms = 2
        number = "1"
        // Clamped, not wrapped: from 1, minus gives 0, which is raised back to 1. From 99, plus
        // gives 100, which is lowered back to 99.
        minus.setOnClickListener { number = (number.toInt() - 1).coerceAtLeast(1).toString() }
        plus.setOnClickListener { number = (number.toInt() + 1).coerceAtMost(99).toString() }
        addView(minus, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(numberView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(plus, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }
}
