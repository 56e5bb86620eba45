/*
 * Shares a client note through an Android send intent, either as plain text or as a vCard 2.1
 * file. One VCard and one text message are filled side by side: first the note's name, title and
 * company, then each contact entry, then the editor's note text. The text path starts ACTION_SEND
 * and returns at once. Otherwise the card is written on the IO dispatcher into the external cache
 * and handed out through FileProvider. Errors from starting either activity are recorded on the
 * editor's crashlytics rather than thrown.
 */
package com.cybevex.callnotespro.ui

import android.content.Intent
import androidx.core.content.FileProvider
import com.cybevex.callnotespro.R
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.notes.ContactData
import app.notes.NoteRecord
import ezvcard.Ezvcard
import ezvcard.VCard
import ezvcard.VCardVersion

/**
 * Builds a plain-text summary and a card from the note. With shareAsText the text is sent
 * and the function returns before any file is written.
 */
suspend fun shareClientVCard(
    editor: ClientsEditor,
    note: NoteRecord,
    allContacts: ArrayList<ContactData>,
    shareAsText: Boolean
) {
    // Each non-blank header field adds one line, so the text keeps the order name, title, company
    // and skips blank ones.
    var shareMessage = ""
    val contact: VCard = VCard()
    if (!note.name.isBlank()) {
        contact.setFormattedName(note.name)
        shareMessage += note.name + '\n'
    }
    if (!note.title.isBlank()) {
        contact.addTitle(note.title)
        shareMessage += note.title + '\n'
    }
    if (!note.company.isBlank()) {
        contact.setOrganization(note.company)
        shareMessage += note.company + '\n'
    }


    // every entry goes into the text; only non-blank phones, e-mails and URLs go into the card
    for (data in allContacts) {
        when (data.dataType) {
            "phone" -> {
                if (!data.dataValue.isBlank()) {
                    contact.addTelephoneNumber(data.dataValue)
                }
            }
            "email" -> {
                if (!data.dataValue.isBlank()) {
                    contact.addEmail(data.dataValue)
                }
            }
            "url" -> {
                if (!data.dataValue.isBlank()) {
                    contact.addUrl(data.dataValue)
                }
            }
        }
        // This runs for every entry of any type, even a blank one, so a blank value still adds an
        // empty line.
        shareMessage += data.dataValue + '\n';

    }

    // The note body comes last in the text and gets no trailing newline.
    if (!editor.noteViewModel.noteText.text.isBlank()) {
        contact.addNote(editor.noteViewModel.noteText.text)
        shareMessage += editor.noteViewModel.noteText.text;
    }


    // prodId(false) leaves the product-id property out of the written card.
    val vcardText = Ezvcard.write(contact).version(VCardVersion.V2_1).prodId(false).go()


    if (shareAsText) {

        // Creates an SEND Intent
        val sendIntent = Intent()
        // set the Action.
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        sendIntent.type = "text/plain";
        try {
            editor.startActivity(sendIntent)
        } catch (e: Exception) {
            editor.crashlytics.recordException(e)
        }

        return
    }

    // The file name comes from note.id, so sharing the same note again writes to the same path.
    val path: String = editor.baseContext
        .externalCacheDir.toString() + File.separator + "vcard" + File.separator + note.id + ".vcf"

    // The intent below is built only after the write on the IO dispatcher has returned.
    withContext(Dispatchers.IO) {
        writeVCardFile(path, vcardText)
    }


    fun createShareVCardFileIntent(
        path: String,
        editor: ClientsEditor
    ) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/x-vcard"
        shareIntent.putExtra(
            Intent.EXTRA_STREAM,
            FileProvider.getUriForFile(
                editor.baseContext,
                editor.getString(R.string.file_provider_authority),
                File(path)
            )
        )
        shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        // If no installed app can take a vCard, nothing is started and the share ends without any
        // message.
        if (shareIntent.resolveActivity(editor.packageManager) != null) {
            try {
                editor.startActivity(shareIntent)
            } catch (e: Exception) {
                e.printStackTrace()
                editor.crashlytics.recordException(e)
            }
        }
    }

    createShareVCardFileIntent(path, editor)

}
