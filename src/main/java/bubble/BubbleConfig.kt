package bubble

import android.graphics.Color

/**
 * How a BubbleController draws and behaves: iconColor tints the bubble's mark and the action icons,
 * bubbleColor fills the bubble and the action buttons. An expandable bubble shows its actions on a
 * tap; a bubble with a listener calls it instead.
 */
class BubbleConfig(val iconColor: Int, val actions: List<BubbleAction>) {
    var expandable = true
    var draggable = true
    var snapToEdges = false
    var bubbleListener: BubbleListener? = null
    var bubbleColor = Color.WHITE
}
