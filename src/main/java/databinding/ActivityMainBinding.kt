/*
 * Inflates the main layout and keeps the app bar and the floating action menu that the main
 * activity works with.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.cybevex.callnotespro.R
import com.github.clans.fab.FloatingActionMenu
import com.google.android.material.appbar.AppBarLayout

/** View binding for layout/activity_main: just the views MainActivity uses. */
class ActivityMainBinding private constructor(val root: CoordinatorLayout) {
    val appBar: AppBarLayout = root.findViewById(R.id.appBar)
    /**
     * The property name differs from its id, menu1.
     */
    val fabMenu: FloatingActionMenu = root.findViewById(R.id.menu1)

    companion object {
        // Inflated with no parent, as in the donation binding; the cast needs a CoordinatorLayout
        // root.
        fun inflate(inflater: LayoutInflater): ActivityMainBinding =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as CoordinatorLayout)
    }
}
