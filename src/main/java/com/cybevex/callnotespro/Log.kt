package com.cybevex.callnotespro

import logcat.LogPriority
import logcat.logcat

/**
 * Debug-level log line through logcat, tagged with the caller's class name. message is only
 * evaluated when a logger is installed and debug logging is on.
 */
inline fun Any.logD(message: () -> String) = logcat(LogPriority.DEBUG, message = message)
