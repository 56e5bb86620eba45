// Stand-in for the Material Design banner view library that the in-app notes list shows its hint
// in: no registry here serves it, and the app makes only three calls on it
// (setLeftButtonAction, setRightButtonAction and dismiss). The banner's message and its two
// buttons are laid out inside it in the app's layout: the first Button is the left action, the
// last Button the right one.
package materialbanner

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

class Banner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private fun buttons(group: ViewGroup = this): List<Button> {
        val found = ArrayList<Button>()
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is Button) found.add(child)
            else if (child is ViewGroup) found.addAll(buttons(child))
        }
        return found
    }

    fun setLeftButtonAction(action: () -> Unit) {
        buttons().first().setOnClickListener { action() }
    }

    fun setRightButtonAction(action: () -> Unit) {
        buttons().last().setOnClickListener { action() }
    }

    /** Hides the banner. */
    fun dismiss() {
        visibility = View.GONE
    }
}
