/*
 * Shows donation choices with prices filled in from the billing lifecycle's product details
 * LiveData: three one-time products and one subscription. A button tap starts the Google Play
 * billing flow for its product and sets purchasePending. The purchases LiveData then delivers
 * results to registerPurchases2, which acknowledges and consumes each one. Only if a flow was
 * started here does it also show a success message that closes the activity on OK. The billing
 * lifecycle object is shared through the application and is registered as an observer of this
 * activity's lifecycle.
 */
package com.cybevex.callnotespro

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.cybevex.callnotespro.billing.BillingClientLifecycle
import databinding.ActivityDonationBinding

class DonationActivity : AppCompatActivity() {

    var logTag = "CNP-DonationActivity"
        private set

    private lateinit var binding: ActivityDonationBinding
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics
    private lateinit var billingClientLifecycle: BillingClientLifecycle
    /**
     * Set when a billing flow is launched and cleared once purchases arrive afterwards; it stays
     * true if the user cancels, so a later purchase update in this activity still shows the
     * message.
     */
    private var purchasePending: Boolean = false

    /**
     * These ids must match the keys of the product details maps; a button whose id is missing from
     * its map keeps its layout text and does nothing when tapped.
     */
    private val sku3Usd = "donation_3usd"
    private val sku6Usd = "donation_6usd"
    private val sku15Usd = "donation_15usd"
    private val skuSubs1Usd = "donation_subs_1usd"


    private fun showMessageDialog(message: String) {

        // OK also finishes the activity, so the message is the last thing shown here.
        val builder = AlertDialog.Builder(this@DonationActivity)

        with(builder)
        {
            setMessage(message)
            setPositiveButton("OK") { dialog, whichButton ->
                this@DonationActivity.finish()
            }
            create().show()
        }
    }

    private fun registerPurchases2(purchases: List<Purchase>) {
        Log.d(logTag, "registerPurchases()")

        // Every purchase in the list is acknowledged if needed and then consumed, whatever its
        // type; only the first sku is read, and only for the log.
        purchases.forEach { p ->
            val sku = p.skus[0]
            val purchaseToken = p.purchaseToken
            Log.d(logTag, "Register purchase with sku: $sku, token: $purchaseToken")
            if (!p.isAcknowledged)
                billingClientLifecycle.acknowledgePurchase(purchaseToken)
            billingClientLifecycle.consumePurchase(purchaseToken)
        }

        // An empty list is handled silently, as are purchases delivered when no flow was started
        // here, such as on the first observation.
        if (purchases.size > 0 && purchasePending)
        {
            val message = getString(R.string.donation_successful)
            showMessageDialog(message)
            purchasePending = false

        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDonationBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)



        setSupportActionBar(binding.toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = getString(R.string.donation_title)

        setupClickListeners()

        binding.progressBar.isIndeterminate = true
        binding.progressBar.visibility = View.VISIBLE


        // The billing lifecycle object belongs to the application, so its LiveData can already
        // hold values when this activity starts observing.
        billingClientLifecycle = (application as CallNotesApp).billingClientLifecycle
        // Registering it lets it receive this activity's lifecycle events.
        lifecycle.addObserver(billingClientLifecycle)


        // Each observer ignores null values; this activity is the LiveData owner, so updates stop
        // once it is destroyed.
        billingClientLifecycle.purchases.observe(this) { purchases -> purchases?.also { registerPurchases2(it) } }

        // Both product maps feed the same updatePrices, and whichever arrives first hides the
        // progress bar.
        billingClientLifecycle.inappSkuDetailsListLiveData.observe(this) { skuDetailsMap -> skuDetailsMap?.also { updatePrices(it) } }
        billingClientLifecycle.subsSkuDetailsListLiveData.observe(this) { skuSubsDetailsMap -> skuSubsDetailsMap?.also { updatePrices(it) } }

        binding.unsubscribeLink.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.unsubscribe_url)))) }

        Log.d(logTag, "Donation activity start")

        // The resource text holds HTML markup, rendered here into styled text.
        binding.donationText.text = Html.fromHtml(getString(R.string.donation_text))

        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(intent)
                .addOnSuccessListener(this) { pendingDynamicLinkData ->
                    // Get deep link from result (may be null if no link is found)
                    var deepLink: Uri? = null
                    if (pendingDynamicLinkData != null) {
                        deepLink = pendingDynamicLinkData.link
                    }
                }
                .addOnFailureListener(this) { e -> Log.w(logTag, "getDynamicLink:onFailure", e) }


    }

    private fun setupClickListeners() {
        // The type strings match BillingClient.SkuType values; only "subs" is checked, and any
        // other string is treated as a one-time product.
        binding.sku3Btn.setOnClickListener { launchBillingFlow(sku3Usd, "inapp") }
        binding.sku6Btn.setOnClickListener { launchBillingFlow(sku6Usd, "inapp") }
        binding.sku15Btn.setOnClickListener { launchBillingFlow(sku15Usd, "inapp") }
        binding.skuSubs1Btn.setOnClickListener { launchBillingFlow(skuSubs1Usd, "subs") }
    }

    private fun updatePrices(skuDetailsMap: Map<String, SkuDetails>) {

        // Keys other than the four ids are only logged; a map holding just one kind of product
        // updates only that kind's buttons.
        for (entry in skuDetailsMap.entries) {
            Log.d(logTag,"SKU: "+entry.key +" Price: "+entry.value.price)

            when (entry.key)
            {
                sku3Usd -> binding.sku3Btn.text= entry.value.price

                sku6Usd -> binding.sku6Btn.text= entry.value.price

                sku15Usd -> binding.sku15Btn.text= entry.value.price

                skuSubs1Usd -> binding.skuSubs1Btn.text= entry.value.price
            }
        }

        // Runs even for an empty map, so the progress bar can disappear before any price is shown.
        hideProgress()

    }

    fun hideProgress(){
        binding.progressBar.isIndeterminate = false
        binding.progressBar.visibility = View.GONE
    }

    fun launchBillingFlow(SKU: String, type: String) {


        // Nothing happens when the details map has not loaded yet or lacks the id, so an early tap
        // is dropped without feedback.
        if (type == BillingClient.SkuType.SUBS) {
            if (billingClientLifecycle.subsSkuDetailsListLiveData.value != null) {
               if (billingClientLifecycle.subsSkuDetailsListLiveData.value!!.containsKey(SKU)) {
                val yearArray = billingClientLifecycle.subsSkuDetailsListLiveData.value

                Log.d(logTag, "SKU SIZE: "+yearArray?.size)

                val billingParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(billingClientLifecycle.subsSkuDetailsListLiveData.value?.get(SKU)!!)
                    .build()
                // The flow runs asynchronously; its outcome arrives later through the purchases
                // LiveData.
                billingClientLifecycle.launchBillingFlow(this, billingParams)
                val bundle = Bundle()
                bundle.putString("checkout_option", SKU)
                // Logs a standard analytics checkout event tagged with the chosen id.
                mFirebaseAnalytics.logEvent("begin_checkout", bundle)
                purchasePending = true} }
        } else {
            if (billingClientLifecycle.inappSkuDetailsListLiveData.value != null) {
                if (billingClientLifecycle.inappSkuDetailsListLiveData.value!!.containsKey(SKU)) {
                val yearArray = billingClientLifecycle.inappSkuDetailsListLiveData.value

                Log.d(logTag, "SKU SIZE: "+yearArray?.size)
                val billingParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(billingClientLifecycle.inappSkuDetailsListLiveData.value?.get(SKU)!!)
                    .build()
                billingClientLifecycle.launchBillingFlow(this, billingParams)
                purchasePending = true
                val bundle = Bundle()
                bundle.putString("checkout_option", SKU)
                mFirebaseAnalytics.logEvent("begin_checkout", bundle)}
            }
        }

    }




    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow acts like the back button.
        onBackPressed()
        return true
    }


}
