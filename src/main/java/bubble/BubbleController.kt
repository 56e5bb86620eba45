/*
 * Runs a floating bubble window. show() builds a vertical LinearLayout holding the round bubble
 * button and a hidden column of action rows from the BubbleConfig, then adds it through the
 * WindowManager. The tap, action and drag handlers all read and change the shared params and the
 * rootView and actionsView fields, which remove() clears again. DragListener moves the window by
 * rewriting params.x and params.y, and on release snaps it and saves the place in portrait, which
 * show() reads back.
 */
package bubble

import android.app.PendingIntent
import android.content.Context
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.cybevex.callnotespro.R
import com.cybevex.callnotespro.bubble.BubbleButton
import kotlin.math.abs

/**
 * A round button in its own window over other apps, for a minimised in-call note. It can be
 * dragged (its place is kept in portrait under the Bubble*PortraitMarginPref keys, which the
 * advanced settings reset), snaps to the nearer side edge if asked, and on a tap either calls the
 * config's listener or shows and hides the list of actions.
 */
class BubbleController(private val context: Context, private val config: BubbleConfig) {
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    private var rootView: LinearLayout? = null
    private var actionsView: LinearLayout? = null
    /**
     * Because gravity is TOP|START, x and y are the window's offset from the top-left corner.
     * Below API 26 the system-error type is used, since TYPE_APPLICATION_OVERLAY exists only from
     * O. The two flags let keys and outside touches reach the app underneath.
     */
    private val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_SYSTEM_ERROR else WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
        PixelFormat.TRANSLUCENT
    ).apply { gravity = Gravity.TOP or Gravity.START }

    /**
     * Adds the bubble window, once, with its actions folded away.
     */
    fun show() {
        // A second call while shown returns here, so the window is never added twice.
        if (rootView != null) return
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        val bubble = button(ContextCompat.getDrawable(context, R.drawable.status_bw_48), 56)
        bubble.contentDescription = context.getString(R.string.app_name)
        bubble.setOnClickListener { onBubbleClick() }
        bubble.setOnTouchListener(DragListener())
        root.addView(bubble)

        val actions = LinearLayout(context)
        actions.orientation = LinearLayout.VERTICAL
        actions.visibility = View.GONE
        for (action in config.actions) {
            val row = LinearLayout(context)
            row.gravity = Gravity.CENTER_VERTICAL
            val actionButton = button(action.icon, 40)
            actionButton.contentDescription = action.title
            val label = TextView(context)
            label.text = action.title
            label.setTextColor(config.iconColor)
            label.background = GradientDrawable().apply { cornerRadius = dp(4).toFloat(); setColor(config.bubbleColor) }
            label.setPadding(dp(6), dp(2), dp(6), dp(2))
            row.addView(actionButton)
            row.addView(label)
            actionButton.setOnClickListener { onActionClick(action) }
            label.setOnClickListener { onActionClick(action) }
            actions.addView(row)
        }
        root.addView(actions)

        // In landscape the window opens at whatever x and y params already hold: 0,0 on the first
        // show, otherwise the last place.
        if (isPortrait()) {
            params.x = prefs.getInt(X_KEY, 0)
            params.y = prefs.getInt(Y_KEY, 0)
        }
        windowManager.addView(root, params)
        // The fields are set only after addView returns, so if addView throws, the guard above
        // does not block a later show().
        rootView = root
        actionsView = actions
    }

    /**
     * Takes the bubble window away; a bubble that is not shown is left as it is.
     */
    fun remove() {
        // Unlike removeView, removeViewImmediate takes the window away synchronously before the
        // fields are cleared.
        rootView?.let { windowManager.removeViewImmediate(it) }
        rootView = null
        actionsView = null
    }

    private fun onBubbleClick() {
        val listener = config.bubbleListener
        // A listener takes precedence, so with one set the actions never unfold, whatever
        // expandable says.
        if (listener != null) listener.onBubbleClick()
        else if (config.expandable) actionsView?.let {
            it.visibility = if (it.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
    }

    private fun onActionClick(action: BubbleAction) {
        try {
            action.action.send()
        } catch (e: PendingIntent.CanceledException) {
            e.printStackTrace()
        }
        actionsView?.visibility = View.GONE
    }

    // A round button of the bubble colour whose icon takes the icon colour.
    private fun button(icon: Drawable?, sizeDp: Int): BubbleButton {
        val button = BubbleButton(context)
        button.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(config.bubbleColor) }
        icon?.mutate()?.setColorFilter(config.iconColor, PorterDuff.Mode.SRC_ATOP)
        button.setImageDrawable(icon)
        // The padding is a fifth of the size, using integer division: 56 dp gives 11 dp on each
        // side, and 40 dp gives 8.
        button.setPadding(dp(sizeDp / 5), dp(sizeDp / 5), dp(sizeDp / 5), dp(sizeDp / 5))
        button.scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
        button.layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)).apply { setMargins(dp(4), dp(4), dp(4), dp(4)) }
        return button
    }

    /**
     * The result is truncated. For example, at density 2.75, dp(56) is 154 px.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()

    private fun isPortrait() = context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE

    /**
     * Moves the window with the finger once it went past the touch slop; a touch that did not
     * move is a click. On release the place is snapped and saved.
     */
    private inner class DragListener : View.OnTouchListener {
        private var offsetX = 0
        private var offsetY = 0
        private var moved = false
        private val slop = ViewConfiguration.get(context).scaledTouchSlop

        override fun onTouch(view: View, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Storing the finger's distance from the window origin keeps the grab point
                    // under the finger while dragging.
                    offsetX = event.rawX.toInt() - params.x
                    offsetY = event.rawY.toInt() - params.y
                    moved = false
                }
                MotionEvent.ACTION_MOVE -> if (config.draggable) {
                    val x = event.rawX.toInt() - offsetX
                    val y = event.rawY.toInt() - offsetY
                    // Once the slop is passed on either axis, moved stays true, so later small
                    // steps follow the finger too.
                    if (moved || abs(x - params.x) > slop || abs(y - params.y) > slop) {
                        moved = true
                        params.x = x
                        params.y = y
                        windowManager.updateViewLayout(rootView, params)
                    }
                }
                // Because onTouch returns true, the view's own click detection does not run.
                // performClick is what reaches onBubbleClick.
                MotionEvent.ACTION_UP -> if (!moved) view.performClick() else {
                    if (config.snapToEdges) {
                        val width = context.resources.displayMetrics.widthPixels
                        // Snapping uses the bubble's centre. With width 1080 and a 154 px view, x
                        // 300 has centre 377, which is below 540, so x becomes 0. x 600 has centre
                        // 677, so x becomes 926.
                        params.x = if (params.x + view.width / 2 < width / 2) 0 else width - view.width
                        windowManager.updateViewLayout(rootView, params)
                    }
                    // Landscape drags are not saved, so the stored portrait place is kept.
                    if (isPortrait()) prefs.edit().putInt(X_KEY, params.x).putInt(Y_KEY, params.y).apply()
                }
            }
            return true
        }
    }

    companion object {
        private const val X_KEY = "BubbleHorizontalPortraitMarginPref"
        private const val Y_KEY = "BubbleVerticalPortraitMarginPref"
    }
}
