/*
 * Application class that, on each process start, sets up logging, schedules the reminder alarm,
 * runs one-time preference migrations, starts remote config and, when a subscription token is
 * stored, schedules periodic cloud sync. Each migration is guarded by a boolean preference that
 * defaults to true, and the migration itself clears that preference with commit(). The color and
 * theme migrations are also limited by the build number stored under "chgloglastversion". Billing
 * and the Microsoft sign-in client are exposed as properties that other code reaches through the
 * application.
 */
package com.cybevex.callnotespro

import android.graphics.Color
import android.util.Log
import androidx.core.graphics.ColorUtils
import androidx.preference.PreferenceManager
import androidx.work.ExistingPeriodicWorkPolicy
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.microsoft.services.msa.LiveAuthClient
import com.cybevex.callnotespro.billing.BillingClientLifecycle
import com.cybevex.callnotespro.sync.cloud.CloudSync
import logging.LogLevel
import logging.Logger

class CallNotesApp : CallNotesAppBase() {

    private var TAG = "CNP-CallNotesApp"

    /**
     * A getter, so every access calls getInstance(this) rather than reading a field held here.
     */
    val billingClientLifecycle: BillingClientLifecycle
        get() = BillingClientLifecycle.getInstance(this)

    /** The Microsoft account sign-in that OneNote sync uses, made on first use. */
    val authClient: LiveAuthClient by lazy { LiveAuthClient(this) }

    override fun onCreate() {

        super.onCreate()

        Logger.setup(this, LogLevel.VERBOSE)

        // Runs on every process start, so the alarm is scheduled again whenever the process is
        // recreated.
        scheduleAlarm(this)

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)

        if (sharedPref.getBoolean("needColorMigration", true)) {
            // Without a stored version, the current build from resources is used, so a fresh
            // install compares its own build number; toInt() needs the string to be all digits.
            val oldversion: String = sharedPref.getString("chgloglastversion", resources.getString(R.string.app_build))!!
            // If the stored version is 192 or higher, needColorMigration stays true and this
            // comparison repeats on each start.
            if (oldversion.toInt() < 192) {
                migrateColorPrefs()
            }
        }

        if (sharedPref.getBoolean("needThemeMigration", true)) {
            val oldversion: String = sharedPref.getString("chgloglastversion", resources.getString(R.string.app_build))!!
            // Same shape with 199; needThemeMigration is only cleared inside migrateThemePrefs.
            if (oldversion.toInt() < 199) {
                migrateThemePrefs()
            }
        }

        if (sharedPref.getBoolean("needMigrateCloudSync", true)) {
            // Has no version check, so it runs on the first start of any install.
            migrateCloudSync()
        }

        // Exceptions thrown while starting remote config are printed and do not stop the token
        // check below.
        try {
            initRemoteConfig()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val premiumUserToken = sharedPref.getString("premiumSubsToken", "")
        // Periodic sync is scheduled only when premiumSubsToken holds a non-empty string; REPLACE
        // is the WorkManager policy that swaps existing unique periodic work for the new request.
        if (!premiumUserToken.isNullOrEmpty()) {
            CloudSync.schedulePeriodicSync(applicationContext, ExistingPeriodicWorkPolicy.REPLACE)
        }

    }

    /**
     * Converts the old string color preferences into ARGB ints stored under keys with an "n"
     * prefix, then clears needColorMigration in the same commit. The background keeps its named
     * color and takes its alpha from transparencyPref. For example, "25" gives (100-25)*255/100 =
     * 19125/100 = 191 after integer division, "0" gives 255 and "100" gives 0.
     */
    private fun migrateColorPrefs() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val color = sharedPref.getString("colorPref", "YELLOW")
        val percent = sharedPref.getString("transparencyPref", "0")
        val result = ((100-percent!!.toInt()) *255)/100
        Log.d(TAG,"percen: $percent result: $result")
        // TRANSPARENT forces alpha 0 whatever transparencyPref says, and an unknown name falls
        // back to the YELLOW color, fully opaque, without using result.
        val parsedColor = when (color) {
            "BLACK" -> ColorUtils.setAlphaComponent(Color.parseColor("#000000"), result)
            "YELLOW" -> ColorUtils.setAlphaComponent(Color.parseColor("#FFC107"), result)
            "WHITE" -> ColorUtils.setAlphaComponent(Color.parseColor("#FFFFFF"), result)
            "BLUE" -> ColorUtils.setAlphaComponent(Color.parseColor("#03A9F4"), result)
            "CYAN" -> ColorUtils.setAlphaComponent(Color.parseColor("#00BCD4"), result)
            "RED" -> ColorUtils.setAlphaComponent(Color.parseColor("#F44336"), result)
            "MAGENTA" -> ColorUtils.setAlphaComponent(Color.parseColor("#E91E63"), result)
            "GREEN" -> ColorUtils.setAlphaComponent(Color.parseColor("#8BC34A"), result)
            "GRAY" -> ColorUtils.setAlphaComponent(Color.parseColor("#9E9E9E"), result)
            "TRANSPARENT" -> ColorUtils.setAlphaComponent(Color.parseColor("#FFC107"), 0)
            else -> Color.parseColor("#FFC107")
        }

        // The button color depends only on the background name and is one of two colors;
        // TRANSPARENT and unknown names get the same one as BLACK.
        val parsedButtonsColor = when (color) {
            "BLACK" -> Color.parseColor("#33B5E5")
            "YELLOW" -> Color.parseColor("#FAFAFA")
            "WHITE" -> Color.parseColor("#33B5E5")
            "BLUE" -> Color.parseColor("#FAFAFA")
            "CYAN" -> Color.parseColor("#FAFAFA")
            "RED" -> Color.parseColor("#33B5E5")
            "MAGENTA" -> Color.parseColor("#33B5E5")
            "GREEN" -> Color.parseColor("#FAFAFA")
            "GRAY" -> Color.parseColor("#FAFAFA")
            "TRANSPARENT" -> Color.parseColor("#33B5E5")
            else -> Color.parseColor("#33B5E5")
        }

        // Each per-field font color falls back to this general font color when its own key is
        // missing, and each stored string must be one that Color.parseColor accepts, or it throws
        // before anything is written.
        val everyColorFont = sharedPref.getString("fontcolorPref", "WHITE")
        val parsedFontColor = Color.parseColor(everyColorFont)
        val fontcolorNotePref = Color.parseColor(sharedPref.getString("fontcolorNotePref", everyColorFont))
        val fontcolorInAppNotePref = Color.parseColor(sharedPref.getString("fontcolorInAppNotePref", everyColorFont))

        val fontcolorCompanyPref = Color.parseColor(sharedPref.getString("fontcolorCompanyPref", everyColorFont))
        val fontcolorTitlePref = Color.parseColor(sharedPref.getString("fontcolorTitlePref", everyColorFont))
        val fontcolorBirthdayPref = Color.parseColor(sharedPref.getString("fontcolorBirthdayPref", everyColorFont))
        val fontcolorGroupPref = Color.parseColor(sharedPref.getString("fontcolorGroupPref", everyColorFont))
        val fontcolorCalendarPref = Color.parseColor(sharedPref.getString("fontcolorCalendarPref", everyColorFont))
        val fontcolorNamePref = Color.parseColor(sharedPref.getString("fontcolorNamePref", everyColorFont))
        val fontcolorLastCallPref = Color.parseColor(sharedPref.getString("fontcolorLastCallPref", everyColorFont))

        val fontcolorNumberTypePref = Color.parseColor(sharedPref.getString("fontcolorNumberTypePref", everyColorFont))
        val fontcolorCallTypePref = Color.parseColor(sharedPref.getString("fontcolorCallTypePref", everyColorFont))
        val fontcolorAddressPref = Color.parseColor(sharedPref.getString("fontcolorAddressPref", everyColorFont))
        val fontcolorEmailPref = Color.parseColor(sharedPref.getString("fontcolorEmailPref", everyColorFont))
        val fontcolorWebsitePref = Color.parseColor(sharedPref.getString("fontcolorWebsitePref", everyColorFont))
        val fontcolorNumberPref = Color.parseColor(sharedPref.getString("fontcolorNumberPref", everyColorFont))
        val fontcolorNicknamePref = Color.parseColor(sharedPref.getString("fontcolorNicknamePref", everyColorFont))
        val fontcolorLocationPref = Color.parseColor(sharedPref.getString("fontcolorLocationPref", everyColorFont))
        val fontcolorCarrierPref = Color.parseColor(sharedPref.getString("fontcolorCarrierPref", everyColorFont))
        val fontcolorRelationPref = Color.parseColor(sharedPref.getString("fontcolorRelationPref", everyColorFont))

        val fontcolorLastCallHistoryTimePref = Color.parseColor(sharedPref.getString("fontcolorLastCallHistoryTimePref", everyColorFont))
        val fontcolorServerNotePref = Color.parseColor(sharedPref.getString("fontcolorServerNotePref", everyColorFont))

        // Nothing is written until every color has parsed; the new keys and the cleared flag then
        // go into a single commit.
        val editor = sharedPref.edit()
        editor.putInt("ncolorPref", parsedColor)
        editor.putInt("nbuttonsColorPref", parsedButtonsColor)
        editor.putInt("nfontcolorPref", parsedFontColor)
        editor.putInt("nfontcolorNotePref", fontcolorNotePref)
        editor.putInt("nfontcolorInAppNotePref", fontcolorInAppNotePref)

        editor.putInt("nfontcolorCompanyPref", fontcolorCompanyPref)
        editor.putInt("nfontcolorTitlePref", fontcolorTitlePref)
        editor.putInt("nfontcolorBirthdayPref", fontcolorBirthdayPref)
        editor.putInt("nfontcolorGroupPref", fontcolorGroupPref)
        editor.putInt("nfontcolorCalendarPref", fontcolorCalendarPref)
        editor.putInt("nfontcolorNamePref", fontcolorNamePref)
        editor.putInt("nfontcolorLastCallPref", fontcolorLastCallPref)

        editor.putInt("nfontcolorNumberTypePref", fontcolorNumberTypePref)
        editor.putInt("nfontcolorCallTypePref", fontcolorCallTypePref)
        editor.putInt("nfontcolorAddressPref", fontcolorAddressPref)
        editor.putInt("nfontcolorEmailPref", fontcolorEmailPref)
        editor.putInt("nfontcolorWebsitePref", fontcolorWebsitePref)
        editor.putInt("nfontcolorNumberPref", fontcolorNumberPref)
        editor.putInt("nfontcolorNicknamePref", fontcolorNicknamePref)
        editor.putInt("nfontcolorLocationPref", fontcolorLocationPref)
        editor.putInt("nfontcolorCarrierPref", fontcolorCarrierPref)
        editor.putInt("nfontcolorRelationPref", fontcolorRelationPref)

        editor.putInt("nfontcolorLastCallHistoryTimePref", fontcolorLastCallHistoryTimePref)
        editor.putInt("nfontcolorServerNotePref", fontcolorServerNotePref)

        editor.putBoolean("needColorMigration", false)
        editor.commit()
    }

    /**
     * Sets prefAppTheme to "dark" only when both prefDayNight and prefAlwaysDayNight are true, and
     * otherwise leaves it as it is; the flag is cleared either way.
     */
    private fun migrateThemePrefs() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = sharedPref.edit()

        if (sharedPref.getBoolean("prefDayNight", false) && sharedPref.getBoolean("prefAlwaysDayNight", false)) {
            editor.putString("prefAppTheme", "dark")
        }

        editor.putBoolean("needThemeMigration", false)
        editor.commit()
    }

    /**
     * The flag is committed before CloudSync.migrate() is called, so a later start does not call
     * migrate again even if this call throws.
     */
    private fun migrateCloudSync() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)

        val editor = sharedPref.edit()

        editor.putBoolean("needMigrateCloudSync", false)
        editor.commit()

        CloudSync.migrate()
    }

    /**
     * setDefaultsAsync and fetchAndActivate both return tasks that are not awaited, so this
     * returns at once and the caller's catch only sees exceptions thrown while starting them.
     */
    private fun initRemoteConfig() {
        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        mFirebaseRemoteConfig.fetchAndActivate()
    }
}
