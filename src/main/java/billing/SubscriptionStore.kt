package billing

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * The stored cloud subscription: the purchase's order id, token and SKU in the default preferences
 * (premiumSubsOderID, premiumSubsToken, premiumSubsSku), which cloud sync reads. Empty values clear it.
 */
object SubscriptionStore {
    fun saveSubscription(context: Context, orderId: String, token: String, sku: String, verified: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("premiumSubsOderID", orderId)
            .putString("premiumSubsToken", token)
            .putString("premiumSubsSku", sku)
            .putBoolean("premiumSubsVerified", verified)
            .commit()
    }
}
