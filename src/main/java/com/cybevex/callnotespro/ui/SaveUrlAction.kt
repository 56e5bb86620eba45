/*
 * Handles Add in the URL dialog. A non-empty URL that passes UrlUtils.isValidUrl is saved through
 * SingleNoteViewModel.addUrl and the dialog is closed; otherwise isError is set so the field shows
 * an error.
 */
package com.cybevex.callnotespro.ui

import androidx.compose.runtime.MutableState
import com.cybevex.callnotespro.viewmodel.SingleNoteViewModel
import util.UrlUtils

class SaveUrlAction(
    private val url: MutableState<String>,
    private val noteViewModel: SingleNoteViewModel,
    private val contactId: Long,
    private val title: MutableState<String>,
    private val setShowDialog: (Boolean) -> Unit,
    private val isError: MutableState<Boolean>
) {
    fun addUrl() {
        if (url.value.isNotEmpty() && UrlUtils.isValidUrl(url.value)) {
            var urlToAdd = url.value
            
            // Add http:// prefix if no protocol is specified
            if (!urlToAdd.contains("://")) {
                urlToAdd = "http://$urlToAdd"
            }
            
            noteViewModel.addUrl(contactId, urlToAdd.trim(), title.value.trim())
            setShowDialog(false)
        } else {
            isError.value = true
        }
    }
}
