/*
 * Shows a dialog where the user types an email address for one client and, on confirm, passes it
 * to the view model. The caller owns visibility through showDialog and setShowDialog. The dialog
 * closes itself only by calling setShowDialog(false), which happens after a successful add, a
 * cancel or a dismiss request. The typed text and the error flag live in local remembered state.
 */
package com.cybevex.callnotespro.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.AlertDialog
import androidx.compose.material.Icon
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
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

import utils.isValidEmail

@Composable
fun AddEmailDialog(
    clientId: Long,
    showDialog: Boolean,
    setShowDialog: (Boolean) -> Unit,
    noteViewModel: SingleNoteViewModel
) {
    if (showDialog) {
        // This state is remembered inside the if, so it leaves composition whenever the dialog is
        // hidden. Reopening the dialog therefore starts with an empty field and no error.
        val email = remember { mutableStateOf("") }

        // Only a failed confirm sets this flag and the next edit clears it, so the field's error
        // outline stays until the user changes the text.
        val showError = remember { mutableStateOf(false) }

        AlertDialog(
            onDismissRequest = { setShowDialog(false) },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (email.value.isNotEmpty() && email.value.isValidEmail()) {
                            // The check above runs on the text as typed, while the value handed to
                            // addEmail has its surrounding whitespace trimmed.
                            noteViewModel.addEmail(clientId, email.value.trim())
                            setShowDialog(false)
                        } else {
                            // The dialog stays open, so the user can correct the entry without
                            // retyping it.
                            showError.value = true
                        }
                    }
                ) {
                    Text(stringResource(R.string.btn_add))
                }
            },
            modifier = Modifier,
            dismissButton = {
                TextButton(onClick = { setShowDialog(false) }) {
                    Text(stringResource(R.string.btn_cancel))
                }
            },
            text = {
                Column(modifier = Modifier.padding(8.dp)) {
                    Text(
                        text = stringResource(R.string.title_add_email),
                        modifier = Modifier.padding(8.dp),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Row {
                        // Each keystroke replaces the stored text and clears any error shown after
                        // a rejected confirm.
                        OutlinedTextField(
                            value = email.value,
                            onValueChange = {
                                email.value = it
                                if (showError.value) showError.value = false
                            },
                            label = { Text(stringResource(R.string.email)) },
                            leadingIcon = { Icon(Icons.Filled.Email, contentDescription = null) },
                            singleLine = false,
                            isError = showError.value,
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Email,
                                capitalization = KeyboardCapitalization.None
                            ),
                        )
                    }
                }
            }
        )
    }
}
