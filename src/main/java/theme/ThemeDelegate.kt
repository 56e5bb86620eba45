package theme

import androidx.appcompat.app.AppCompatDelegate

/**
 * Applies the app theme's night mode to every activity of the app.
 */
object ThemeDelegate {
    fun setNightMode(@AppCompatDelegate.NightMode mode: Int) {
        AppCompatDelegate.setDefaultNightMode(mode)
    }
}
