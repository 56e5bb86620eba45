/*
 * Logs a debug line when overwriting a cloud note with the newer local copy succeeds.
 */
package com.cybevex.callnotespro

import android.util.Log
import com.google.android.gms.tasks.OnSuccessListener

internal object UpdateSuccessListener:OnSuccessListener<Void> {
    override fun onSuccess(aVoid: Void?) {
        Log.d("CNP-CloudFilestoreSync", "note successfully updated in cloud.)")
    }
}
