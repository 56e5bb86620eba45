/*
 * Logs a debug message when a newer local note has been written over its cloud document; the
 * result is always empty.
 */
package com.cybevex.callnotespro.sync

import android.util.Log
import com.google.android.gms.tasks.OnSuccessListener

object UpdateSuccessListener : OnSuccessListener<Void> {
    override fun onSuccess(result: Void?) {
        Log.d("CNP-CloudFilestoreSync", "note successfully updated in cloud.)")
    }
}
