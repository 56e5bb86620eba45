/*
 * Shows a dialog, while showDialog is true, where the user enters a URL and an optional title for
 * the contact contactId. The two field values and an error flag are kept in remembered state and
 * shared with three small action objects. Typing updates the state and clears the error. Add
 * either validates the URL and hands it to SingleNoteViewModel.addUrl, or sets the error flag.
 * Cancel or dismissal calls setShowDialog(false). Hiding the dialog removes this state from
 * composition, so reopening starts with empty fields.
 */
package com.cybevex.callnotespro.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cybevex.callnotespro.R
import com.cybevex.callnotespro.viewmodel.SingleNoteViewModel

@Composable
fun AddUrlDialog(
    contactId: Long,
    showDialog: Boolean,
    setShowDialog: (Boolean) -> Unit,
    noteViewModel: SingleNoteViewModel
) {
    if (showDialog) {
        // These values are created inside the showDialog branch, so they are dropped when the
        // dialog closes and start again as empty or false when it reopens.
        val url = remember { mutableStateOf(value = "") }
        val title = remember { mutableStateOf(value = "") }
        val isError = remember { mutableStateOf(value = false) }
        // Keyed on setShowDialog, so the same action is reused across recompositions until the
        // caller passes a different callback.
        val closeDialogAction = remember(setShowDialog) { CloseDialogAction(setShowDialog) }
        // Rebuilt on every recomposition without remember; it holds the same MutableState objects,
        // so it reads their current values when Add is clicked.
        val saveUrlAction = SaveUrlAction(url, noteViewModel, contactId, title, setShowDialog, isError)
        AlertDialog(
            onDismissRequest = closeDialogAction::close,
            confirmButton = {
                Button(
                    onClick = saveUrlAction::addUrl,
                    content = UrlFormComposables.addButton
                )
            },
            dismissButton = {
                Button(
                    onClick = closeDialogAction::close,
                    content = UrlFormComposables.cancelButton
                )
            },
            text = {
                val updateUrlAction = remember(url, isError) { UrlTextChangedAction(url, isError) }
                val updateUrlTextAction = remember(title) { UrlTextUpdateAction(title) }
                Column(modifier = Modifier.padding(8.dp)) {
                    Text(
                        text = stringResource(id = R.string.title_add_url),
                        modifier = Modifier.padding(8.dp),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Row {
                        // Shows an error outline while a failed Add has set isError; the Uri
                        // keyboard type only changes the soft keyboard, and validation happens in
                        // SaveUrlAction.
                        OutlinedTextField(
                            value = url.value,
                            onValueChange = updateUrlAction::updateUrl,
                            label = UrlFormComposables.urlLabel,
                            placeholder = UrlFormComposables.exampleUrl,
                            leadingIcon = UrlFormComposables.webIcon,
                            isError = isError.value,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri)
                        )
                    }
                    Row {
                        OutlinedTextField(
                            value = title.value,
                            onValueChange = updateUrlTextAction::updateUrlText,
                            label = UrlFormComposables.titleOptionalLabel,
                            keyboardOptions = KeyboardOptions(
                                capitalization = KeyboardCapitalization.Sentences,
                                keyboardType = KeyboardType.Text
                            )
                        )
                    }
                }
            }
        )
    }
}
