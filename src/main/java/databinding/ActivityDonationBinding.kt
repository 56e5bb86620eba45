/*
 * Inflates the donation layout and looks up its views once, when the binding is built, so the
 * activity reads them as plain properties instead of calling findViewById itself.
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

/** View binding for layout/activity_donation: just the views DonationActivity uses. */
class ActivityDonationBinding private constructor(val root: LinearLayout) {
    /**
     * Each lookup runs once in the constructor; a view added or replaced under root later is not
     * picked up.
     */
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val progressBar: ProgressBar = root.findViewById(R.id.progress_bar)
    val donationText: TextView = root.findViewById(R.id.donation_text)
    val sku3Btn: Button = root.findViewById(R.id.sku3_btn)
    val sku6Btn: Button = root.findViewById(R.id.sku6_btn)
    val sku15Btn: Button = root.findViewById(R.id.sku15_btn)
    val skuSubs1Btn: Button = root.findViewById(R.id.sku_subs1_btn)
    val unsubscribeLink: View = root.findViewById(R.id.unsubscribe_link)

    companion object {
        // Inflated with no parent, so the root's layout_ attributes are not turned into layout
        // params here; the cast throws if the layout's root is not a LinearLayout.
        fun inflate(inflater: LayoutInflater): ActivityDonationBinding =
            ActivityDonationBinding(inflater.inflate(R.layout.activity_donation, null, false) as LinearLayout)
    }
}
