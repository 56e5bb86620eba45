/*
 * Hosts the settings screens and carries out the actions they request: Google and Firebase
 * sign-in, JSON backup and restore, vCard import, and export of the call log to CSV. Preference
 * fragments swap inside one container, and the activity keeps the toolbar title in step with the
 * back stack. Actions that need a picker or the sign-in screen start an activity for a result, and
 * onActivityResult sends each request code on to its handler. Long work runs in coroutines tied to
 * job on the main dispatcher, with file and database steps moved to IO; CSV export uses an
 * AsyncTask instead. Backup, restore and CSV export share the progressDialog field, which onStop
 * dismisses.
 */
package com.cybevex.callnotespro

import android.Manifest
import android.app.ProgressDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.cybevex.callnotespro.settings.SettingsInterface
import com.cybevex.callnotespro.settings.SettingsRootFragment
import databinding.ActivitySettingsBinding
import app.notes.ContactData
import app.notes.NoteRecord
import app.notes.NoteTagRepository
import ezvcard.Ezvcard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import kotlin.coroutines.CoroutineContext

/**
 * Acts as its own CoroutineScope, so each launch in this class runs on the main thread as a child
 * of job and stops when onDestroy cancels it.
 */
class SettingsActivity : SettingsActivityBase(), SettingsInterface, PreferenceFragmentCompat.OnPreferenceStartFragmentCallback,
    CoroutineScope {
    /**
     * Built again on every read; job is lateinit, so onCreate must set it before any launch.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    private lateinit var binding: ActivitySettingsBinding
    /**
     * Shared by backup, restore and CSV export: each stores a new dialog here, and onStop
     * dismisses it and sets it to null.
     */
    var progressDialog: ProgressDialog? = null
    /**
     * Holds the indeterminate bar that onCreate finds and passes to setIndeterminateBar.
     */
    var progressBar: ProgressBar? = null
    //repository for access to database
    lateinit var mRepository: NoteTagRepository
    /**
     * A SupervisorJob, so one failed child coroutine does not cancel the scope or the other
     * children.
     */
    lateinit var job: Job
    val logTag = "CNP-SettingsActivity"
    /**
     * Title of the screen opened directly from the root; the back-stack listener shows it again
     * when the stack returns to one entry.
     */
    private var preferenceTitle = ""
    //google services
    lateinit var gso: GoogleSignInOptions
    private lateinit var auth: FirebaseAuth
    /**
     * Must match the branch in onActivityResult that handles the Google sign-in result.
     */
    private val requestCodeSignIn = 120

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before anything can call launch; onDestroy cancels it along with every running
        // child.
        job = SupervisorJob()
        // Initialize Firebase Auth
        auth = Firebase.auth
        val currentUser = auth.currentUser
        Log.d(logTag, "Current user: $currentUser")

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)

        setPreferences(prefs)
        supportActionBar?.title = getString(R.string.set_preferences)
        // Runs after each back-stack change. At zero entries the root title returns. At one entry
        // the saved root-level title comes back, for example after backing out of a second-level
        // screen. Deeper screens keep the title that onPreferenceStartFragment set.
        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.backStackEntryCount == 0) {
                supportActionBar?.title = getString(R.string.set_preferences)
            } else {
                //fragment title will be set before this
                if (supportFragmentManager.backStackEntryCount == 1 && !preferenceTitle.isBlank()) {
                    supportActionBar?.title = preferenceTitle
                }
            }
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Initialise progressbar
        setIndeterminateBar(findViewById(R.id.indeterminateBar))
        // Create the fragment
        supportFragmentManager.beginTransaction().replace(R.id.setttings_container, SettingsRootFragment()).commit()
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    /**
     * Builds the fragment class named by the tapped preference, hands it the preference's extras,
     * and swaps it into the shared container on the back stack so that Up or Back returns to the
     * caller.
     */
    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        val args = pref.extras
        // pref.fragment is unwrapped with !!, so a preference with no fragment class throws here.
        val targetFragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, pref.fragment!!)
        targetFragment.arguments = args
        targetFragment.setTargetFragment(caller, 0)
        // Replace the existing Fragment with the new Fragment
        supportFragmentManager.beginTransaction()
            .replace(R.id.setttings_container, targetFragment)
            .addToBackStack(null)
            .commit()
        supportActionBar?.title = pref.title
        // commit() runs later, so this count still shows the stack before this transaction; zero
        // means the caller is the root screen, and its title is saved for the listener.
        if (supportFragmentManager.backStackEntryCount == 0) {
            //this is fragment from root
            preferenceTitle = pref.title.toString()
        }
        // Returning true tells the preference library that the navigation was handled.
        return true
    }

    fun setPreferences(prefs: SharedPreferences) {}
    fun setIndeterminateBar(indeterminateBar: ProgressBar) {
        progressBar = indeterminateBar
    }

    override fun onStop() {
        // Keeps the dialog from outliving the visible activity. A coroutine or task that finishes
        // later finds null here and skips its own dismiss.
        if (progressDialog != null) {
            progressDialog!!.dismiss()
            progressDialog = null
        }
        super.onStop()
    }

    /**
     * Sign in to Firebase with the Google ID token
     */
    private fun firebaseAuthWithGoogle(idToken: String) {
        // The second argument is the access token, left null because only the ID token is passed
        // in.
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        auth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    // Sign in success
                    Log.d(logTag, "signInWithCredential:success")
                } else {
                    // If sign in fails, display a message to the user.
                    Log.w(logTag, "signInWithCredential:failure", task.exception)
                    // Only a failure is shown to the user; a success is just logged.
                    Toast.makeText(this, "Authentication Failed.", Toast.LENGTH_LONG).show()
                }
            }
    }
    ///Activity Result Callback part
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)
        Log.d(logTag, "onActivityResult. requestCode: $requestCode resultCode: $resultCode")
        // Request codes must match the startActivityForResult calls: 199 in chooseRestoreFile,
        // requestCodeSignIn in signInCloud, and 201 in pickVCardFiles.
        if (requestCode == 199) {
            // A cancelled pick, or one with no data, is ignored without a message.
            if (resultCode == RESULT_OK) {
                if (resultData != null) {
                    // Asks for confirmation before restoring from the picked document's Uri.
                    resultData.data?.let { showRestoreDialog(it) }
                }
            }
        } else if (requestCode == requestCodeSignIn) { // Result returned from launching the Intent from signIn()
            // resultCode is not checked here; getResult throws a failed sign-in as ApiException,
            // which the catch below logs.
            val task = GoogleSignIn.getSignedInAccountFromIntent(resultData)
            try {
                // Google Sign In was successful, authenticate with Firebase
                val account = task.getResult(ApiException::class.java)
                Log.d(logTag, "firebaseAuthWithGoogle:" + account!!.email)
                // gso asks for the ID token in onCreate; the !! throws if the account still has
                // none.
                firebaseAuthWithGoogle(account.idToken!!)
            } catch (e: ApiException) {
                // Google Sign In failed
                Log.w(logTag, "Google sign in failed", e)
            }
        } else if (requestCode ==  201) {
            Log.d(logTag, "vCard files selected")
            if (resultCode == RESULT_OK) {
                val uriList = ArrayList<Uri>()
                if (resultData != null) {
                    // Several picked files arrive in clipData, while a single pick may arrive only
                    // in data, so both are read into the same list.
                    if (resultData.clipData != null) {
                        val count = resultData.clipData!!.itemCount
                        for (i in 0 until count) {
                            val fileUri: Uri = resultData.clipData!!.getItemAt(i).uri
                            uriList.add(fileUri)
                        }
                        processVCards(uriList)
                    } else {
                        //case when only one item is selected
                        resultData.data?.let {
                            uriList.add(it)
                            processVCards(uriList)
                        }
                    }
                }
            }
        }
    }

    /**
     * Import vCard files to notes
     */
    private fun processVCards(uriList: ArrayList<Uri>) {
        // display progressbar dialog
        val dialog = ProgressDialog(this)
        dialog.setTitle(getString(R.string.title_importing))
        dialog.show()
        // Counts every parsed vCard, including ones whose insert returned -1, and feeds the
        // summary snackbar after the loop.
        var importedCount = 0
        // The coroutine runs on the main thread. Only opening the stream and inserting the note
        // move to IO, so parsing and the contact-data inserts run on the main thread.
        launch {
            // Each file is handled on its own; an exception in one file shows an error snackbar
            // and the loop goes on with the next file.
            for (vfile in uriList){
                // Used only to name the file in the error text.
                val filePath = vfile.lastPathSegment
                try {
                    // in coroutine
                    var fis: InputStream? = null
                    // openInputStream can return null, so fis stays nullable outside this block.
                    withContext(Dispatchers.IO){
                        fis= contentResolver.openInputStream(vfile)
                    }
                    // create a parser
                    val vcards = fis.use { Ezvcard.parse(it).all() }
                    vcards.forEach { vcard ->
                        // convert the vCard into a NoteRecord
                        val noteRecord = NoteRecord()
                        // Each field is copied only when present. List-valued properties take
                        // their first entry: with two phone numbers, the first becomes the note's
                        // number and both are also stored as contact data below.
                        if (vcard.formattedName != null){
                            if (vcard.formattedName.value.isNotEmpty()){
                                noteRecord.name =  vcard.formattedName.value
                            }
                        }
                        if (vcard.titles.isNotEmpty()){
                            noteRecord.title = vcard.titles.first().value
                        }
                        if (vcard.organizations.isNotEmpty()){
                            noteRecord.company = vcard.organizations.first().values.first()
                        }
                        if (vcard.notes.isNotEmpty()){
                            noteRecord.note = vcard.notes.first().value
                        }
                        if (vcard.telephoneNumbers.isNotEmpty()){
                            noteRecord.number = vcard.telephoneNumbers.first().text
                        }
                        // insert the NoteRecord into the database
                        var newNoteId = -1L
                        // The id returned by the insert becomes contactOwnerId for the phone,
                        // email and URL rows added below.
                        withContext(Dispatchers.IO){
                            newNoteId = mRepository.insertNote(noteRecord)
                        }
                        if (newNoteId != -1L) { // the note was inserted successfully
                            // insert the additional phone numbers, emails, and URLs into the database
                            vcard.telephoneNumbers.forEach { phone ->
                                mRepository.insertContactData(ContactData(dataType = "phone", contactOwnerId = newNoteId, dataValue = phone.text))
                            }
                            vcard.emails.forEach { email ->
                                mRepository.insertContactData(ContactData(dataType = "email", contactOwnerId = newNoteId, dataValue = email.value))
                            }
                            vcard.urls.forEach { url ->
                                mRepository.insertContactData(ContactData(dataType = "url", contactOwnerId = newNoteId, dataValue = url.value))
                            }
                        }
                        importedCount++
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    val errorText = "File: $filePath E:${e.localizedMessage}"
                    // Error snackbars attach to the settings container, and the Copy action puts
                    // the same file-and-message text on the clipboard.
                    Snackbar.make(findViewById(R.id.setttings_container), errorText, Snackbar.LENGTH_LONG)
                        .setAction(R.string.menu_copy){
                            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("Error Text", errorText))
                        }.show()
                }
            }
            // Hidden once every file has been tried, whether or not some failed, before the count
            // is shown.
            if (dialog.isShowing) {
                dialog.hide()
            }
            // The count fills the format argument, so three parsed cards give the success text
            // built with 3.
            showSnackbar(getString(R.string.successfully_imported_text, importedCount.toString()))
        }
    }


    fun showSnackbar(text: String){
        Snackbar.make(binding.settingsLayout, text, Snackbar.LENGTH_LONG).show()
    }

    // Implementation of settings interface
    override fun signInCloud() {
        // The chosen account comes back through onActivityResult under requestCodeSignIn.
        val signInIntent = GoogleSignIn.getClient(this, gso).signInIntent
        startActivityForResult(signInIntent, requestCodeSignIn)
    }

    override fun signOutCloud() {
        val googleSignInClient = GoogleSignIn.getClient(this, gso)
        googleSignInClient.signOut()
    }

    override fun doBackup() {
        backup2JSON()
    }

    /// region BACKUP TO EXTERNAL JSON
    private fun backup2JSON() {
        // Writes the JSON on IO, then, back on the main thread, dismisses the progress dialog and
        // shows either a success dialog with a Share button or a failure dialog.
        launch {
            // Backup file
            val backupFile = "" + baseContext.getExternalFilesDir(null) + File.separator + "call_notes_backup.json"
            // Shown before the IO step and kept in the shared field so that onStop can dismiss it.
            progressDialog = ProgressDialog.show(this@SettingsActivity, "", getString(R.string.dialog_export_process))
            var result = false // holder for result
            withContext(Dispatchers.IO) {
                if (backupFile.isNotBlank()) {
                    val backupRestore = BackupRestore(this@SettingsActivity)
                    // The boolean from exportToFile decides which dialog follows.
                    result = backupRestore.exportToFile(backupFile)
                }
            }
            if (progressDialog != null) {
                if (progressDialog!!.isShowing) {
                    progressDialog!!.dismiss()
                }
            }
            if (result) {
                val builder = AlertDialog.Builder(this@SettingsActivity)
                    .setMessage(getString(R.string.backup_successful, backupFile))
                    .setPositiveButton(R.string.buttonOk) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                    .setNeutralButton(R.string.dialog_btn_share) { dialog: DialogInterface, _: Int ->
                        // Intent to share the backup
                            try {
                                val intent = Intent(Intent.ACTION_SEND)
                                intent.type = "application/json"
                                // FileProvider turns the file path into a content Uri, and the
                                // read-grant flag below lets the receiving app open it.
                                intent.putExtra(
                                    Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                                        this@SettingsActivity,
                                        getString(R.string.file_provider_authority),
                                        File(backupFile)
                                    )
                                )
                                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                                // Share starts only if some app handles ACTION_SEND for this type;
                                // otherwise the button just closes the dialog.
                                if (intent.resolveActivity(packageManager) != null) {
                                    startActivity(intent)
                                }
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        dialog.dismiss()
                    }.create()
                builder.show()
            } else {
                    // error occurred
                    val builder = AlertDialog.Builder(this@SettingsActivity)
                        .setMessage(R.string.backup_fail)
                        .setNegativeButton(R.string.buttonOk) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                        .create()
                    builder.show()
                }
            }
        }


    override fun doRestore() {
        chooseRestoreFile()
    }

    private fun chooseRestoreFile() {
        //use the latest backup if it exists, otherwise choose a file
        val backupFile  = "" + baseContext.getExternalFilesDir(null) + File.separator + "call_notes_backup.json"
        val file = File(backupFile)
        // When the default backup file exists, it is offered straight away; otherwise a system
        // picker returns a Uri under request code 199.
        if (!file.exists()){
            val intent = Intent().setType("*/*").setAction(Intent.ACTION_GET_CONTENT)
            intent.putExtra("android.content.extra.SHOW_ADVANCED", true)
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_file_dialog)), 199)
        } else {
            // start restore from default backup file
            showRestoreDialog(null)
        }
    }

    //Restoring from Uri, if no Uri then from default backup file
    private fun restoreProcess(uri: Uri?, useReminders: Boolean){
        // BackupRestore reports success as an empty string; any other text is placed inside the
        // restore-failed message.
        launch {
            // Backup file string
            val backupFile = "" + baseContext.getExternalFilesDir(null) + File.separator + "call_notes_backup.json"
            // Stored in the shared field like the backup dialog, so onStop can dismiss it.
            progressDialog = ProgressDialog.show(this@SettingsActivity, "", getString(R.string.dialog_export_process))
            var result = ""
            val backupRestore = BackupRestore(this@SettingsActivity)
            withContext(Dispatchers.IO) {
                // A null uri means restore from the default file in the external files dir;
                // otherwise the picked document is read through importFromUri.
                if (uri == null ){
                    if (backupFile == "") {
                        result = "File null"
                    } else {
                        result = backupRestore.importFromFile(backupFile, useReminders)
                    }
                } else {
                    result = backupRestore.importFromUri(uri, useReminders)
                }
            }
            if (progressDialog != null) {
                if (progressDialog!!.isShowing) {
                    progressDialog!!.dismiss()
                }
            }
            if (result == "") {
                // success
                AlertDialog.Builder(this@SettingsActivity).setMessage(getString(R.string.restore_successful))
                    .setPositiveButton(R.string.buttonOk, null).create().show()
            } else {
                // error occurred
                AlertDialog.Builder(this@SettingsActivity).setMessage(
                    getString(R.string.restore_fail, result)).setPositiveButton(R.string.buttonOk, null).create().show()
            }
        }
    }

    private fun showRestoreDialog(uri: Uri?) {
        //show dialog to confirm restore and show the file name
        val backupFile: String = uri?.path
            ?: ("" + baseContext.getExternalFilesDir(null) + File.separator + "call_notes_backup.json")
        // The path shown in the question comes from uri?.path or the default file; the restore
        // itself uses uri, or the default file when uri is null.
        val inflater = layoutInflater
        val view:View = inflater.inflate(R.layout.dialog_restore, null)
        val builder: AlertDialog = AlertDialog.Builder(this)
            .setMessage(getString(R.string.restore_question, backupFile))
            .setView(view)
            .setPositiveButton(R.string.btnYes) { _: DialogInterface, _: Int ->
                // proceed with restore. If there is no Uri, then use default path
                val remindersSwitch = view.findViewById<Switch>(R.id.remindersSwitch)
                // The switch is read when Yes is pressed, so restoreProcess gets the user's final
                // choice about reminders.
                restoreProcess(uri, remindersSwitch.isChecked)
            }
            .setNegativeButton(R.string.btnNo) { _: DialogInterface?, _: Int -> }
            .create()
        builder.show()
    }

    override fun exportToCsv() {
        Log.d(logTag, "OnExport click")
        //check permissions first
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG)
            == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
            == PackageManager.PERMISSION_GRANTED
        ) {
            // Both permissions are already held, so the period dialog opens at once.
            showExportDialog()
        } else {
            // Permission to access the call Log is denied, so request it
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The answer comes back to onRequestPermissionsResult with code 140; below API 23
                // nothing is requested, because permissions are granted at install time there.
                requestPermissions(
                    arrayOf(
                        Manifest.permission.READ_CALL_LOG,
                        Manifest.permission.READ_CONTACTS
                    ), 140
                )
            }
            Log.d(logTag, "requesting export permission")
        }
    }

    override fun importVcard() {
        // choose file
        pickVCardFiles()
    }

    private fun pickVCardFiles(){
        // text/x-vcard limits the picker to vCard documents; when several are picked,
        // onActivityResult reads them from clipData.
        val i = Intent().setType("text/x-vcard").setAction(Intent.ACTION_GET_CONTENT)
        // Allow multiple values
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            .putExtra(Intent.EXTRA_LOCAL_ONLY, true)
            .putExtra("android.content.extra.SHOW_ADVANCED", true)
        startActivityForResult(Intent.createChooser(i, getString(R.string.select_file_dialog)), 201)
    }

    /**
     * Takes [start, end] in epoch milliseconds. onPreExecute picks the output path and shows the
     * shared dialog on the main thread, doInBackground exports off it, and onPostExecute shows the
     * result dialog.
     */
    private inner class ExportCsvTask : AsyncTask<Long, Int, Boolean>() {
        var exportPath = ""
        override fun doInBackground(vararg dates: Long?): Boolean {
            var result = false
            // onPreExecute always sets the path before this runs, so the export is attempted
            // whenever the task executes.
            if (exportPath != "") {
                // Both dates must be passed; dates[0] and dates[1] are unwrapped with !!.
                result = CallLogExporter.exportCallLog(baseContext, dates[0]!!, dates[1]!!, exportPath)
            }
            return result
        }

        override fun onPreExecute() {
            // export to public external files dir
            val externalFilesDir = baseContext.getExternalFilesDir(null)
            // Uses the internal files dir when getExternalFilesDir returns null.
            exportPath = if (externalFilesDir != null) {
                externalFilesDir.toString() + File.separator + "calllogwnotes.csv"
            } else {
                filesDir.toString() + File.separator + "calllogwnotes.csv"
            }
            progressDialog = ProgressDialog.show(this@SettingsActivity, "", getString(R.string.dialog_export_process))
        }

        override fun onPostExecute(result: Boolean?) {
            if (progressDialog != null) {
                if (progressDialog!!.isShowing) {
                    progressDialog!!.dismiss()
                }
            }
            // doInBackground always returns a value, so the !! here does not throw.
            if (result!!) {
                // success
                val builder = AlertDialog.Builder(this@SettingsActivity).setMessage(
                    getString(R.string.dialog_export_ok) + exportPath
                ).setPositiveButton(R.string.buttonOk) { dialog: DialogInterface, which: Int ->
                    dialog.dismiss()
                }
                    .setNeutralButton(R.string.dialog_btn_share) { dialog: DialogInterface, which: Int ->
                        //share with email etc
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.type = "text/csv"
                        intent.putExtra(
                            Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                                this@SettingsActivity, getString(R.string.file_provider_authority), File(exportPath)
                            )
                        )
                        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        if (intent.resolveActivity(packageManager) != null) {
                            startActivity(intent)
                        }
                        dialog.dismiss()
                    }
                    .create()
                // Skips the dialog when the activity is already closing, so the result is not
                // shown onto a window that is going away.
                if (!isFinishing) {
                    builder.show()
                }
            } else {
                //show error dialog
                val builder2 = AlertDialog.Builder(this@SettingsActivity).setMessage(R.string.dialog_export_failed)
                    .setNegativeButton(R.string.buttonOk) { dialog: DialogInterface, which: Int ->
                        dialog.dismiss()
                    }
                    .create()
                if (!isFinishing) {
                    builder2.show()
                }
            }
        }
    }

    fun showExportDialog() {
        //show dialog with options to emit CSV for period of time or for all time
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_export, null)
        val spinner = dialogView.findViewById<Spinner>(R.id.spinnerPeriod)
        val alertDialog: AlertDialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setTitle(R.string.dialog_export_to_csv_title)
            .setPositiveButton(R.string.dialog_btn_export) { dialog, which ->
                //export notes for selected period
                val now = Date()
                var endDate = now.time
                var periodStart:Long = 0
                // Maps the spinner position to [periodStart, endDate] in milliseconds: 0 today, 1
                // yesterday, 2 the last seven days, 3 the last thirty days, 4 all time. For
                // example, position 1 at 15:00 gives yesterday from 00:00:00 to 23:59:59.
                when (spinner.selectedItemPosition){
                    0 -> {
                        //today from midnight
                        val calendar = Calendar.getInstance()
                        calendar.set(Calendar.HOUR_OF_DAY, 0)
                        calendar.set(Calendar.MINUTE, 0)
                        calendar.set(Calendar.SECOND, 0)
                        periodStart = calendar.timeInMillis
                    }
                    1 -> {
                        //yesterday
                        val calendar = Calendar.getInstance()
                        calendar.add(Calendar.DAY_OF_MONTH, -1)
                        calendar.set(Calendar.HOUR_OF_DAY, 0)
                        calendar.set(Calendar.MINUTE, 0)
                        calendar.set(Calendar.SECOND, 0)
                        periodStart = calendar.timeInMillis
                        calendar.set(Calendar.HOUR_OF_DAY, 23)
                        calendar.set(Calendar.MINUTE, 59)
                        calendar.set(Calendar.SECOND, 59)
                        endDate = calendar.timeInMillis
                    }
                    2 -> {
                        //week
                        periodStart = Date(now.time - DateUtils.WEEK_IN_MILLIS).time
                        endDate = now.time
                    }
                    3 -> {
                        // last month
                        periodStart = Date(now.time - (30 * DateUtils.DAY_IN_MILLIS)).time
                        endDate = now.time
                    }
                    4 -> {
                        //all
                        periodStart = 0
                        endDate = now.time
                    }
                    else -> {
                        // unknown period: empty range
                        endDate = 0
                    }
                }
                val exportCsvTask = ExportCsvTask()
                // Start and end go in as the task's vararg Long params, in that order, and become
                // dates[0] and dates[1].
                exportCsvTask.execute(periodStart, endDate)
                dialog.dismiss()
            }
            .setNegativeButton(R.string.dialog_btn_cancel) { dialog, which -> dialog.dismiss() }
            .create()
        alertDialog.show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        /**
         * Check for export call request code
         */
        if (requestCode == 140 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // Both permissions are checked again instead of reading grantResults, so the dialog
            // opens only when both are held.
            showExportDialog()
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    // Map back and forward actions
    override fun onSupportNavigateUp(): Boolean {
        // Pops one sub-screen if there is one; at the root, finish closes the settings activity.
        if (supportFragmentManager.popBackStackImmediate()) {
            return true
        } else {
            // Exit from activity to main view
            finish()
        }
        // Reached only after finish has been called at the root.
        return super.onSupportNavigateUp()
    }
}
