/*
 * Wraps one Play Billing client in a process-wide singleton that an observing lifecycle owner
 * connects on create and disconnects on destroy. Once setup finishes, it starts three asynchronous
 * queries: in-app product details, subscription details and owned purchases. Each query posts into
 * its own LiveData. A failed setup posts empty values to all three, so observers still receive a
 * value. Purchases made later arrive through onPurchasesUpdated into the same purchases LiveData.
 * Acknowledge, consume and launch use the client that onCreate builds.
 */
package com.cybevex.callnotespro.billing

import android.app.Activity
import android.app.Application
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

/**
 * The app's one Play Billing client, connected while a screen that observes it (donation, cloud
 * subscription) is alive. It publishes the products with their details, by SKU, and the user's
 * purchases; with no billing service (or an error) the products and purchases are empty.
 */
class BillingClientLifecycle private constructor(private val app: Application) :
    DefaultLifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener {

    private val logTag = "CNP-BillingLifecycle"

    val purchases = MutableLiveData<List<Purchase>>()
    val inappSkuDetailsListLiveData = MutableLiveData<Map<String, SkuDetails>>()
    val subsSkuDetailsListLiveData = MutableLiveData<Map<String, SkuDetails>>()

    /**
     * Set in onCreate. Any call that reaches the client before then throws, because the lateinit
     * property is still uninitialized.
     */
    private lateinit var billingClient: BillingClient

    override fun onCreate(owner: LifecycleOwner) {
        // Each onCreate builds a fresh client and replaces any earlier one, with this object as
        // the listener for purchase updates.
        billingClient = BillingClient.newBuilder(app).setListener(this).enablePendingPurchases().build()
        if (!billingClient.isReady) {
            billingClient.startConnection(this)
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        if (billingClient.isReady) {
            billingClient.endConnection()
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        Log.d(logTag, "onBillingSetupFinished: ${billingResult.responseCode} ${billingResult.debugMessage}")
        // Any non-OK setup result, such as an unavailable billing service, ends here with empty
        // products and purchases and no queries.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            inappSkuDetailsListLiveData.postValue(emptyMap())
            subsSkuDetailsListLiveData.postValue(emptyMap())
            purchases.postValue(emptyList())
            return
        }
        // The three queries run concurrently and post independently, so observers may see product
        // details before purchases or the reverse.
        querySkuDetails(BillingClient.SkuType.INAPP, INAPP_SKUS, inappSkuDetailsListLiveData)
        querySkuDetails(BillingClient.SkuType.SUBS, SUBS_SKUS, subsSkuDetailsListLiveData)
        queryPurchases()
    }

    override fun onBillingServiceDisconnected() {
        // The next screen that observes this client connects again.
        Log.d(logTag, "onBillingServiceDisconnected")
    }

    private fun querySkuDetails(type: String, skus: List<String>, target: MutableLiveData<Map<String, SkuDetails>>) {
        val params = SkuDetailsParams.newBuilder().setType(type).setSkusList(skus).build()
        // On OK, the details are keyed by their SKU, so "donation_3usd" maps to its SkuDetails,
        // and a null list becomes an empty map. Any other response code posts an empty map.
        billingClient.querySkuDetailsAsync(params) { result, details ->
            target.postValue(if (result.responseCode == BillingClient.BillingResponseCode.OK)
                details.orEmpty().associateBy { it.sku } else emptyMap())
        }
    }

    private fun queryPurchases() {
        // Nested so that a single posted list holds both kinds, in-app purchases first and then
        // subscriptions. The response codes of both queries are not checked.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { _, inapp ->
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { _, subs ->
                purchases.postValue(inapp + subs)
            }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchaseList: MutableList<Purchase>?) {
        Log.d(logTag, "onPurchasesUpdated: ${billingResult.responseCode}")
        // A cancelled or failed purchase, or a null list, leaves the last posted purchases as they
        // were. On success the posted list replaces the whole value with only what this update
        // reported.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchaseList != null) {
            purchases.postValue(purchaseList)
        }
    }

    fun acknowledgePurchase(purchaseToken: String) {
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()
        // The result is only logged, so callers get no success or failure signal.
        billingClient.acknowledgePurchase(params) { result ->
            Log.d(logTag, "acknowledgePurchase: ${result.responseCode}")
        }
    }

    fun consumePurchase(purchaseToken: String) {
        val params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
        // As with acknowledgement, the outcome is only logged.
        billingClient.consumeAsync(params) { result, _ ->
            Log.d(logTag, "consumePurchase: ${result.responseCode}")
        }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        // This code covers only launching the purchase screen. The purchase itself arrives later
        // through onPurchasesUpdated.
        return billingClient.launchBillingFlow(activity, params).responseCode
    }

    companion object {
        /** The donation products (DonationActivity) and subscriptions (donation, cloud sync). */
        private val INAPP_SKUS = listOf("donation_3usd", "donation_6usd", "donation_15usd")
        private val SUBS_SKUS = listOf("donation_subs_1usd", "cloud_subs_1month")

        @Volatile
        private var instance: BillingClientLifecycle? = null

        /**
         * Double-checked: once the instance is set, the volatile read skips the lock. Inside the
         * lock, the second check stops a racing thread from building a second instance. The first
         * caller's Application is kept for every later call.
         */
        fun getInstance(app: Application): BillingClientLifecycle =
            instance ?: synchronized(this) {
                instance ?: BillingClientLifecycle(app).also { instance = it }
            }
    }
}
