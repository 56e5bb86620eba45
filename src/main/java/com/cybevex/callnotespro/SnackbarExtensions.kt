/*
 * Builds a Snackbar on this view, applies the caller's settings, shows it and returns it.
 */
package com.cybevex.callnotespro

import android.view.View

import com.google.android.material.snackbar.Snackbar

fun View.snackbar(text: CharSequence, duration: Int = Snackbar.LENGTH_LONG, init: Snackbar.() -> Unit = {}): Snackbar {
    return Snackbar.make(this, text, duration).apply {
        // Runs before show, so any configured actions and styling appear on the displayed bar.
        init()
        show()
    }
}
