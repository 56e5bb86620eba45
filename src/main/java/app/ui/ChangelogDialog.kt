/*
 * Shows a changelog dialog from a bundled HTML asset when the app build number is newer than the
 * one last stored in default shared preferences. showChangelog compares the two numbers, builds a
 * Dialog with a WebView and three buttons, and routes link clicks either to the donation screen or
 * to an external viewer. Each button handler stores the current build under the same key before
 * dismissing, so the dialog does not show again for that build.
 */
package app.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import androidx.preference.PreferenceManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.cybevex.callnotespro.DonationActivity
import com.cybevex.callnotespro.R
import java.io.IOException

class ChangelogDialog(val context: Context) {
    /**
     * Assigned in init; the key chgloglastversion holds the last acknowledged build number as a
     * string.
     */
    val preferences: SharedPreferences

    /**
     * Close, donate and rate all record the build and then dismiss; commit writes synchronously,
     * unlike the apply used on first run.
     */
    private fun onCloseClick(buildNumber: String, dialog: Dialog, view: View) {
        val editor = preferences.edit()
        editor.putString("chgloglastversion", buildNumber)
        editor.commit()
        dialog.dismiss()
    }

    private fun onDonateClick(buildNumber: String, dialog: Dialog, view: View) {
        val donateIntent = Intent(context, DonationActivity::class.java)
        context.startActivity(donateIntent)
        val editor = preferences.edit()
        editor.putString("chgloglastversion", buildNumber)
        editor.commit()
        dialog.dismiss()
    }

    private fun onRateClick(buildNumber: String, dialog: Dialog, view: View) {
        try {
            val rateIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.example.callnotespro")
            )
            val flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
            rateIntent.addFlags(flags)
            context.startActivity(rateIntent)
        } catch (e: ActivityNotFoundException) {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.example.callnotespro")
                )
            )
        }
        val editor = preferences.edit()
        editor.putString("chgloglastversion", buildNumber)
        editor.commit()
        dialog.dismiss()
    }

    /**
     * Passing checkHistory as false skips the version check and always shows the dialog, without
     * changing the stored value.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun showChangelog(checkHistory: Boolean = true) {
        val buildNumber = context.resources.getString(R.string.app_build)
        // The default "0" marks a first run. Example: build 120 with stored 118 goes on to the
        // dialog, while stored 120 or 125 returns early. A non-integer value makes parseInt throw
        // NumberFormatException.
        val lastVersion = preferences.getString("chgloglastversion", "0")
        // On first run only the current build is remembered; later the dialog shows for newer builds
        if (checkHistory && (lastVersion == "0" || Integer.parseInt(buildNumber) <= Integer.parseInt(
                lastVersion!!
            ))
        ) {
            if (lastVersion == "0") {
                val editor = preferences.edit()
                editor.putString("chgloglastversion", buildNumber)
                editor.apply()
            }
            return
        }
        // If the asset can't be read, the error is reported to Crashlytics and the dialog still
        // opens with an empty page.
        var html = ""
        try {
            html = context.assets.open("changelog.html").use { it.reader().readText() }
        } catch (e: IOException) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
        val chglogWin = Dialog(context)
        chglogWin.setContentView(R.layout.changelog)
        chglogWin.setTitle(R.string.dialog_changelog)
        chglogWin.setCancelable(true)
        val webView: WebView = chglogWin.findViewById(R.id.webView1)
        val settings = webView.settings
        settings.javaScriptEnabled = true

        // Keeps only the night-mode bits of uiMode; forceDark is set only on API 29 and above.
        val mode: Int =
            context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && mode == Configuration.UI_MODE_NIGHT_YES) {
            settings.forceDark = WebSettings.FORCE_DARK_ON
        }
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Asset URLs load inside the WebView; returning true in the other branches stops
                // the WebView from loading those URLs itself.
                if (url.startsWith("file:///android_asset")) {
                    return false
                }
                if ("donate.vendor.example" == Uri.parse(url).host) {
                    val donateIntent = Intent(context, DonationActivity::class.java)
                    context.startActivity(donateIntent)
                    return true
                }
                // Any other link opens in an external app; a missing handler or any other failure
                // is only logged.
                try {
                    val openLink = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    context.startActivity(openLink)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return true
            }
        }
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        val btn1: Button = chglogWin.findViewById(R.id.buttonClose)
        btn1.setOnClickListener { onCloseClick(buildNumber, chglogWin, it) }

        val btn2: Button = chglogWin.findViewById(R.id.buttonDonate)
        btn2.setOnClickListener { onDonateClick(buildNumber, chglogWin, it) }

        val btn3: Button = chglogWin.findViewById(R.id.buttonRate)
        btn3.setOnClickListener { onRateClick(buildNumber, chglogWin, it) }

        chglogWin.show()
    }

    init {
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
    }
}
