/*
 * Adds a Context helper that shows a message as a long toast.
 */
package com.cybevex.callnotespro

import android.content.Context
import android.widget.Toast

inline fun Context.showToast(message: CharSequence) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}
