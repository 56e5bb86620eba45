/*
 * Runs the cloud sync settings screen: the sign-in/out entry, manual sync, the subscription
 * screen, the FAQ page and the last-sync summary. onCreatePreferences inflates the XML and stores
 * the host in SettingsListenerHolder. It then looks up the preferences, fills in the summary and
 * account state, and registers a Firebase auth listener that onDestroy removes. updateAccountState
 * is where the account entry is retitled, its click handler switches between sign-in and sign-out,
 * the sync entry is enabled or disabled, and periodic work is scheduled or cancelled. Sign-in
 * first shows a terms dialog, whose accept button logs an analytics event and hands off to the
 * host's signInCloud.
 */
package com.cybevex.callnotespro.settings

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.text.method.LinkMovementMethod
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.text.HtmlCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.work.ExistingPeriodicWorkPolicy

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.cybevex.callnotespro.R
import com.cybevex.callnotespro.sync.cloud.CloudSubsActivity
import com.cybevex.callnotespro.sync.cloud.CloudSync

import java.util.Calendar

class SettingsCloudFragment : PreferenceFragmentCompat() {

    /**
     * This stays null until onCreatePreferences finds it, or stays null for good if the key is
     * missing from the XML. For that reason every use goes through ?.
     */
    var syncNowPref: Preference? = null
        private set
    private var subsMgtPref: Preference? = null
    var cloudPref: Preference? = null
        private set

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Both are lazy and need an attached context on first read. cloudPrefs is a separate
     * "cnpcloud" file that holds lastSyncCloud.
     */
    val prefs: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(requireContext()) }
    val cloudPrefs: SharedPreferences by lazy { (context as Context).getSharedPreferences("cnpcloud", Context.MODE_PRIVATE) }

    var firebaseAuth: FirebaseAuth = Firebase.auth
        private set
    /**
     * A single listener object, so the exact instance added in onCreatePreferences can be removed
     * in onDestroy.
     */
    private val authListener = FirebaseAuth.AuthStateListener { auth -> onAuthStateChanged(auth) }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.prefs_cloud, rootKey)

        if (context !is SettingsInterface) {
            throw RuntimeException("SettingsExportFragment must implement SettingsInterface")
        }

        // The host is kept in the holder rather than a field, and onLoginConfirmed and signOut
        // fetch it from there.
        SettingsListenerHolder.setListener(context as SettingsInterface)

        firebaseAnalytics = Firebase.analytics

        syncNowPref = findPreference("pref_key_cloud_syncnow")
        cloudPref = findPreference("pref_key_cloud")

        syncNowPref?.setOnPreferenceClickListener { syncNow(it) }

        subsMgtPref = findPreference("pref_key_cloud_subs_mgt")
        subsMgtPref?.setOnPreferenceClickListener { openSubscriptions(it) }

        val faq = findPreference<Preference>("pref_key_cloud_faq")
        faq?.setOnPreferenceClickListener { openFaq(it) }

        // This runs after both preferences are looked up, because both updates write to them
        // through ?.
        updateLastSyncSummary()
        updateAccountState()

        // Registered last, so account changes from here on keep the screen in step without another
        // manual refresh.
        firebaseAuth.addAuthStateListener(authListener)
    }

    override fun onDestroy() {
        // Unregistering stops Firebase calling back into a destroyed fragment.
        firebaseAuth.removeAuthStateListener(authListener)
        super.onDestroy()
    }

    private fun syncNow(preference: Preference): Boolean {
        // context is null once the fragment is detached, so enqueueManualSync may receive null.
        CloudSync.enqueueManualSync(context?.applicationContext)
        return true
    }

    private fun openSubscriptions(preference: Preference): Boolean {
        startActivity(Intent(activity, CloudSubsActivity::class.java))
        return true
    }

    private fun openFaq(preference: Preference): Boolean {
        val customTabsIntent = CustomTabsIntent.Builder().build()
        customTabsIntent.launchUrl(requireContext(), Uri.parse(getString(R.string.cloud_faq_url)))
        return true
    }

    private fun onAuthStateChanged(auth: FirebaseAuth) {
        updateAccountState()
    }

    /**
     * findViewById on the message can only run after show(), when the dialog's views exist.
     * LinkMovementMethod makes the links in the HTML terms clickable.
     */
    private fun showLoginDialog() {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setMessage(HtmlCompat.fromHtml(getString(R.string.tosAlert), HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.btnAccept)) { dialog, boton -> onLoginConfirmed(dialog, boton) }
                .setNegativeButton(getString(R.string.dialog_btn_cancel)) { dialog, boton -> onLoginCancelled(dialog, boton) }

        val dialog = builder.create()
        dialog.show()
        val message = dialog.findViewById<TextView>(android.R.id.message)
        message?.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Logs a LOGIN event tagged "cloud_login" before the host starts the actual sign-in.
     */
    private fun onLoginConfirmed(dialog: DialogInterface, boton: Int) {
        val bundle = ParametersBuilder()
        bundle.param(FirebaseAnalytics.Param.ITEM_NAME, "cloud_login")
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle.bundle)
        SettingsListenerHolder.getListener().signInCloud()
    }

    private fun onLoginCancelled(dialog: DialogInterface, boton: Int) {
        dialog.cancel()
    }

    private fun updateAccountState() {
        // Auth callbacks can arrive while the fragment is detached, and getString would then
        // throw, so nothing is updated without a context.
        if (context != null) {

            val user = firebaseAuth.currentUser
            if (user != null) {
                // signed in
                cloudPref?.setTitle(getString(R.string.signOut))
                cloudPref?.setOnPreferenceClickListener { signOut(it) }
                syncNowPref?.setEnabled(true)

                // Periodic sync is scheduled only for a signed-in user with a non-empty stored
                // premiumSubsToken. KEEP leaves an existing schedule untouched, so repeated auth
                // callbacks do not restart its period.
                val userToken = prefs.getString("premiumSubsToken", "")
                if (!userToken.isNullOrEmpty()) {
                    val mContext = context
                    if (mContext != null) {
                        val ctx: Context? = mContext.applicationContext
                        if (ctx != null) CloudSync.schedulePeriodicSync(ctx, ExistingPeriodicWorkPolicy.KEEP)
                    }
                }
            } else {
                // signed out
                cloudPref?.setTitle(getString(R.string.signIn))
                cloudPref?.setOnPreferenceClickListener { signIn(it) }
                syncNowPref?.setEnabled(false)
                // Signing out in any way lands here and cancels the scheduled sync work.
                CloudSync.cancelScheduledWork()
            }

        }

    }

    private fun signOut(preference: Preference): Boolean {
        // Firebase sign-out also fires the auth listener, which retitles the entry and cancels
        // work again; the cancel below takes effect immediately.
        firebaseAuth.signOut()
        SettingsListenerHolder.getListener().signOutCloud()
        CloudSync.cancelScheduledWork()
        return true
    }

    private fun signIn(preference: Preference): Boolean {
        showLoginDialog()
        return true
    }

    /**
     * lastSyncCloud stores epoch milliseconds as text, and "0" means never synced. A value from
     * three hours ago shows the last-sync label followed by something like "3 hours ago"; "0"
     * shows the never string. Text that is not a number makes Long.valueOf throw.
     */
    private fun updateLastSyncSummary() {
        val calendar = Calendar.getInstance()
        val sync_last_cloud = cloudPrefs.getString("lastSyncCloud", "0")!!
        calendar.timeInMillis = java.lang.Long.valueOf(sync_last_cloud)
        val relativeTimestamp: String = if (sync_last_cloud != "0")
            getString(R.string.evernote_last_sync) +
                    DateUtils.getRelativeTimeSpanString(calendar.timeInMillis)
        else
            getString(R.string.evernote_last_sync) +
                    getString(R.string.sync_str_never)

        syncNowPref?.setSummary(relativeTimestamp)
    }

}
