package app.notes

/**
 * This is not a Room entity, and active defaults to true. Serializable, so a recreated tags dialog
 * gets its list back.
 */
data class TagWithStatus(
    val tagId: Long = 0L,
    var tagName: String = "",
    var active: Boolean = true
) : java.io.Serializable
