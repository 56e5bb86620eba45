package app.notes

/**
 * This is not a Room entity, and active defaults to true.
 */
data class TagWithStatus(
    val tagId: Long = 0L,
    var tagName: String = "",
    var active: Boolean = true
)
