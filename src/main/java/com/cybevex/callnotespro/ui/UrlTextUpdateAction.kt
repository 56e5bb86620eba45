/*
 * Writes each edit of the optional title into the shared title state.
 */
package com.cybevex.callnotespro.ui

import androidx.compose.runtime.MutableState

class UrlTextUpdateAction(private val title: MutableState<String>) {
    fun updateUrlText(it: String) {
        title.value = it
    }
}
