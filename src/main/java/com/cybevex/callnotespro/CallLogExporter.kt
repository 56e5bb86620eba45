/*
 * Writes the device call log for a date range to a UTF-8 CSV file, with each call's contact note
 * and in-app note added as extra columns. exportCallLog first checks both read permissions, then
 * queries the call log provider, creates the file and its directories, and streams one row per
 * cursor entry. Contact notes and repository notes are looked up per phone number and cached in
 * maps that live only for one export, so repeated numbers are looked up once. Any IOException is
 * reported to Crashlytics and turns into a false result.
 */
package com.cybevex.callnotespro

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CallLog
import android.text.format.DateFormat
import androidx.core.content.ContextCompat
import app.notes.NoteTagRepository
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date
import org.apache.commons.text.StringEscapeUtils

class CallLogExporter {
    companion object {
        /**
         * Returns false when either permission is missing or writing fails, and true otherwise,
         * including when the range holds no calls. dateFrom and dateTo are epoch milliseconds, and
         * both ends are inclusive because SQL BETWEEN is inclusive.
         */
        fun exportCallLog(context: Context, dateFrom: Long, dateTo: Long, filename: String): Boolean {
            val permission1 = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG)
            val permission2 = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
            if (permission1 == PackageManager.PERMISSION_GRANTED &&
                permission2 == PackageManager.PERMISSION_GRANTED) {

                // Throws ClassCastException unless the application object is a CallNotesApp.
                val callNotesApp: CallNotesApp = context.applicationContext as CallNotesApp
                val repo = NoteTagRepository(callNotesApp)

                val newLine = "\r\n"
                // The header has seven columns, and every row written below keeps the same order.
                var output: String = "number, name, date, duration, type, contact note, in-app note" + newLine
                val projection = arrayOf(
                    CallLog.Calls.CACHED_NAME,
                    CallLog.Calls.NUMBER,
                    CallLog.Calls._ID,
                    CallLog.Calls.TYPE,
                    CallLog.Calls.DURATION,
                    CallLog.Calls.DATE
                )
                // The bounds are bound as strings to the two ? placeholders of the selection.
                val whereParams = arrayOf(dateFrom.toString(), dateTo.toString())

                // The query may return null; the loop condition then skips all rows and only the
                // header is written.
                val curs = context.contentResolver.query(
                        CallLog.Calls.CONTENT_URI, projection,
                        "date BETWEEN ? AND ?", whereParams,
                        CallLog.Calls.DEFAULT_SORT_ORDER)

                // Creates any missing parent directories before the file itself is created.
                File(filename).parentFile.mkdirs()
                val file = File(filename)

                // The file is created only when it is missing. If creation fails, the export stops
                // with false before anything is written.
                if (!file.exists()) try {
                    file.createNewFile()
                } catch (e: IOException) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                    return false
                }

                var out: FileOutputStream? = null
                try {
                    // Opening the stream truncates an existing file, so a repeated export
                    // overwrites earlier output.
                    out = FileOutputStream(file)
                    // These three bytes are the UTF-8 byte order mark, written before the header
                    // so spreadsheet programs read the file as UTF-8.
                    out.write(0xef)
                    out.write(0xbb)
                    out.write(0xbf)
                    out.write(output.toByteArray(Charsets.UTF_8))

                    // store already getting notes to check that again in other call logs
                    val notesMap = HashMap<String, String>()
                    // Holds a note only when the repository returned a record, so numbers without
                    // a record are queried again on every row.
                    val repoNotesMap = HashMap<String, String>()
                    // Holds only non-blank repository names, so a cache hit leaves the cached call
                    // log name alone when the repository name was blank.
                    val repoNamesMap = HashMap<String, String>()

                    while (curs != null && curs.moveToNext()) {

                        val callPhone: String? = curs.getString(curs.getColumnIndex(CallLog.Calls.NUMBER))

                        var name: String? = curs.getString(curs.getColumnIndex(CallLog.Calls.CACHED_NAME))
                        if (name == null) {
                            name = ""
                        }

                        // The call time is in epoch milliseconds. DURATION is read as a string, so
                        // it is written to the file unchanged.
                        val date: Long = curs.getLong(curs.getColumnIndex(CallLog.Calls.DATE))
                        val duration: String? = curs.getString(curs.getColumnIndex(CallLog.Calls.DURATION))
                        var callType = curs.getInt(curs.getColumnIndex(CallLog.Calls.TYPE))

                        // A call type outside these six gives an empty type column.
                        val callTypeStr = when (callType) {
                            CallLog.Calls.INCOMING_TYPE -> { context.getString(R.string.call_type_incoming) }
                            CallLog.Calls.OUTGOING_TYPE -> { context.getString(R.string.call_type_outgoing) }
                            CallLog.Calls.MISSED_TYPE -> { context.getString(R.string.call_type_missed) }
                            CallLog.Calls.VOICEMAIL_TYPE -> { context.getString(R.string.call_type_voicemail) }
                            CallLog.Calls.REJECTED_TYPE -> { context.getString(R.string.call_type_rejected) }
                            CallLog.Calls.BLOCKED_TYPE -> { context.getString(R.string.call_type_blocked) }
                            else -> { "" }
                        }

                        var phoneNote: String?

                        val callDate = Date(date)
                        // Both formats follow the device's locale and 12/24-hour setting. For
                        // example, a call might appear as "3/5/24 2:07 PM".
                        val dateFormat = DateFormat.getDateFormat(context)
                        val timeFormat = DateFormat.getTimeFormat(context)

                        val dateTimeFormatted = "${dateFormat.format(callDate)} ${timeFormat.format(callDate)}"

                        // Contact Note export
                        if (callPhone != null && callPhone.isNotEmpty()) {
                            // For example, three rows for the same number cause one contact lookup
                            // followed by two map hits.
                            if (notesMap.containsKey(callPhone)) {
                                phoneNote = notesMap.getValue(callPhone)
                            } else {
                                val contactId = ContactNoteStore.getContactIdByPhone(context, callPhone)
                                phoneNote = ContactNoteStore.getNoteByContactId(context, contactId)
                                // A missing note is stored as "", so the number still counts as
                                // cached and is not looked up again.
                                if (phoneNote == null) phoneNote = ""

                                notesMap[callPhone] = phoneNote
                            }
                        } else {
                            // Empty or missing numbers (for example private callers) skip both
                            // lookups and get empty note columns.
                            phoneNote = ""
                        }

                        // Repo Note export (it goes with Name field)
                        var repoNote = ""
                        if (callPhone != null && callPhone.isNotEmpty()) {
                            if (repoNotesMap.containsKey(callPhone)) {
                                repoNote = repoNotesMap.getValue(callPhone)
                                // On a cache hit, the repository name found on the first row
                                // replaces this row's cached name as well.
                                repoNamesMap[callPhone]?.let { name = it }
                            } else {
                                val repoRecord = repo.getNoteByPhone(callPhone)
                                if (repoRecord != null) {
                                    // A non-blank repo name replaces the call log's cached name
                                    // for this row and for the later rows of the same number.
                                    if (!repoRecord.name.isBlank()) {
                                        name = repoRecord.name
                                        repoNamesMap[callPhone] = repoRecord.name
                                    }
                                    repoNote = repoRecord.note

                                    repoNotesMap[callPhone] = repoNote
                                }
                            }
                        }

                        // escapeCsv wraps a field in quotes when it holds a comma, quote, CR or
                        // LF, and doubles any inner quotes. Newlines in notes become CRLF, so a
                        // multi-line note stays inside one quoted cell.
                        out.write("${StringEscapeUtils.escapeCsv(callPhone)},${StringEscapeUtils.escapeCsv(name)},${StringEscapeUtils.escapeCsv(dateTimeFormatted)},${StringEscapeUtils.escapeCsv(duration)},${StringEscapeUtils.escapeCsv(callTypeStr)},${StringEscapeUtils.escapeCsv(phoneNote?.replace("\n", newLine))},${StringEscapeUtils.escapeCsv(repoNote.replace("\n", newLine))}$newLine".toByteArray(Charsets.UTF_8))


                    }

                    out.flush()
                    out.close()

                    curs?.close()
                } catch (e: IOException) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                    return false
                } finally {
                    // The finally block closes the stream and cursor again on both the success and
                    // failure paths, including after return false.
                    out?.close()
                    curs?.close()
                }
            } else return false
            return true
        }
    }
}
