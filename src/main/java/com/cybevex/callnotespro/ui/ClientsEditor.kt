/*
 * Shows and edits one client record: name, company and title, the contact rows (phone, email and
 * URL), a free-text note, and the pinned, private and color flags. All of this state lives in
 * SingleNoteViewModel (noteState, pendingContacts, noteText, showContactInfo). The composables
 * read it and write it back through updateNoteState or direct property sets. Top-bar actions and
 * long-press menus call private helpers that show AlertDialogs, fire Android intents, or launch
 * coroutines on the activity's own Main+job scope for IO work such as tags, deletion and vCard
 * sharing. Leaving through back saves the client and sends an update broadcast.
 */
package com.cybevex.callnotespro.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.text.format.DateUtils
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Card
import androidx.compose.material.Checkbox
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.RadioButton
import androidx.compose.material.RadioButtonDefaults
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextField
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.preference.PreferenceManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.cybevex.callnotespro.R
import com.cybevex.callnotespro.TagsDialogFragment
import com.cybevex.callnotespro.viewmodel.CallLogViewModel
import com.cybevex.callnotespro.viewmodel.SingleNoteViewModel
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.notes.ContactData
import app.notes.NoteRecord
import app.notes.NoteTagRepository
import java.io.File
import java.util.ArrayList
import java.util.Date
import javax.inject.Inject
import kotlin.coroutines.CoroutineContext

/**
 * The activity is its own CoroutineScope, so a bare launch in any helper runs on the main thread
 * as a child of job. Hilt fills mRepository during super.onCreate, before onCreate's own body
 * runs.
 */
@OptIn(ExperimentalMaterialApi::class, ExperimentalFoundationApi::class, ExperimentalAnimationApi::class)
@AndroidEntryPoint
class ClientsEditor : ClientsEditorBase(), CoroutineScope {
    /**
     * Created in onCreate before the first launch. coroutineContext reads it, so launching before
     * onCreate would throw an UninitializedPropertyAccessException.
     */
    lateinit var job: Job

    /**
     * Holds the default shared preferences, assigned in onCreate. sendVCard reads
     * "prefSendvCardAsText" from it to choose between text and file sharing.
     */
    lateinit var preferences: SharedPreferences

    @Inject
    lateinit var mRepository: NoteTagRepository

    val crashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()

    /**
     * -1 means the record opened here has no stored id yet. It comes from the "INAPP_CONTACT_ID"
     * extra. It decides whether tagsEditor saves first, and whether the contact block starts in
     * edit mode.
     */
    private var contactId: Long = -1L
    var tag: String = "CNP-ClientEditor"
    /**
     * Both view models are scoped to this activity, so they outlive configuration changes while
     * this class's plain fields do not.
     */
    val noteViewModel: SingleNoteViewModel by viewModels()
    private val callLogViewModel: CallLogViewModel by viewModels()

    /**
     * Main plus job: coroutines start on the UI thread and use withContext(Dispatchers.IO) for
     * blocking work. Code after each withContext resumes on Main.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    // Функция для показа меню контакта (копировать / удалить)
    private fun showContactMenu(value: ContactData) {
        // Long-press menu for a single contact row. The order of menuItems must match the indexes
        // handled in handleContextAction: 0 copies, 1 deletes.
        val builder = AlertDialog.Builder(this)
        val menuItems = arrayOf(
            getString(R.string.menu_copy),
            getString(R.string.menu_delete)
        )

        // Cancelable, so back or an outside tap closes the list without any action. Picking an
        // item hands its position to handleContextAction.
        builder
            .setCancelable(true)
            .setItems(menuItems) { dialogInterface, i ->
                handleContextAction(value, dialogInterface, i)
            }

        val dialog = builder.create()
        dialog.show()
    }

    // Функция для обработки меню
    private fun handleContextAction(value: ContactData, dialogInterface: DialogInterface, index: Int) {
        // index is the position in menuItems. Any other value falls through and does nothing.
        when (index) {
            0 -> {
                val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                // Only dataValue goes to the clipboard, untrimmed. "Copied Text" is just the
                // clip's label.
                val clip = ClipData.newPlainText("Copied Text", value.dataValue)
                clipboard.setPrimaryClip(clip)
            }

            1 -> {
                // Deletion is not immediate; it goes through a second, non-cancelable confirmation
                // dialog.
                confirmContactDelete(value)
            }
        }
    }

    // Функция для оповещения об обновлении контакта
    private fun broadcastContactUpdated() {
        try {
            // The broadcast carries status "contact_updated" so receivers can refresh. Any
            // exception is swallowed so that onBackPressed still goes on to close the screen.
            val intent = Intent("com.example.callnotespro.update")
                .putExtra("status", "contact_updated")
            sendBroadcast(intent)
        } catch (e: Exception) { }
    }

    private fun openUri(url: String) {
        // Uri.parse does not validate the string. A missing handler surfaces as an exception,
        // which is shown to the user as a toast.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        try {
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, e.localizedMessage, Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    private fun insertContact(value: NoteRecord, contactData: ArrayList<ContactData>) {
        // Opens the system "insert contact" screen prefilled with this record; the user still
        // confirms there. Nothing is written to the contacts provider from this code.
        val intent = Intent(ContactsContract.Intents.Insert.ACTION)
        intent.type = ContactsContract.RawContacts.CONTENT_TYPE

        // Only rows whose dataType is exactly "phone" are sent. Email and URL rows are not passed
        // to the form.
        for (contact in contactData) {
            if (contact.dataType == "phone") {
                intent.putExtra(
                    ContactsContract.Intents.Insert.PHONE,
                    contact.dataValue.trim()
                )
            }
        }

        // Empty fields are skipped so the form keeps those fields blank. Non-empty values are
        // trimmed before being put in the intent.
        if (value.name.isNotEmpty()) {
            intent.putExtra(
                ContactsContract.Intents.Insert.NAME,
                value.name.trim()
            )
        }

        if (value.company.isNotEmpty()) {
            intent.putExtra(
                ContactsContract.Intents.Insert.COMPANY,
                value.company.trim()
            )
        }

        if (value.title.isNotEmpty()) {
            intent.putExtra(
                ContactsContract.Intents.Insert.JOB_TITLE,
                value.title.trim()
            )
        }

        // If no app handles the insert action, the failure is only printed; the user sees nothing.
        try {
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Функция для формирования и отправки vCard
    private fun sendVCard(value: NoteRecord, contactData: ArrayList<ContactData>) {
        // The preference defaults to false, which means the vCard is shared as a file.
        // shareClientVCard runs inside a coroutine on this activity's scope.
        val isText: Boolean = preferences.getBoolean("prefSendvCardAsText", false)
        launch {
            shareClientVCard(this@ClientsEditor, value, contactData, isText)
        }
    }

    // Shares the note as text, or as a vCard file
    private fun shareNote(value: NoteRecord, asText: Boolean) {
        // Same path as sendVCard, but the caller picks text or file instead of the preference.
        // pendingContacts is copied into a new ArrayList first, so later edits to the snapshot
        // list do not change what is being shared.
        launch {
            shareClientVCard(this@ClientsEditor, value, ArrayList(noteViewModel.pendingContacts), asText)
        }
    }

    // Функция для открытия окна выбора тега
    private suspend fun showTagEditor() {
        // The tag lookup runs on IO and the dialog is shown back on Main. It uses the view model's
        // contactId, not this activity's field, so it sees an id assigned by a prior save.
        val tagsWithStatus = withContext(Dispatchers.IO) {
            mRepository.getTagSelections(noteViewModel.contactId)
        }
        TagsDialogFragment(tagsWithStatus, noteViewModel.contactId).show(supportFragmentManager, "tags_editor")
    }

    // Функция для инициации обновления тегов; новую запись сначала сохраняет
    fun tagsEditor() {
        // For a record opened without an id, saveClientBlocking runs on IO before the tag dialog
        // opens. The dialog then looks up tags for the id the view model holds after that save.
        launch {
            if (contactId != -1L) {
                showTagEditor()
            } else {
                withContext(Dispatchers.IO) {
                    noteViewModel.saveClientBlocking()
                }
                showTagEditor()
            }
        }
    }

    private fun dialNumber(value: String) {
        // ACTION_DIAL only opens the dialer with the number filled in; the user places the call.
        // The number is trimmed and prefixed with "tel:".
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = (Uri.parse("tel:" + value.trim()))
        try {
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            // A failure to open the dialer is also sent to Crashlytics as a non-fatal exception.
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    private fun confirmContactDelete(value: ContactData) {
        val builder = AlertDialog.Builder(this)
        // Not cancelable, so the user has to pick Yes or No. Yes removes the row through the view
        // model; No just cancels the dialog.
        builder
            .setTitle(resources.getString(R.string.dialog_delete))
            .setCancelable(false)
            .setPositiveButton(resources.getString(R.string.btnYes)) { dialog, id ->
                deleteContact(value, dialog, id)
            }
            .setNegativeButton(resources.getString(R.string.btnNo)) { dialog, id ->
                dismissDialog(dialog, id)
            }

        val dialog = builder.create()
        dialog.show()
    }

    private fun deleteContact(value: ContactData, dialog: DialogInterface, id: Int) {
        // Removal goes only through the view model. dialog and id are not used here; the dialog
        // closes on its own once the button is pressed.
        noteViewModel.removeContactData(value)
    }

    private fun dismissDialog(dialog: DialogInterface, id: Int) {
        dialog.cancel()
    }

    private fun deleteNote() {
        // Confirmation for deleting the whole note. Like the contact dialog, it cannot be
        // dismissed without choosing a button.
        val builder = AlertDialog.Builder(this)
        builder
            .setTitle(resources.getString(R.string.dialog_delete))
            .setCancelable(false)
            .setPositiveButton(resources.getString(R.string.btnYes)) { dialog, _ ->
                deleteNoteAndFinish(dialog)
            }
            .setNegativeButton(resources.getString(R.string.btnNo)) { dialog, id ->
                cancelDialog(dialog, id)
            }

        val dialog = builder.create()
        dialog.show()
    }

    private fun deleteNoteAndFinish(dialog: DialogInterface) {
        // finish runs only after the delete on IO returns, on the main thread. Because
        // onBackPressed is not called on this path, the deleted record is not saved again.
        launch {
            withContext(Dispatchers.IO) {
                noteViewModel.deleteNote()
            }
            finish()
        }
    }

    private fun cancelDialog(dialog: DialogInterface, id: Int) {
        dialog.cancel()
    }

    override fun onBackPressed() {
        // Order matters: the record is saved and the broadcast is sent before super closes the
        // activity. The top-bar arrow calls this method too, so both exits save.
        noteViewModel.saveClient()
        broadcastContactUpdated()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // super first, so Hilt injection is done. Then preferences and job are set, because launch
        // below needs job through coroutineContext.
        super.onCreate(savedInstanceState)
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        job = Job()
        // A missing extra gives -1, which marks a new record.
        contactId = intent?.getLongExtra("INAPP_CONTACT_ID", -1L)!!
        launch {
            setContent {
                // noteState.value is read inside the content lambda, so each recomposition of that
                // lambda passes the current record down.
                renderContact(noteViewModel.noteState.value, noteViewModel.pendingContacts)
            }
        }
    }

    // Экран с нижней панелью выбора цвета заметки
    @Composable
    private fun renderContact(
        noteData: NoteRecord,
        contactData: SnapshotStateList<ContactData>
    ) {
        // The sheet starts hidden and opens only from the "Color" menu item. It lists NoteColor
        // entries in declaration order.
        val bottomSheetState = rememberModalBottomSheetState(ModalBottomSheetValue.Hidden)

        ModalBottomSheetLayout(
            sheetContent = {
                LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    // An entry is selected when its value equals the record's color. Picking one
                    // stores a copy of the record with that color; the sheet itself stays open.
                    items(NoteColor.values()) { color ->
                        renderColorOption(
                            color = color,
                            isSelected = { it.value == noteData.color },
                            onSelect = { noteViewModel.updateNoteState(noteData.copy(color = it.value)) }
                        )
                    }
                }
            },
            sheetState = bottomSheetState,
            content = { renderScaffold(bottomSheetState, noteData, contactData) }
        )
    }

    @Composable
    fun renderScaffold(
        bottomSheetState: ModalBottomSheetState,
        noteData: NoteRecord,
        contactData: SnapshotStateList<ContactData>
    ) {
        // The top bar gets the sheet state so its Color action can open the sheet. The body gets
        // the contact list and the record.
        Scaffold(
            topBar = { renderTopBar(noteData, bottomSheetState) },
            content = { renderNoteContent(contactData, noteData) }
        )
    }

    @Composable
    fun renderTopBar(
        noteData: NoteRecord,
        bottomSheetState: ModalBottomSheetState
    ) {
        // showMenu is local composition state for the overflow menu. scope is needed because
        // bottomSheetState.show() is a suspend call and cannot run directly in a click handler.
        var showMenu by remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()

        TopAppBar(
            title = { Text(text = stringResource(id = R.string.app_name)) },
            navigationIcon = {
                IconButton(onClick = { onBackPressed() }) {
                    Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = null)
                }
            },
            actions = {
                Box {
                    Row {
                        // Toggling pinned stores a copy of the record. The icon is a filled heart
                        // while pinned and an outlined heart otherwise.
                        IconButton(onClick = {
                            noteViewModel.updateNoteState(noteData.copy(pinned = !noteData.pinned))
                        }) {
                            Icon(
                                imageVector = if (noteData.pinned) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                                contentDescription = null
                            )
                        }
                        IconButton(onClick = { tagsEditor() }) {
                            Icon(imageVector = Icons.Filled.List, contentDescription = null)
                        }
                        IconButton(onClick = { deleteNote() }) {
                            Icon(imageVector = Icons.Filled.Delete, contentDescription = null)
                        }
                        // ShareMenu passes a Boolean to each callback, but these lambdas ignore
                        // it: text and file call shareNote with fixed true and false, and vCard
                        // defers to the preference.
                        ShareMenu(
                            onShareText = { shareNote(noteData, true) },
                            onShareVCard = { sendVCard(noteData, ArrayList(noteViewModel.pendingContacts)) },
                            onShareFile = { shareNote(noteData, false) }
                        )
                        IconButton(onClick = { showMenu = true }) {
                            Icon(imageVector = Icons.Filled.MoreVert, contentDescription = null)
                        }
                    }
                    // Every item except the private toggle sets showMenu to false before acting.
                    // The private toggle leaves the menu open so its checkbox can be seen
                    // flipping.
                    renderMenu(
                        expanded = showMenu,
                        noteData = noteData,
                        onDismiss = { showMenu = false },
                        onAddToContacts = {
                            showMenu = false
                            insertContact(noteData, ArrayList(noteViewModel.pendingContacts))
                        },
                        onEditTags = {
                            showMenu = false
                            tagsEditor()
                        },
                        onDelete = {
                            showMenu = false
                            deleteNote()
                        },
                        onSendVCard = {
                            showMenu = false
                            sendVCard(noteData, ArrayList(noteViewModel.pendingContacts))
                        },
                        onChangeColor = {
                            showMenu = false
                            scope.launch { bottomSheetState.show() }
                        },
                        onPrivateNoteClick = {
                            noteViewModel.updateNoteState(noteData.copy(privateNote = !noteData.privateNote))
                        }
                    )
                }
            },
            backgroundColor = colorResource(id = R.color.colorTabBackground)
        )
    }

    @Composable
    private fun renderMenu(
        expanded: Boolean,
        noteData: NoteRecord,
        onDismiss: () -> Unit,
        onAddToContacts: () -> Unit,
        onEditTags: () -> Unit,
        onDelete: () -> Unit,
        onSendVCard: () -> Unit,
        onChangeColor: () -> Unit,
        onPrivateNoteClick: () -> Unit
    ) {
        // The menu is fully controlled by the caller. expanded and every action come in as
        // parameters, and onDismiss must clear the caller's flag.
        DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
            DropdownMenuItem(onClick = onAddToContacts) { Text(text = "Add to contacts") }
            DropdownMenuItem(onClick = onEditTags) { Text(text = "Tags") }
            DropdownMenuItem(onClick = onDelete) { Text(text = stringResource(id = R.string.menu_delete)) }
            DropdownMenuItem(onClick = onSendVCard) { Text(text = "Send vCard") }
            DropdownMenuItem(onClick = onChangeColor) { Text(text = "Color") }
            // Does not close the menu, so the checkbox shows the change.
            DropdownMenuItem(onClick = onPrivateNoteClick) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.private_note))
                    // onCheckedChange = null makes the checkbox display-only, so the click is
                    // handled by the surrounding item and its onPrivateNoteClick.
                    Checkbox(
                        checked = noteData.privateNote,
                        onCheckedChange = null,
                        modifier = Modifier.padding(start = 4.dp, end = 4.dp)
                    )
                }
            }
        }
    }

    @Composable
    fun ShareMenu(
        onShareText: (Boolean) -> Unit,
        onShareVCard: (Boolean) -> Unit,
        onShareFile: (Boolean) -> Unit
    ) {
        // Keeps its own open state, separate from the overflow menu. Each item invokes its
        // callback with true, then closes the menu.
        var expanded by remember { mutableStateOf(false) }
        IconButton(onClick = { expanded = true }) {
            Icon(Icons.Filled.Share, contentDescription = null)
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

    @Composable
    private fun renderColorOption(
        modifier: Modifier = Modifier,
        color: NoteColor,
        isSelected: (NoteColor) -> Boolean,
        onSelect: (NoteColor) -> Unit
    ) {
        // The same color is used for both the selected and unselected states, so the ring always
        // shows the note color. Only the inner dot marks the current choice. toColor picks the
        // shade for a dark or light theme.
        val isDarkTheme = !MaterialTheme.colors.isLight
        RadioButton(
            selected = isSelected(color),
            onClick = { onSelect(color) },
            modifier = modifier.padding(10.dp, 5.dp),
            colors = RadioButtonDefaults.colors(
                selectedColor = color.toColor(isDarkTheme),
                unselectedColor = color.toColor(isDarkTheme)
            )
        )
        // Only the Default entry gets a text label; every other entry is shown as a bare colored
        // radio button.
        if (color == NoteColor.Default) {
            Text(text = "Default", modifier = modifier.padding(0.dp, 5.dp))
        }
    }

    @Composable
    fun renderNoteContent(
        contactData: SnapshotStateList<ContactData>,
        client: NoteRecord
    ) {
        // The three add-dialog flags are held here. Their setters go down to the add menu inside
        // renderContactFields, and the flags and setters go to the dialogs below.
        val (showPhoneDialog, setShowPhoneDialog) = remember { mutableStateOf(false) }
        val (showEmailDialog, setShowEmailDialog) = remember { mutableStateOf(false) }
        val (showURLDialog, setShowURLDialog) = remember { mutableStateOf(false) }

        Column {
            renderContactFields(
                Modifier,
                contactData,
                client,
                setShowPhoneDialog,
                setShowEmailDialog,
                setShowURLDialog
            )
            renderNoteField(Modifier, client)
        }

        // The dialogs sit outside the Column and each one gets its open flag, its setter and the
        // record id. PhoneDialog also gets callLogViewModel.
        PhoneDialog(client.id, showPhoneDialog, setShowPhoneDialog, callLogViewModel, noteViewModel)
        AddEmailDialog(client.id, showEmailDialog, setShowEmailDialog, noteViewModel)
        AddUrlDialog(client.id, showURLDialog, setShowURLDialog, noteViewModel)
    }

    @Composable
    fun renderContactFields(
        modifier: Modifier,
        contactData: SnapshotStateList<ContactData>,
        client: NoteRecord,
        setShowPhoneDialog: (Boolean) -> Unit,
        setShowEmailDialog: (Boolean) -> Unit,
        setShowURLDialog: (Boolean) -> Unit
    ) {
        // Новая запись сразу открывается в режиме редактирования
        val isNewClient = contactId == -1L
        // Edit mode starts on only for a new record. Because it is remembered without a key, it
        // stays on once set but resets if the activity is recreated.
        val (editMode, setEditMode) = remember { mutableStateOf(isNewClient) }

        Card(modifier = modifier.padding(10.dp).fillMaxWidth()) {
            Column {
                // The whole header row toggles showContactInfo on the view model.
                // renderContactList and renderNoteField read the same flag, so expanding or
                // collapsing here affects both.
                Row(modifier = Modifier.clickable {
                    noteViewModel.showContactInfo = !noteViewModel.showContactInfo
                }) {
                    // The text editors appear only when edit mode is on and the block is expanded.
                    // Otherwise the read-only name block is shown.
                    if (editMode && noteViewModel.showContactInfo) {
                        renderNameEditor(modifier.weight(1f).padding(10.dp), client)
                    } else {
                        renderNameBlock(modifier.weight(1f).padding(10.dp), client)
                    }
                    // A second toggle for the same flag. The arrow points up while the block is
                    // expanded.
                    IconButton(
                        onClick = { noteViewModel.showContactInfo = !noteViewModel.showContactInfo },
                        modifier = modifier
                            .padding(end = 4.dp)
                            .wrapContentSize(Alignment.CenterEnd)
                    ) {
                        Icon(
                            imageVector = if (noteViewModel.showContactInfo) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                            contentDescription = null,
                            modifier = modifier
                        )
                    }
                }
                renderContactList(
                    contactData,
                    setShowPhoneDialog,
                    setShowEmailDialog,
                    setShowURLDialog,
                    editMode,
                    setEditMode
                )
            }
        }
    }

    @Composable
    fun renderNoteField(
        modifier: Modifier,
        client: NoteRecord
    ) {
        // The note text lives in the view model and each keystroke writes to it directly. It is
        // kept separately from noteState.
        TextField(
            value = noteViewModel.noteText,
            onValueChange = { noteViewModel.noteText = it },
            modifier = modifier
                .padding(10.dp)
                .fillMaxWidth()
                .fillMaxHeight()
                .onFocusChanged { _focusState ->
                    // При вводе заметки блок контакта сворачивается
                    if (_focusState.isFocused) {
                        noteViewModel.showContactInfo = false
                    }
                },
            label = { Text(text = "Note") }
        )
    }

    @Composable
    fun renderContactList(
        contactData: SnapshotStateList<ContactData>,
        setShowPhoneDialog: (Boolean) -> Unit,
        setShowEmailDialog: (Boolean) -> Unit,
        setShowURLDialog: (Boolean) -> Unit,
        editMode: Boolean,
        setEditMode: (Boolean) -> Unit
    ) {
        val scrollState = rememberScrollState()

        // Expands from the top out of zero height and shrinks back to zero. The content scrolls on
        // its own when the rows are taller than the space available.
        AnimatedVisibility(
            visible = noteViewModel.showContactInfo,
            enter = expandVertically(expandFrom = Alignment.Top, initialHeight = { 0 }),
            exit = shrinkVertically(targetHeight = { 0 }, animationSpec = tween())
        ) {
            Column(modifier = Modifier.verticalScroll(scrollState)) {
                // Rows are grouped by type in a fixed order: phone, then email, then URL. Each
                // group walks the whole list, so within a group the list's order is kept.
                renderPhoneRows(contacts = contactData)
                renderEmailRows(contacts = contactData)
                renderUrlRows(contacts = contactData)
                // The add button only appears in edit mode; outside it, the edit button turns it on.
                if (editMode) {
                    renderAddContactData(Modifier, setShowPhoneDialog, setShowEmailDialog, setShowURLDialog)
                } else {
                    TextButton(onClick = { setEditMode(true) }) {
                        Icon(imageVector = Icons.Filled.Edit, contentDescription = null)
                    }
                }
                // The last-updated line sits inside the collapsible block, so it is hidden while
                // the contact info is collapsed.
                renderLastUpdated(Modifier)
            }
        }
    }

    @Composable
    fun renderNameBlock(
        modifier: Modifier,
        client: NoteRecord
    ) {
        // Empty fields are left out entirely, and each shown field is cut to one line with an
        // ellipsis. A record with all three fields empty shows an empty column.
        Column(modifier = modifier) {
            if (client.name.isNotEmpty()) {
                Text(
                    text = client.name,
                    fontSize = 18.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            if (client.company.isNotEmpty()) {
                Text(
                    text = client.company,
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            if (client.title.isNotEmpty()) {
                Text(
                    text = client.title,
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }

    @Composable
    fun renderNameEditor(
        modifier: Modifier,
        client: NoteRecord
    ) {
        // Each keystroke stores a full copy of the record with one field changed. The fields show
        // whatever noteState holds after that update.
        Column(modifier = modifier) {
            TextField(
                value = client.name,
                onValueChange = { noteViewModel.updateNoteState(client.copy(name = it)) },
                label = { Text(text = "Name") }
            )
            TextField(
                value = client.company,
                onValueChange = { noteViewModel.updateNoteState(client.copy(company = it)) },
                label = { Text(text = "Company") }
            )
            TextField(
                value = client.title,
                onValueChange = { noteViewModel.updateNoteState(client.copy(title = it)) },
                label = { Text(text = "Title") }
            )
        }
    }

    @Composable
    fun renderAddContactData(
        modifier: Modifier,
        setShowPhoneDialog: (Boolean) -> Unit,
        setShowEmailDialog: (Boolean) -> Unit,
        setShowURLDialog: (Boolean) -> Unit
    ) {
        // Picking a type closes this menu and then sets the matching dialog flag to true. The
        // dialog is drawn by renderNoteContent.
        var expanded by remember { mutableStateOf(false) }

        TextButton(onClick = { expanded = true }) {
            Icon(imageVector = Icons.Filled.Add, contentDescription = null)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            DropdownMenuItem(onClick = {
                expanded = false
                setShowPhoneDialog(true)
            }) { Text(text = "Phone") }
            DropdownMenuItem(onClick = {
                expanded = false
                setShowEmailDialog(true)
            }) { Text(text = "Email") }
            DropdownMenuItem(onClick = {
                expanded = false
                setShowURLDialog(true)
            }) { Text(text = "URL") }
        }
    }

    // Нажатие переключает относительное и полное время изменения
    @Composable
    fun renderLastUpdated(
        modifier: Modifier
    ) {
        // The relative form is shown first. A tap on the text flips showRelativeTime, and the flag
        // is lost when the composable leaves the tree.
        var showRelativeTime by remember { mutableStateOf(true) }
        var timeLastEdit: CharSequence = stringResource(id = R.string.text_unknown)
        // editdate holds epoch milliseconds as a string, and a blank value keeps the "unknown"
        // text. A value that is not a number would make toLong throw.
        if (!noteViewModel.noteState.value.editdate.isBlank()) {
            timeLastEdit = if (showRelativeTime) {
                // minResolution 0L allows the relative text to go down to seconds.
                // FORMAT_ABBREV_ALL shortens the unit names, and the span is measured against the
                // current time.
                DateUtils.getRelativeTimeSpanString(
                    noteViewModel.noteState.value.editdate.toLong(),
                    Date().time, 0L, DateUtils.FORMAT_ABBREV_ALL
                )
            } else {
                val date = Date(noteViewModel.noteState.value.editdate.toLong())
                // The absolute form uses the device's locale date and time formats, joined by a
                // single space.
                val dateFormat = android.text.format.DateFormat.getDateFormat(this)
                val timeFormat = android.text.format.DateFormat.getTimeFormat(this)
                dateFormat.format(date) + " " + timeFormat.format(date)
            }
        }
        // The chosen text, or "unknown" when editdate is blank, is filled into the
        // editor_last_updated format string.
        Text(
            text = getString(R.string.editor_last_updated, timeLastEdit),
            modifier = modifier
                .padding(10.dp, 2.dp)
                .clickable { showRelativeTime = !showRelativeTime },
            fontSize = 12.sp
        )
    }

    @Composable
    fun renderEmailRows(
        contacts: SnapshotStateList<ContactData>
    ) {
        // Only rows whose dataType is exactly "email" are drawn; other types are drawn by their
        // own row functions.
        for (contact in contacts) {
            if (contact.dataType == "email") {
                renderEmailRow(modifier = Modifier, value = contact)
            }
        }
    }

    @Composable
    fun renderEmailRow(
        modifier: Modifier,
        value: ContactData
    ) {
        // A tap opens a "mailto:" URI with the trimmed address through openUri. A long press opens
        // the copy/delete menu for this row.
        Text(
            text = value.dataValue,
            modifier = modifier
                .padding(10.dp, 2.dp)
                .combinedClickable(
                    onLongClick = { showContactMenu(value) },
                    onClick = { openUri("mailto:" + value.dataValue.trim()) }
                ),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    @Composable
    fun renderPhoneRows(
        contacts: SnapshotStateList<ContactData>
    ) {
        // Only rows whose dataType is exactly "phone" are drawn here.
        for (contact in contacts) {
            if (contact.dataType == "phone") {
                renderPhoneRow(modifier = Modifier, value = contact)
            }
        }
    }

    @Composable
    fun renderPhoneRow(
        modifier: Modifier,
        value: ContactData
    ) {
        // A tap opens the dialer with this number, and a long press opens the copy/delete menu.
        // The text shown is the untrimmed dataValue.
        Text(
            text = value.dataValue,
            modifier = modifier
                .padding(10.dp, 2.dp)
                .combinedClickable(
                    onLongClick = { showContactMenu(value) },
                    onClick = { dialNumber(value.dataValue) }
                ),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    @Composable
    fun renderUrlRows(
        contacts: SnapshotStateList<ContactData>
    ) {
        // Only rows whose dataType is exactly "url" are drawn here.
        for (contact in contacts) {
            if (contact.dataType == "url") {
                renderUrlRow(modifier = Modifier, value = contact)
            }
        }
    }

    @Composable
    fun renderUrlRow(
        modifier: Modifier,
        value: ContactData
    ) {
        // dataMeta serves as a display label: a row with dataMeta "Site" shows "Site", while a
        // blank dataMeta shows the raw address. Either way, a tap opens the trimmed dataValue.
        val infoText = if (value.dataMeta.isBlank()) value.dataValue else value.dataMeta
        Text(
            text = infoText,
            modifier = modifier
                .padding(10.dp, 2.dp)
                .combinedClickable(
                    onLongClick = { showContactMenu(value) },
                    onClick = { openUri(value.dataValue.trim()) }
                ),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * Writes the vCard text to the file; the caller runs it on the IO dispatcher and shares the file
 * once it returns.
 */
fun writeVCardFile(vcardPath: String, vcardString: String) {
    // Parent directories are created first so that writeText does not fail on a missing folder.
    // writeText replaces any existing content of the file.
    File(vcardPath).parentFile.mkdirs()
    File(vcardPath).writeText(vcardString)
}
