/*
 * Shows a dialog for adding a phone number to a note, plus the helpers that feed its recent-call
 * list. While showDialog is true, the composable holds the typed number and an error flag. The
 * number can be typed, filled from the contact picker, or filled by tapping a recent call listed
 * below the field. Confirming a non-blank number trims it, hands it to the note view model with
 * the client id and asks the caller to close the dialog. A blank number only turns on the field's
 * error state until the next edit.
 */
package com.cybevex.callnotespro.ui

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.IconButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.paging.PagingDataEvent
import androidx.paging.PagingDataPresenter
import com.cybevex.callnotespro.R
import com.cybevex.callnotespro.viewmodel.CallLogViewModel
import com.cybevex.callnotespro.viewmodel.SingleNoteViewModel
import kotlinx.coroutines.flow.collectLatest
import model.CallLogEntry

/**
 * Adds a phone number to the note: typed, taken from a recent call, or picked from the contacts.
 * The caller owns visibility, as with AddEmailDialog.
 */
@Composable
fun PhoneDialog(
    clientId: Long,
    showDialog: Boolean,
    setShowDialog: (Boolean) -> Unit,
    callLogViewModel: CallLogViewModel,
    noteViewModel: SingleNoteViewModel
) {
    if (showDialog) {
        val context = LocalContext.current
        // Remembered inside the showDialog branch, so a reopened dialog starts empty.
        val number = remember { mutableStateOf("") }
        val showError = remember { mutableStateOf(false) }
        // A cancelled pick returns null and leaves the field as it was. So does a contact row from
        // which no number is read.
        val pickContact = rememberLauncherForActivityResult(PickContactContract()) { uri ->
            if (uri != null) {
                readPhoneNumber(context, uri)?.let { number.value = it }
            }
        }
        // Created inside the shown branch, so closing the dialog drops the presenter and cancels
        // its collection. Reopening the dialog loads the calls again.
        val recentCalls = rememberCallLog(callLogViewModel)

        AlertDialog(
            onDismissRequest = { setShowDialog(false) },
            confirmButton = {
                Button(
                    onClick = {
                        if (number.value.isNotBlank()) {
                            // Only the stored value is trimmed: typing " 555 " stores "555" while
                            // the field still shows the spaces.
                            noteViewModel.addPhone(clientId, number.value.trim())
                            setShowDialog(false)
                        } else {
                            // The dialog stays open, and the onValueChange below clears the error
                            // on the next keystroke.
                            showError.value = true
                        }
                    },
                    content = PhoneFormComposables.addButton
                )
            },
            dismissButton = {
                Button(onClick = { setShowDialog(false) }, content = PhoneFormComposables.cancelButton)
            },
            text = {
                Column(modifier = Modifier.padding(8.dp)) {
                    Text(
                        text = stringResource(R.string.title_add_phone),
                        modifier = Modifier.padding(8.dp),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    OutlinedTextField(
                        value = number.value,
                        onValueChange = {
                            number.value = it
                            if (showError.value) showError.value = false
                        },
                        label = PhoneFormComposables.phoneNumberHint,
                        leadingIcon = PhoneFormComposables.phoneIcon,
                        trailingIcon = {
                            IconButton(onClick = { pickContact.launch(null) }, content = PhoneFormComposables.phoneAltIcon)
                        },
                        isError = showError.value,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                    )
                    // Recent calls, newest first; a tap takes the number into the field.
                    LazyColumn(modifier = Modifier.heightIn(max = 200.dp)) {
                        // count is state, so new pages recompose this list. Reading
                        // recentCalls[index] also tells the presenter how far the list has
                        // scrolled.
                        items(recentCalls.count) { index ->
                            val call = recentCalls[index]
                            // The presenter can return null for an index whose item is not loaded,
                            // and such rows are skipped.
                            if (call != null) {
                                // An empty contact name shows only the number, such as "555".
                                // Otherwise the name comes first, as in "name 555".
                                Text(
                                    text = if (call.contactName.isEmpty()) call.number else call.contactName + " " + call.number,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { number.value = call.number }
                                        .padding(8.dp, 6.dp)
                                )
                            }
                        }
                    }
                }
            }
        )
    }
}

/**
 * The call log pages as Compose 1.0 can show them (there is no paging-compose for it): a paging
 * presenter takes the view model's flow, and the loaded count is state, so the list recomposes
 * when a page arrives. Reading an item tells the presenter where the list is, so it loads more.
 */
private class CallLogItems : PagingDataPresenter<CallLogEntry>() {
    /**
     * Starts at 0, so the list stays empty until the first page arrives.
     */
    var count by mutableStateOf(0)

    init {
        // After each update, size is the presenter's current item count, copied into state the
        // list reads.
        addOnPagesUpdatedListener { count = size }
    }

    /**
     * The Compose list reads items by index and recomposes on count, so it needs no per-event
     * updates.
     */
    override suspend fun presentPagingDataEvent(event: PagingDataEvent<CallLogEntry>) {}
}

@Composable
private fun rememberCallLog(callLogViewModel: CallLogViewModel): CallLogItems {
    val items = remember { CallLogItems() }
    // Keyed on the view model, so a different view model restarts both the load and the
    // collection.
    LaunchedEffect(callLogViewModel) {
        callLogViewModel.loadCallLogs()
        // collectLatest cancels the collection of an older PagingData as soon as the flow emits a
        // newer one, so the presenter follows only the latest.
        callLogViewModel.callLogList.collectLatest { items.collectFrom(it) }
    }
    return items
}

/**
 * The number of the phone row the contact picker returned, or null.
 */
private fun readPhoneNumber(context: Context, uri: Uri): String? =
    context.contentResolver.query(uri, arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
