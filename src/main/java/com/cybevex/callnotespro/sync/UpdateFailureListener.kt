/*
 * Logs a warning with the exception when overwriting a cloud note with a newer local version
 * fails.
 */
package com.cybevex.callnotespro.sync

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

object UpdateFailureListener : OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.w("CNP-CloudFilestoreSync", "Error updateing note.", e)
    }
}
