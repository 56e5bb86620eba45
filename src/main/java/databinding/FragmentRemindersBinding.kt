/*
 * Inflates the reminders tab's layout, attaching it to the parent when asked, and exposes its
 * recycler view and empty-list text.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cybevex.callnotespro.R

/** View binding of res/layout/fragment_reminders.xml. */
class FragmentRemindersBinding private constructor(
    val root: View,
    val recyclerView: RecyclerView,
    val emptyView: TextView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentRemindersBinding {
            // Root is typed View here, so no cast is made and any root view type is accepted.
            val root = inflater.inflate(R.layout.fragment_reminders, parent, false)
            if (attachToParent) parent?.addView(root)
            return FragmentRemindersBinding(
                root,
                root.findViewById(R.id.recyclerView),
                root.findViewById(R.id.emptyView)
            )
        }
    }
}
