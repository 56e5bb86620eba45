package logging

import android.app.Application
import android.content.Context
import logcat.AndroidLogcatLogger
import logcat.LogPriority

/** The lowest priority that is written to the Android log. */
enum class LogLevel(val priority: LogPriority) {
    VERBOSE(LogPriority.VERBOSE)
}

object Logger {
    /**
     * Installs logcat's Android logger for debuggable builds, so `logcat { }` and `logD { }`
     * lines at [level] and above reach the Android log.
     */
    fun setup(context: Context, level: LogLevel) {
        AndroidLogcatLogger.installOnDebuggableApp(context.applicationContext as Application, level.priority)
    }
}
