/*
 * Logs a warning with the exception when overwriting a cloud note with the newer local copy fails.
 */
package com.cybevex.callnotespro

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

internal object UpdateFailureListener:OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.w("CNP-CloudFilestoreSync", "Error updateing note.", e)
    }
}
