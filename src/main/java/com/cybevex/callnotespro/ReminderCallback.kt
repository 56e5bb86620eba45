package com.cybevex.callnotespro

/**
 * Notified when a reminder becomes due.
 */
interface ReminderCallback {
    fun onDue()
}
