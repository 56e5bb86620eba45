/*
 * Runs the screen where the user buys or manages the monthly cloud subscription, using the
 * app-wide BillingClientLifecycle. The screen opens with a progress bar and a disabled month
 * button. SKU detail maps from the billing LiveData fill in the price, enable the button and hide
 * the progress bar. Each purchase list that arrives is acknowledged and consumed, and a
 * "cloud_subs_1month" purchase is saved through SubscriptionStore. A button click goes through
 * launchBillingFlow, which sets donationPending so that the next non-empty purchase update shows a
 * success dialog that closes the screen.
 */
package com.cybevex.callnotespro.sync.cloud

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.cybevex.callnotespro.CallNotesApp
import com.cybevex.callnotespro.R
import com.cybevex.callnotespro.billing.BillingClientLifecycle
import billing.SubscriptionStore
import databinding.CloudSubsBinding

class CloudSubsActivity :  AppCompatActivity() {

    /**
     * Set true only after launchBillingFlow has actually started a flow. registerPurchases clears
     * it once it shows the success dialog for the next non-empty purchase list, whatever the
     * states of those purchases.
     */
    private var donationPending = false
    val logTag = "CNP-CloudSubscrActivity"
    private lateinit var binding: CloudSubsBinding
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var billingClientLifecycle: BillingClientLifecycle
    lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this@CloudSubsActivity)
        super.onCreate(savedInstanceState)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        binding = CloudSubsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.title = getString(R.string.subscription_management_pref)

        // Runs before any prices arrive, so the button starts disabled until updatePrices finds
        // the "cloud_subs_1month" SKU.
        setupMonthButton()
        showProgress()
        billingClientLifecycle = (application as CallNotesApp).billingClientLifecycle
        // Registers billingClientLifecycle as an observer so it receives this activity's lifecycle
        // events.
        lifecycle.addObserver(billingClientLifecycle)

        // Observed with this activity as owner, so updates arrive only while it is at least
        // started; null lists are ignored.
        billingClientLifecycle.purchases.observe(this) { it: List<Purchase>? ->
            if (it != null) {
                registerPurchases(it)
            }
        }

        // Both the in-app and subscription maps go to updatePrices. Only the "cloud_subs_1month"
        // key changes the button, so an in-app map on its own just hides the progress bar.
        billingClientLifecycle.inappSkuDetailsListLiveData.observe(this) { it: Map<String, SkuDetails>? ->
            if (it != null) {
                updatePrices(it)
            }
        }

        billingClientLifecycle.subsSkuDetailsListLiveData.observe(this) { it: Map<String, SkuDetails>? ->
            if (it != null) {
                updatePrices(it)
            }
        }

        // Opens the unsubscribe URL in whatever app handles ACTION_VIEW for it.
        binding.manageActiveSubscription.setOnClickListener { _ ->
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(getString(R.string.unsubscribe_url))
            )
            startActivity(intent)
        }

        Log.d(logTag, "Subs activity start")
        // The lookup is asynchronous, and its listeners are bound to this activity. A failure is
        // only logged and leaves the screen unchanged.
        FirebaseDynamicLinks.getInstance()
            .getDynamicLink(intent)
            .addOnSuccessListener(this) { pendingDynamicLinkData ->
                var deepLink: Uri? = null
                if (pendingDynamicLinkData != null) {
                    deepLink = pendingDynamicLinkData.link
                }
            }
            .addOnFailureListener(this) { e ->
                Log.w(logTag, "getDynamicLink:onFailure", e)
            }

        // Reads key "premiumSubsOderID" from the default preferences and gets "" when it is
        // absent. The view becomes visible only for a non-empty ID, though its text is set either
        // way.
        val oderId = prefs.getString("premiumSubsOderID", "")

        if (oderId != null && oderId.isNotEmpty())
            binding.orderId.visibility = View.VISIBLE

        binding.orderId.text = getString(R.string.current_order_id, oderId)
    }

    /**
     * Up navigation behaves the same as Back.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Acknowledges and consumes purchases and saves the premium subscription to prefs
     */
    private fun registerPurchases(purchaseList: List<Purchase>) {
        Log.d(logTag, "registerPurchases()")
        // Purchases not in the PURCHASED state, such as pending ones, are skipped entirely: they
        // are not acknowledged, consumed or saved.
        for (purchase in purchaseList) {
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                continue
            }
            // Acknowledges only when the purchase is not yet acknowledged. consumePurchase then
            // runs for every purchased item.
            if (!purchase.isAcknowledged) {
                billingClientLifecycle.acknowledgePurchase(purchase.purchaseToken)
            }
            billingClientLifecycle.consumePurchase(purchase.purchaseToken)

            // Only the first SKU of each purchase is examined. Any SKU other than
            // "cloud_subs_1month" is acknowledged and consumed but not stored.
            when (purchase.skus[0]) {
                "cloud_subs_1month" -> {
                    Log.d(logTag, "Saving premium subscription to prefs")
                    SubscriptionStore.saveSubscription(
                        this@CloudSubsActivity,
                        purchase.orderId,
                        purchase.purchaseToken,
                        purchase.skus[0],
                        false
                    )
                }
            }
        }
        // The dialog depends on the list being non-empty and a flow having been launched from this
        // screen, not on any purchase having reached PURCHASED.
        if (purchaseList.isNotEmpty()) {
            if (donationPending) {
                val msg = getString(R.string.donation_successful)
                showMessageDialog(msg)
                donationPending = false
            }
        }
    }

    private fun showMessageDialog(message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        // Pressing OK finishes the activity, so after a purchase the user returns to the previous
        // screen.
        builder.setPositiveButton("OK") { dialog, _ -> finish() }
        builder.create().show()
    }

    /**
     * Sets up the monthly subscription button
     */
    private fun setupMonthButton() {
        // Also checked again inside launchBillingFlow, which does nothing while the SKU details
        // are missing.
        binding.monthButton.isEnabled = false
        binding.monthButton.setOnClickListener { _ ->
            Log.d(logTag, "Month subs button click")

            launchBillingFlow(
                "cloud_subs_1month",BillingClient.SkuType.SUBS
            )
        }
    }

    /**
     * Updates the subscription button price from the SkuDetails map.
     */
    private fun updatePrices(prices: Map<String, SkuDetails>) {
        // For example, a map holding "cloud_subs_1month" with price "€2.49" sets the button text
        // to "€2.49" and enables it. Every other key is only logged.
        for ((key, value) in prices) {
            Log.d(logTag, "SKU: " + key + " Price: " + value.price)
            when (key) {
                "cloud_subs_1month" -> {
                    binding.monthButton.text = value.price
                    binding.monthButton.isEnabled = true
                }
            }
        }
        // Runs after any non-null map, even one without the month SKU, so the spinner can
        // disappear while the button stays disabled.
        hideProgress()
    }

    private fun showProgress() {
        binding.progressBar.isIndeterminate = true
        binding.progressBar.visibility = View.VISIBLE
    }

    fun hideProgress() {
        binding.progressBar.isIndeterminate = false
        binding.progressBar.visibility = View.GONE
    }

    /**
     * The type chooses which cached SKU map to read: SUBS uses the subscription map and every
     * other type uses the in-app map. If that map is null or lacks SKU, nothing happens, with no
     * flow, no analytics event and donationPending left unchanged. Otherwise the flow is launched
     * with that SkuDetails, a BEGIN_CHECKOUT event is logged with SKU as the checkout option, and
     * donationPending is set.
     */
    fun launchBillingFlow(
        SKU: String,
        @BillingClient.SkuType type: String
    ) {
        when (type) {
            BillingClient.SkuType.SUBS -> {
                // The containsKey check comes before the !! lookups below.
                if (billingClientLifecycle.subsSkuDetailsListLiveData.value != null
                    && billingClientLifecycle.subsSkuDetailsListLiveData.value!!.containsKey(SKU)
                ) {
                    val purchaseParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(
                            billingClientLifecycle.subsSkuDetailsListLiveData.value!![SKU]!!
                        ).build()
                    billingClientLifecycle.launchBillingFlow(
                        this@CloudSubsActivity,
                        purchaseParams
                    )
                    val params = Bundle()
                    params.putString(FirebaseAnalytics.Param.CHECKOUT_OPTION, SKU)
                    this.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, params)
                    donationPending = true
                }
            }
            else -> {
                if (billingClientLifecycle.inappSkuDetailsListLiveData.value != null
                    && billingClientLifecycle.inappSkuDetailsListLiveData.value!!.containsKey(SKU)
                ) {
                    val purchaseParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(
                            billingClientLifecycle.inappSkuDetailsListLiveData.value!![SKU]!!
                        ).build()
                    billingClientLifecycle.launchBillingFlow(this@CloudSubsActivity, purchaseParams)
                    donationPending = true
                    val params = Bundle()
                    params.putString(FirebaseAnalytics.Param.CHECKOUT_OPTION, SKU)
                    this.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, params)
                }
            }
        }
    }
}
