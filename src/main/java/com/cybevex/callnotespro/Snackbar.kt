package com.cybevex.callnotespro

import android.view.View
import com.google.android.material.snackbar.Snackbar

/**
 * init runs on the Snackbar before show() is called, so any configuration it sets is in place first.
 */
inline fun View.showSnackbar(
    text: CharSequence,
    duration: Int = Snackbar.LENGTH_LONG,
    init: Snackbar.() -> Unit = {}
): Snackbar = Snackbar.make(this, text, duration).apply(init).apply { show() }
