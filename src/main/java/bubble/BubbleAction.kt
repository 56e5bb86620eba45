package bubble

import android.app.PendingIntent
import android.graphics.drawable.Drawable

/**
 * One quick action of an expanded bubble: its icon, its label and what a tap sends.
 */
class BubbleAction(val icon: Drawable?, val title: String, val action: PendingIntent)
