/*
 * Inflates the notes list fragment's layout, optionally attaching it to the given parent, and
 * exposes the cloud hint banner, the recycler view and the empty-list text.
 */
package databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cybevex.callnotespro.R
import materialbanner.Banner

/**
 * View binding of layout/fragment_notes (the in-app notes list), written by hand.
 */
class FragmentNotesBinding private constructor(
    val root: LinearLayout,
    val cloudHint: Banner,
    val recyclerView: RecyclerView,
    val emptyView: TextView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentNotesBinding {
            // The parent only shapes the layout params here; attachment, if asked for, happens on
            // the next line.
            val root = inflater.inflate(R.layout.fragment_notes, parent, false) as LinearLayout
            // A null parent with attachToParent true leaves the view unattached.
            if (attachToParent) parent?.addView(root)
            return FragmentNotesBinding(
                root,
                root.findViewById(R.id.cloud_hint),
                root.findViewById(R.id.recycler_view),
                root.findViewById(R.id.empty_view)
            )
        }
    }
}
