package com.cybevex.callnotespro

/**
 * A tab's list, brought back to its first row when its tab is selected.
 */
interface ScrollToTopCallback {
    fun scrollToTop()
}
