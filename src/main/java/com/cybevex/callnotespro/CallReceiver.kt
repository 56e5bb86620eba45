package com.cybevex.callnotespro

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat

/**
 * The start of the in-call note: a ringing call (call_type 0) or an outgoing one (call_type 1)
 * starts CallNotesService with the number. Other states and broadcasts without a number (Android
 * sends each state once without it) do nothing; the service watches the end of the call itself.
 */
class CallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val type: Int
        val number: String?
        if (intent.action == Intent.ACTION_NEW_OUTGOING_CALL) {
            type = 1
            number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER)
        } else if (intent.getStringExtra(TelephonyManager.EXTRA_STATE) == TelephonyManager.EXTRA_STATE_RINGING) {
            type = 0
            number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
        } else return
        if (number.isNullOrEmpty()) return
        ContextCompat.startForegroundService(context, Intent(context, CallNotesService::class.java)
            .putExtra("call_type", type)
            .putExtra("phonenumber", number))
    }
}
