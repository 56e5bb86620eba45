package util

import android.util.Patterns

object UrlUtils {
    /**
     * True when the whole text is a web address; the scheme may be left out.
     */
    fun isValidUrl(url: String): Boolean = Patterns.WEB_URL.matcher(url).matches()
}
