package com.cybevex.callnotespro

import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.preference.PreferenceManager
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cybevex.callnotespro.sync.cloud.CloudSubsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class BillingScreensTest {
    @Test
    fun donationAndSubscriptionScreensShowNoProductsAndNoPurchase() {
        ActivityScenario.launch(DonationActivity::class.java).use { screen ->
            shadowOf(Looper.getMainLooper()).idle()
            screen.onActivity {
                assertEquals(View.GONE, it.findViewById<View>(R.id.progress_bar).visibility)
                assertEquals(it.getString(R.string.donation_3usd), it.findViewById<Button>(R.id.sku3_btn).text)
            }
        }
        ActivityScenario.launch(CloudSubsActivity::class.java).use { screen ->
            shadowOf(Looper.getMainLooper()).idle()
            screen.onActivity {
                assertEquals(View.GONE, it.findViewById<View>(R.id.progress_bar).visibility)
                assertFalse(it.findViewById<Button>(R.id.month_button).isEnabled)
                assertEquals(View.GONE, it.findViewById<View>(R.id.order_id).visibility)
            }
        }
        val prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext())
        assertEquals("", prefs.getString("premiumSubsToken", ""))
    }
}
