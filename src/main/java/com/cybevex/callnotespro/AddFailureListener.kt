/*
 * Logs a warning with the exception when adding a new note to the cloud fails.
 */
package com.cybevex.callnotespro

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

internal object AddFailureListener:OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.w("CNP-CloudFilestoreSync", "Error writing document", e)
    }
}
