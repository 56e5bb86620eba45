/*
 * Logs a warning with the exception when adding a note document to Firestore fails.
 */
package com.cybevex.callnotespro.sync

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

object AddFailureListener : OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.w("CNP-CloudFilestoreSync", "Error writing document", e)
    }
}
