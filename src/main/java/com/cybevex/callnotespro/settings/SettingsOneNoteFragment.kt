/*
 * Runs the OneNote sync settings screen. On creation it binds the four OneNote preferences, hands
 * the app's shared auth client to OneNoteAuthManager and checks silently for an existing session,
 * which sets the login title and enables or disables the other preferences. A successful
 * interactive login fetches the user's notebooks in a NotebookListTask and shows a single-choice
 * dialog. The chosen notebook id is saved to the default SharedPreferences and per-note OneNote
 * sync status is cleared. Auth callbacks post UI changes through coroutines on the main
 * dispatcher, tied to a job created in onCreatePreferences and cancelled in onDestroy.
 */
package com.cybevex.callnotespro.settings

import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import app.notes.NoteTagRepository
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.microsoft.services.msa.LiveAuthException
import com.microsoft.services.msa.LiveAuthListener
import com.microsoft.services.msa.LiveConnectSession
import com.microsoft.services.msa.LiveStatus
import com.cybevex.callnotespro.CallNotesApp
import com.cybevex.callnotespro.R
import com.cybevex.callnotespro.SettingsActivity
import com.cybevex.callnotespro.sync.OneNote.API
import com.cybevex.callnotespro.sync.OneNote.ONNotebook
import com.cybevex.callnotespro.sync.OneNote.OneNoteConstants
import com.cybevex.callnotespro.sync.OneNoteSync
import java.util.Calendar
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SettingsOneNoteFragment : PreferenceFragmentCompat(), CoroutineScope {

    lateinit var prefs: SharedPreferences
    /**
     * Combines the main dispatcher with job, so cancelling job in onDestroy also cancels
     * coroutines launched from auth callbacks. The getter reads the lateinit job, so any launch
     * before onCreatePreferences assigns it would throw UninitializedPropertyAccessException.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job
    lateinit var job: Job
    var loginPreference: Preference? = null
    var notebookPreference: Preference? = null
    var syncNowPreference: Preference? = null
    var syncIntervalPreference: Preference? = null
    var settingsActivity: SettingsActivity? = null
    /**
     * Loaded from preferences in onCreatePreferences. NotebookListTask reads it to preselect the
     * current notebook and overwrites it when the user confirms a new one.
     */
    private var selectedNotebookId: String? = null
    val logTag = "CNP-SettingsONFragment"

    private fun checkOneNoteAuth() {
        try {
            settingsActivity?.progressBar?.isIndeterminate = true
            settingsActivity?.progressBar?.visibility = View.VISIBLE
            // Tries to restore a session without showing any login UI. The result arrives later
            // through the listener, which posts every UI change back through launch on the main
            // dispatcher.
            OneNoteAuthManager.authClient.loginSilent(OneNoteConstants.scopes,
                    object : LiveAuthListener {
                        override fun onAuthComplete(status: LiveStatus,
                                                    session: LiveConnectSession?, userState: Any?) {
                            // Only CONNECTED counts as signed in. Any other status is handled
                            // exactly like an auth error.
                            if (status == LiveStatus.CONNECTED) {
                                Log.d(logTag, "Connected")
                                launch(Dispatchers.Main) {
                                    settingsActivity?.progressBar?.visibility = View.GONE
                                    loginPreference?.title = getString(R.string.evernote_str_logout)
                                    notebookPreference?.isEnabled = true
                                    syncNowPreference?.isEnabled = true
                                    syncIntervalPreference?.isEnabled = true
                                    // The same preference acts as a toggle: its click listener is
                                    // swapped here to logout, and in the other branches back to
                                    // startLogin.
                                    loginPreference?.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                                        override fun onPreferenceClick(preference: Preference): Boolean {
                                            logout()
                                            return true
                                        }
                                    }
                                }
                            } else {
                                Log.d(logTag, "Not connected")
                                launch(Dispatchers.Main) {
                                    settingsActivity?.progressBar?.visibility = View.GONE
                                    loginPreference?.title = getString(R.string.evernote_str_login)
                                    notebookPreference?.isEnabled = false
                                    syncNowPreference?.isEnabled = false
                                    syncIntervalPreference?.isEnabled = false
                                    loginPreference?.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                                        override fun onPreferenceClick(preference: Preference): Boolean {
                                            startLogin()
                                            return true
                                        }
                                    }
                                }
                            }
                        }

                        // A failed silent login leaves the screen in the logged-out state, with
                        // the same UI as the not-connected branch.
                        override fun onAuthError(exception: LiveAuthException?, userState: Any?) {
                            launch(Dispatchers.Main) {
                                settingsActivity?.progressBar?.visibility = View.GONE
                                loginPreference?.title = getString(R.string.evernote_str_login)
                                notebookPreference?.isEnabled = false
                                syncNowPreference?.isEnabled = false
                                syncIntervalPreference?.isEnabled = false
                                loginPreference?.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                                    override fun onPreferenceClick(preference: Preference): Boolean {
                                        startLogin()
                                        return true
                                    }
                                }
                            }
                        }
                    })
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    private fun updateLastSyncSummary() {
        // lastSyncON holds epoch milliseconds as a string, and the default "0" marks a sync that
        // has never run.
        val lastSync = prefs.getString("lastSyncON", "0")!!
        val cal = Calendar.getInstance()
        cal.timeInMillis = lastSync.toLong()
        // The check compares the raw string, so only exactly "0" is shown as never. For example, a
        // stored value 7,200,000 ms before now gives the last-sync label followed by a relative
        // span such as "2 hours ago".
        val sumText: String = if (lastSync != "0") {
            getString(R.string.evernote_last_sync) + DateUtils.getRelativeTimeSpanString(cal.timeInMillis)
        } else {
            getString(R.string.evernote_last_sync) + getString(R.string.sync_str_never)
        }
        syncNowPreference?.summary = sumText
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.prefs_onenote, rootKey)
        // The safe cast yields null only when no activity is attached; a host of a different type
        // would throw ClassCastException.
        settingsActivity = activity as SettingsActivity?
        job = Job()
        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        selectedNotebookId = prefs.getString("mSelectedOneNoteNotebookGuid", null)
        loginPreference = findPreference("pref_key_onenote_login")
        notebookPreference = findPreference("pref_key_onenote_notebook")
        syncNowPreference = findPreference("pref_key_onenote_syncnow")
        syncIntervalPreference = findPreference("pref_key_on_sync_interval")

        // checkOneNoteAuth, startLogin and logout all use this client, so it must be set first.
        OneNoteAuthManager.authClient = (requireActivity().application as CallNotesApp).authClient
        // Initialised here so the API is ready before NotebookListTask calls API.getNoteBooks
        // after a login.
        API.init(requireContext())

        // This call needs the auth client, job and preference fields set above, so it has to come
        // after them.
        checkOneNoteAuth()

        // Clicking the notebook preference runs the full interactive login. Only the success path
        // of startLogin opens the notebook list, so the user picks a notebook after every login.
        notebookPreference?.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                startLogin()
                return true
            }
        }

        // Both listeners are stateless singletons that only forward to OneNoteSync, so they hold
        // no reference to this fragment.
        syncNowPreference?.onPreferenceClickListener = SyncNowClickListener
        syncIntervalPreference?.onPreferenceChangeListener = SyncIntervalChangeListener
        updateLastSyncSummary()
    }

    /**
     * Builds a new repository on each call and clears the stored OneNote sync status of all notes.
     * It is called on logout and after the user picks a different notebook.
     */
    fun resetOneNoteSyncStatus() {
        val noteRepository = NoteTagRepository(requireActivity().application)
        noteRepository.deleteAllONSyncStatus()
    }

    /**
     * Interactive login shown over the host activity. Only a CONNECTED result changes the UI;
     * other successful statuses leave the screen unchanged.
     */
    fun startLogin() {
        try {
            OneNoteAuthManager.authClient.login(activity, OneNoteConstants.scopes,
                    object : LiveAuthListener {
                        override fun onAuthComplete(status: LiveStatus, session: LiveConnectSession?, userState: Any?) {
                            if (status == LiveStatus.CONNECTED) {
                                // The fragment may be detached while the login UI is open, and
                                // getString would then throw, so the UI update and notebook fetch
                                // are skipped.
                                if (activity != null) {
                                    Log.d(logTag, "Auth successful")
                                    loginPreference?.title = getString(R.string.evernote_str_logout)
                                    notebookPreference?.isEnabled = true
                                    syncNowPreference?.isEnabled = true
                                    syncIntervalPreference?.isEnabled = true
                                    // The session is asserted non-null on CONNECTED, and its
                                    // access token is passed as the task's only argument.
                                    NotebookListTask().execute(session!!.accessToken)
                                    loginPreference?.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                                        override fun onPreferenceClick(preference: Preference): Boolean {
                                            logout()
                                            return true
                                        }
                                    }
                                }
                            }
                        }

                        // On error the login preference keeps starting login, so the user can
                        // retry.
                        override fun onAuthError(exception: LiveAuthException, userState: Any?) {
                            Log.d(logTag, "Auth error: " + exception.localizedMessage)
                            Toast.makeText(context, "Auth error: " + exception.localizedMessage, Toast.LENGTH_LONG).show()
                            loginPreference?.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                                override fun onPreferenceClick(preference: Preference): Boolean {
                                    startLogin()
                                    return true
                                }
                            }
                        }
                    })
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Logout completes asynchronously. The UI is reset, scheduled sync disabled and note sync
     * status cleared right away, without waiting for the callback.
     */
    fun logout() {
        try {
            OneNoteAuthManager.authClient.logout(object : LiveAuthListener {
                override fun onAuthComplete(status: LiveStatus, session: LiveConnectSession?, userState: Any?) {
                    if (status == LiveStatus.CONNECTED) Log.d(logTag, "Auth successful")
                }

                override fun onAuthError(exception: LiveAuthException, userState: Any?) {
                    Log.d(logTag, "Auth error: " + exception.localizedMessage)
                    Toast.makeText(context, "Auth error: " + exception.localizedMessage, Toast.LENGTH_LONG).show()
                }
            })
            loginPreference?.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference): Boolean {
                    startLogin()
                    return true
                }
            }
            loginPreference?.title = getString(R.string.evernote_str_login)
            notebookPreference?.isEnabled = false
            syncNowPreference?.isEnabled = false
            syncIntervalPreference?.isEnabled = false

            // These local steps do not depend on the logout callback, so a later onAuthError only
            // shows a toast while the screen stays logged out.
            OneNoteSync.disableScheduledSync()
            resetOneNoteSyncStatus()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels coroutines that auth callbacks launched or launch later, so they do not touch
        // the destroyed fragment's preferences.
        job.cancel()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Fetches the notebooks on a background thread into the fields below, then shows the picker
     * dialog on the main thread in onPostExecute. As an inner class it reads and writes the
     * fragment's selectedNotebookId and prefs.
     */
    inner class NotebookListTask : AsyncTask<String?, Void?, Void?>() {
        /**
         * -1 makes the dialog open with no item checked. pendingIndex stays -1 until the user taps
         * an item, so pressing OK without tapping keeps the saved notebook.
         */
        private var selectedIndex = -1
        private var pendingIndex = -1
        private var notebookNames: Array<CharSequence?>? = null
        private var notebooks: List<ONNotebook>? = null

        override fun doInBackground(vararg arg: String?): Void? {
            try {
                notebooks = API.getNoteBooks(arg[0])
                if (notebooks != null) {
                    // The names array is kept parallel to notebooks, so a dialog position maps
                    // straight back to notebooks[position].
                    notebookNames = arrayOfNulls(notebooks!!.size)
                    for (i in notebooks!!.indices) {
                        val notebook = notebooks!![i]
                        notebookNames!![i] = notebook.name
                        // If the saved id matches the third notebook in the list, selectedIndex
                        // becomes 2 and that item starts checked. With no match or no saved id it
                        // stays -1.
                        if (selectedNotebookId != null && notebook.id == selectedNotebookId)
                            selectedIndex = i
                    }
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                // Toasts must be shown from the main thread
                activity?.runOnUiThread {
                    Toast.makeText(context, "Error listing notebooks" + e.message, Toast.LENGTH_LONG).show()
                }
                e.printStackTrace()
            }
            return null
        }

        override fun onPostExecute(v: Void?) {
            super.onPostExecute(v)
            // No dialog is built if the fragment has lost its activity while the fetch ran.
            activity?.let { activity ->
                val builder = AlertDialog.Builder(activity)
                if (notebookNames != null) {
                    builder.setSingleChoiceItems(notebookNames, selectedIndex
                    ) { _, which -> pendingIndex = which }
                    builder.setPositiveButton(R.string.buttonOk) { dialog, _ ->
                        if (pendingIndex > -1) {
                            // pendingIndex indexes the same list the names were built from, so it
                            // selects the notebook the user tapped.
                            selectedNotebookId = notebooks!![pendingIndex].id
                            val editor = prefs.edit()
                            editor.putString("mSelectedOneNoteNotebookGuid", selectedNotebookId)
                            // commit writes synchronously, so the new notebook id is stored before
                            // note sync status is reset.
                            editor.commit()
                            resetOneNoteSyncStatus()
                        }
                        // The dialog is dismissed whether or not a choice was made; without a tap
                        // the stored notebook and note sync status stay unchanged.
                        dialog.dismiss()
                    }
                    builder.create().show()
                }
            }
        }
    }
}
