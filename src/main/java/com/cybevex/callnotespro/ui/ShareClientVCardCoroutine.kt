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
 * Builds a plain-text summary and a card from the note. With pasteTextToClipboard the text is sent
 * and the function returns before any file is written.
 */
suspend fun shareClientVCard(
    al: ClientsEditor,
    note: NoteRecord,
    allContacts: ArrayList<ContactData>,
    pasteTextToClipboard: Boolean
) {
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
        shareMessage += data.dataValue + '\n';

    }

    if (!al.noteViewModel.noteText.text.isBlank()) {
        contact.addNote(al.noteViewModel.noteText.text)
        shareMessage += al.noteViewModel.noteText.text;
    }


    val vcardText = Ezvcard.write(contact).version(VCardVersion.V2_1).prodId(false).go()


    if (pasteTextToClipboard) {

        // Creates an SEND Intent
        val sendIntent = Intent()
        // set the Action.
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        sendIntent.type = "text/plain";
        try {
            al.startActivity(sendIntent)
        } catch (e: Exception) {
            al.crashlytics.recordException(e)
        }

        return
    }

    // Example: note id 42 gives <external cache>/vcard/42.vcf, one path per note.
    val path: String = al.baseContext
        .externalCacheDir.toString() + File.separator + "vcard" + File.separator + note.id + ".vcf"

    // The write finishes before the share intent is built, so the URI points at a complete file.
    withContext(Dispatchers.IO) {
        com.cybevex.callnotespro.ui.VCardWriteCoroutine(path, vcardText)
    }


    fun createShareVCardFileIntent(
        path: String,
        al: ClientsEditor
    ) {
        val shareIntent = Intent("android.intent.action.SEND")
        shareIntent.type = "text/x-vcard"
        // The stream is a FileProvider content URI; the authority string must match the declared
        // provider.
        shareIntent.putExtra(
            Intent.EXTRA_STREAM,
            FileProvider.getUriForFile(
                al.baseContext,
                al.getString(R.string.file_provider_authority),
                File(path)
            )
        )
        // Lets the receiving app read the URI; this assignment replaces any other flags.
        shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        // With no app for text/x-vcard, nothing is shown or reported.
        if (shareIntent.resolveActivity(al.packageManager) != null) {
            try {
                al.startActivity(shareIntent)
            } catch (e: Exception) {
                e.printStackTrace()
                al.crashlytics.recordException(e)
            }
        }
    }

    createShareVCardFileIntent(path, al)

}
