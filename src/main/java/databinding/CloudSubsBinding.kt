/*
 * Inflates the subscription screen's layout and looks up the toolbar, progress bar, month button,
 * order id text and manage-subscription view once, at construction.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.cybevex.callnotespro.R

/** View binding for layout/cloud_subs: just the views CloudSubsActivity uses. */
class CloudSubsBinding private constructor(val root: LinearLayout) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val progressBar: ProgressBar = root.findViewById(R.id.progress_bar)
    val monthButton: Button = root.findViewById(R.id.month_button)
    val orderId: TextView = root.findViewById(R.id.order_id)
    val manageActiveSubscription: View = root.findViewById(R.id.manage_active_subscription)

    companion object {
        // No parent is passed, so the caller has to place root itself; the cast needs a
        // LinearLayout root.
        fun inflate(inflater: LayoutInflater): CloudSubsBinding =
            CloudSubsBinding(inflater.inflate(R.layout.cloud_subs, null, false) as LinearLayout)
    }
}
