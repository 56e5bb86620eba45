/*
 * Stores the typed URL text and clears the error from a failed Add as soon as the user edits.
 */
package com.cybevex.callnotespro.ui

import androidx.compose.runtime.MutableState

class UrlTextChangedAction(private val url: MutableState<String>, private val isError: MutableState<Boolean>) {
    fun updateUrl(it: String) {
        url.value = it
        if (isError.value) {
            isError.value = false
        }
    }
}
