/*
 * Supplies the welcome library's activity with a two-page first-run tour, one page on notes and
 * one on reminders, both drawn with the same ic_welcome image and each with its own title and text
 * strings.
 */
package com.cybevex.callnotespro.welcome

import com.cybevex.callnotespro.R
import com.stephentuso.welcome.BasicPage
import com.stephentuso.welcome.WelcomeActivity
import com.stephentuso.welcome.WelcomeConfiguration

/**
 * The first-run welcome: what the app does during a call, and the reminders.
 */
class MyWelcomeActivity : WelcomeActivity() {

    override fun createConfiguration(): WelcomeConfiguration {
        return WelcomeConfiguration.Builder(this)
            .page(BasicPage(R.drawable.ic_welcome, getString(R.string.welcome_title_notes), getString(R.string.welcome_text_notes)))
            .page(BasicPage(R.drawable.ic_welcome, getString(R.string.welcome_title_reminders), getString(R.string.welcome_text_reminders)))
            .build()
    }
}
