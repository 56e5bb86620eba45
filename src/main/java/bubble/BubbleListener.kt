package bubble

/**
 * Told when the bubble is tapped (not dragged). A bubble with a listener does not expand.
 */
interface BubbleListener {
    fun onBubbleClick()
}
