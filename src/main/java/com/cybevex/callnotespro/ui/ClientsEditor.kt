package com.cybevex.callnotespro.ui

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Checkbox
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.cybevex.callnotespro.R
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.notes.NoteRecord
import theme.AppTheme
import java.io.File

@AndroidEntryPoint
class ClientsEditor : Fragment() {
    val TAG = "ClientsEditor"

    /**
     * Scoped to the host activity, so other fragments of that activity share this instance and it
     * outlives this fragment's view.
     */
    private val vmNote: NoteViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = ComposeView(requireContext()).apply {
        setContent {
            AppTheme {
                // The holder is captured once; changes reach the sheet because its value is read
                // on every recomposition.
                val note = remember { vmNote.note }
                val entries = remember { vmNote.entries }
                renderBottomSheet(note.value, entries)
            }
        }
    }

    /**
     * Returns before the file is written, so the caller cannot rely on the file existing yet; the
     * write is cancelled if the fragment's lifecycle ends.
     */
    fun shareClientVCard(vcardPath: String, vcardString: String) {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // The parent directories must exist first, or the write throws; mkdirs returning
                // false for an existing directory is ignored.
                File(vcardPath).parentFile.mkdirs()
                File(vcardPath).writeText(vcardString)
            }
        }
    }

    @Composable
    private fun renderBottomSheet(note: NoteRecord, entries: SnapshotStateList<*>) {
        Column {
            ColorRow(note)
        }
    }

    @Composable
    private fun ColorRow(note: NoteRecord) {
        LazyRow {
            // One button per NoteColor in declaration order; if note.color matches no
            // string_value, none is selected.
            items(NoteColor.values()) { color ->
                ColorItem(
                    Modifier.defaultMinSize(),
                    color,
                    isSelected = {
                        Log.d(TAG, "color: ${note.color}")
                        // the color stored in the note, matched by its string value
                        it == NoteColor.values().firstOrNull { value -> value.string_value == note.color }
                    },
                    onSelect = {
                        vmNote.updateNote(note.copy(color = it.string_value))
                    }
                )
            }
        }
    }

    @Composable
    private fun ColorItem(
        modifier: Modifier,
        color: NoteColor,
        isSelected: (NoteColor) -> Boolean,
        onSelect: (NoteColor) -> Unit
    ) {
        RadioButton(
            selected = isSelected(color),
            onClick = { onSelect(color) },
            modifier = modifier
        )
    }

    @Composable
    fun EditorMenu(
        expanded: Boolean,
        onDismissRequest: () -> Unit,
        note: NoteRecord,
        onEdit: () -> Unit,
        onShare: () -> Unit,
        onCopy: () -> Unit,
        onPrivateNoteClick: () -> Unit,
        onDelete: () -> Unit
    ) {
        // Items do not close the menu; the caller owns expanded and must reset it itself.
        DropdownMenu(expanded = expanded, onDismissRequest = onDismissRequest) {
            DropdownMenuItem(onClick = onEdit) { Text(stringResource(R.string.edit)) }
            DropdownMenuItem(onClick = onShare) { Text(stringResource(R.string.share)) }
            DropdownMenuItem(onClick = onCopy) { Text(stringResource(R.string.copy)) }
            DropdownMenuItem(onClick = onDelete) { Text(stringResource(R.string.delete)) }
            DropdownMenuItem(onClick = onPrivateNoteClick) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.private_note))
                    // The checkbox only mirrors note.privateNote; changing it is left to
                    // onPrivateNoteClick.
                    Checkbox(
                        checked = note.privateNote,
                        onCheckedChange = { },
                        modifier = Modifier.padding(start = 4.dp, end = 4.dp)
                    )
                }
            }
        }
    }

    /**
     * Each item passes true to its callback and then closes the menu.
     */
    @Composable
    fun ShareMenu(
        onShareText: (Boolean) -> Unit,
        onShareVCard: (Boolean) -> Unit,
        onShareFile: (Boolean) -> Unit
    ) {
        // Kept across recompositions but not saved, so the menu starts closed after the view is
        // recreated.
        var expanded by remember { mutableStateOf(false) }
        IconButton(onClick = { expanded = true }) {
            Icon(Icons.Filled.MoreVert, contentDescription = null)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            DropdownMenuItem(onClick = {
                onShareText(true)
                expanded = false
            }) { Text(stringResource(R.string.share_text)) }
            DropdownMenuItem(onClick = {
                onShareVCard(true)
                expanded = false
            }) { Text(stringResource(R.string.share_vcard)) }
            DropdownMenuItem(onClick = {
                onShareFile(true)
                expanded = false
            }) { Text(stringResource(R.string.share_file)) }
        }
    }
}
