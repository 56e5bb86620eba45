/*
 * Walks to both billing screens as a user would: through the donation item of the main menu, and
 * through the settings root, its cloud sync entry and the subscription preference. Each next
 * activity is built from the intent the previous one started, and the main looper is idled so each
 * screen finishes its startup work before the checks.
 */
package com.cybevex.callnotespro

import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import com.cybevex.callnotespro.settings.SettingsCloudFragment
import com.cybevex.callnotespro.sync.cloud.CloudSubsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The donation screen (main menu) and the subscription screen (Settings, "Cloud sync"): billing answers unpaid. */
@RunWith(AppTestRunner::class)
class BillingScreensTest {

    @Test
    fun donationAndSubscriptionScreensShowNoProductsAndNoPurchase() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.donation)
        // Robolectric records started activities instead of launching them, so the next activity
        // is built from that intent.
        val donation = Robolectric.buildActivity(DonationActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, donation.findViewById<View>(R.id.progress_bar).visibility)
        assertEquals(donation.getString(R.string.donation_3usd), donation.findViewById<Button>(R.id.sku3_btn).text)

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The cloud entry is found among the root screen's top-level preferences by the fragment
        // class it opens, not by a key.
        val root = settings.supportFragmentManager.findFragmentById(R.id.setttings_container) as PreferenceFragmentCompat
        (0 until root.preferenceScreen.preferenceCount).map { root.preferenceScreen.getPreference(it) }
            .first { it.fragment == SettingsCloudFragment::class.java.name }.performClick()
        // Lets the screen change from the click take effect, so the container then holds
        // SettingsCloudFragment.
        shadowOf(Looper.getMainLooper()).idle()
        val cloud = settings.supportFragmentManager.findFragmentById(R.id.setttings_container) as SettingsCloudFragment
        cloud.findPreference<Preference>("pref_key_cloud_subs_mgt")!!.performClick()
        val subscription = Robolectric.buildActivity(CloudSubsActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, subscription.findViewById<View>(R.id.progress_bar).visibility)
        assertFalse(subscription.findViewById<Button>(R.id.month_button).isEnabled)
        assertEquals(View.GONE, subscription.findViewById<View>(R.id.order_id).visibility)

        val prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext())
        // The default passed to getString equals the expected value, so this check also passes
        // when the key was never written.
        assertEquals("", prefs.getString("premiumSubsToken", ""))
    }
}
