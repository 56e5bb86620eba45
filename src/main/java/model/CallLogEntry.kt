package model

/**
 * One row of the device call log, as CallLogPagingSource reads it.
 */
data class CallLogEntry(
    val id: Int,
    val number: String,
    val duration: String,
    val type: Int,
    val date: Long,
    val contactName: String,
    val photoUri: String,
    val lookupUri: String
)
