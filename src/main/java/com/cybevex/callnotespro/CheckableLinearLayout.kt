/*
 * Makes a LinearLayout checkable by forwarding the checked state and toggling to the Checkable at
 * child index 1.
 */
package com.cybevex.callnotespro

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable
import android.widget.LinearLayout

class CheckableLinearLayout(context: Context?, attrs: AttributeSet?) :
    LinearLayout(context, attrs), Checkable {
    private var checkable: Checkable? = null

    override fun isChecked(): Boolean {
        return checkable!!.isChecked
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Assumes the second child implements Checkable; any call made before inflation finishes
        // throws NullPointerException.
        checkable = getChildAt(1) as Checkable

    }

    override fun setChecked(checked: Boolean) {
        checkable!!.isChecked = checked
    }

    override fun toggle() {
        checkable!!.toggle()
    }

    companion object
}
