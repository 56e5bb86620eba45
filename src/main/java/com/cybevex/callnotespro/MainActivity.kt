/*
 * Runs the app's main screen: a three-tab pager (contacts, in-app notes, reminders), a floating
 * action menu that gains mini buttons for recent distinct call-log numbers, and the options menu.
 * onCreate sets things up in a fixed order: preferences and night mode, then the layout binding,
 * the pager and the FAB menu, then permission requests, the overlay check, a one-time cache
 * refresh and an update check. Call-log rows are read on the IO dispatcher inside the activity's
 * own coroutine scope, and each button is built back on Main. prefs and floatingMenu are shared
 * state set in onCreate and read by the later helpers; the scope's job is cancelled in onDestroy.
 */
package com.cybevex.callnotespro

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.Settings
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.android.material.tabs.TabLayout
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.OnSuccessListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.cybevex.callnotespro.ui.ClientsEditor
import com.cybevex.callnotespro.welcome.MyWelcomeActivity
import com.stephentuso.welcome.WelcomeHelper
import app.ui.ChangelogDialog
import app.ui.getContactName
import databinding.ActivityMainBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import kotlin.coroutines.CoroutineContext

class MainActivity : MainActivityBase(), CoroutineScope {

    /**
     * Inflated in onCreate before setupViewPager runs, which needs it because it reads
     * binding.fabMenu and binding.appBar.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * Created in onCreate before any launch, because coroutineContext reads it. Cancelling it in
     * onDestroy stops any pending call-log load and the changelog coroutine.
     */
    lateinit var job: Job

    /**
     * Passed to requestPermissions and compared in onRequestPermissionsResult. Results carrying
     * any other code go only to super.
     */
    private val permissionsRequestCode: Int = 3
    private val crashlytics = FirebaseCrashlytics.getInstance()
    /**
     * Created in onCreate and used by checkAppUpdate and onResume; onResume always follows
     * onCreate, so the lateinit is set by then.
     */
    lateinit var appUpdateManager: AppUpdateManager

    /**
     * Plain launch calls in this activity run on the main thread and are children of job, so
     * cancelling job cancels them all.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Opens the editor with NOTE_TYPE 1 and contact id -1L and no phone number. The call-log
     * buttons instead send NOTE_TYPE 3 plus PHONE_NUMBER.
     */
    private fun createNewInAppContact() {
        val noteEditor = Intent(this, ClientsEditor::class.java)
        noteEditor.putExtra("NOTE_TYPE", 1).putExtra("INAPP_CONTACT_ID", -1L).putExtra("DEBUG_MSG", "MainActivity, createNewInAppContact()")
        startActivity(noteEditor)
    }

    private fun showAddReminderDialog(){
        NewPlanSheet().show(supportFragmentManager, "add_reminder_dialog_fragment")
    }

    /**
     * Runs after setupViewPager in onCreate, so floatingMenu is still null while the pager is
     * configured.
     */
    private fun setupFab() {
        floatingMenu = findViewById(R.id.menu1)
        floatingMenu!!.setMenuButtonShowAnimation(AnimationUtils.loadAnimation(this, R.anim.show_from_bottom))
        floatingMenu!!.setMenuButtonHideAnimation(AnimationUtils.loadAnimation(this, R.anim.hide_to_bottom))
        val fab = findViewById<FloatingActionButton>(R.id.fab_new_inapp)
        fab.setOnClickListener { createNewInAppContact()
            floatingMenu!!.close(false)
        }
        floatingMenu!!.setClosedOnTouchOutside(true)
        // Adds buttons now only if READ_CALL_LOG is already granted. Otherwise
        // onRequestPermissionsResult calls it again once that permission is granted.
        loadFabCallLog()

    }

    /**
     * Tab positions follow the addFragment order: 0 contacts, 1 in-app notes, 2 reminders. The
     * listeners below rely on position 2 being the reminders tab.
     */
    private fun setupViewPager() {
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        val adapter = TabPagerAdapter(supportFragmentManager)
        val floatingReminder = findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(R.id.floating_reminder_button)
        floatingReminder.setOnClickListener {
            showAddReminderDialog()
        }
        adapter.addFragment(Fragment.instantiate(this, ContactsFragment::class.java.name), getString(R.string.tab_contacts))
        adapter.addFragment(InAppNotesFragment.newInstance(0), getString(R.string.tab_inapp))
        adapter.addFragment(RemindersFragment.newInstance(0), getString(R.string.reminders_tab))
        viewPager.adapter = adapter
        val tabs = findViewById<TabLayout>(R.id.tabLayout)
        tabs.setupWithViewPager(viewPager)
        // On the reminders page the FAB menu is hidden and the separate reminder button is shown;
        // every other page reverses this.
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                supportActionBar?.title = getString(R.string.app_name)
                if (position == 2) {
                    floatingMenu?.hideMenuButton(false)
                    floatingReminder.show()

                } else {
                    floatingReminder.hide()
                    floatingMenu?.showMenuButton(false)

                }
            }
        })

        // The preference is stored as a string, so "2" becomes 2 and opens the reminders tab. A
        // value that is not a number makes toInt throw NumberFormatException.
        val defaultTabCode = prefs.getString("prefDefaultTab", "0")!!.toInt()
        viewPager.currentItem = defaultTabCode
        // floatingMenu is still null here because setupFab has not run yet, so the menu is hidden
        // through the binding. This makes the reminder button visible when the app opens on the
        // reminders tab.
        if (defaultTabCode == 2){
            binding.fabMenu.hideMenuButton(false)
            floatingReminder.show()
        }
        tabs.addOnTabSelectedListener(object : TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            override fun onTabSelected(tab: TabLayout.Tab) {
                super.onTabSelected(tab)

                // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<item id>",
                // and the item id defaults to the position. So position 1 looks up
                // "android:switcher:<id>:1", and only fragments implementing ScrollToTopCallback
                // are scrolled.
                val fragment = supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:${viewPager.currentItem}")
                if (fragment is ScrollToTopCallback) {
                    fragment.scrollToTop()
                    binding.appBar.setExpanded(true)
                }
            }
        })
    }

    /**
     * Reads the newest calls first and makes at most 5 buttons from at most 10 rows. For rows with
     * numbers A, A, B, empty, C, D, E, F it adds A, B, C, D and E, then stops on the next pass
     * because counter has reached 5.
     */
    private fun loadFabCallLog() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            launch(Dispatchers.IO) {
                val projection: Array<String> = arrayOf(CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER,
                        CallLog.Calls._ID, CallLog.Calls.CACHED_LOOKUP_URI)

                val dataToShowPref = prefs.getString("data_to_show", Fields2ShowFragment.DEFAULT_DATA_TO_SHOW)!!
                // The result of this check is not used
                dataToShowPref.contains("[!!note!!]")
                var sortOrder = CallLog.Calls.DATE + " DESC"
                // Appending LIMIT to the sort order caps the query at 20 rows on releases before
                // O; newer releases get no cap in the query.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    sortOrder += " LIMIT 20"
                }
                var counter = 0
                val set: MutableSet<String> = HashSet()

                val cursor: Cursor? = contentResolver.query(CallLog.Calls.CONTENT_URI, projection, null, null, sortOrder)

                for (i in 0 until 10) {
                    if (cursor != null && cursor.moveToNext() && counter < 5) {

                        val phoneNumber = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER))
                        var lookupurl: String? = ""
                        // The cached lookup URI is preferred. Only when it is blank and
                        // READ_CONTACTS is granted is the contact resolved by number; any
                        // exception leaves the cached value as it was.
                        lookupurl = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_LOOKUP_URI))
                        if (lookupurl.isNullOrBlank()) {
                            if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                                try {
                                    lookupurl = lookupContactUri(phoneNumber)
                                } catch (ex: Exception) {
                                }
                            }
                        }

                        // Same fallback pattern as the lookup URI: getContactName is tried only
                        // when the cached name is blank and READ_CONTACTS is granted.
                        var name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME))
                        if (name.isNullOrBlank()) {
                            if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                                try {
                                    name = getContactName(applicationContext, phoneNumber)
                                } catch (ex: Exception) {
                                }
                            }
                        }

                        // Duplicates are matched on the exact number string, so one number stored
                        // in two formats, say "+15550100" and "5550100", yields two buttons.
                        if (!set.contains(phoneNumber) && phoneNumber != null && phoneNumber.isNotEmpty()) {
                            // Only create a button if the phone number does not exist in the FAB yet and the number is not empty
                            set.add(phoneNumber) //Add the phone number to the set so we now don't have to add it again
                            counter++
                            withContext(Dispatchers.Main) {
                                val fab: FloatingActionButton = FloatingActionButton(applicationContext)

                                if (name != null && !name.isBlank()) {
                                    //HERE WE SHOW A NAME
                                    fab.labelText = name
                                } else {
                                    //HERE WE SHOW A PHONE NUMBER
                                    fab.labelText = phoneNumber
                                }
                                fab.buttonSize = FloatingActionButton.SIZE_MINI
                                try {
                                    // The photo comes from the lookup URI found above; a null
                                    // drawable or any exception from parsing or opening it falls
                                    // back to the account-circle icon.
                                    val draw: Drawable? = Drawable.createFromStream(this@MainActivity.openContactPhoto(Uri.parse(lookupurl)), null)

                                    if (draw == null) {
                                        //HERE WE SHOW ACCOUNT_CIRCLE IF THERE IS NO DRAWABLE OBJECT
                                        fab.setImageResource(R.drawable.ic_account_circle_white)
                                    } else {
                                        fab.setImageDrawable(draw)
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    //HERE WE SHOW ACCOUNT_CIRCLE IF EXCEPTION IS THROWN
                                    fab.setImageResource(R.drawable.ic_account_circle_white)
                                }

                                val fabMenu: com.github.clans.fab.FloatingActionMenu = findViewById(R.id.menu1)
                                fabMenu.addMenuButton(fab, -1)

                                // Each button captures its own phoneNumber and opens the editor
                                // with NOTE_TYPE 3, then closes the menu without animation.
                                fab.setOnClickListener {
                                    val fabButtonIntent = Intent(baseContext, ClientsEditor::class.java)
                                    fabButtonIntent.putExtra("NOTE_TYPE", 3)
                                            .putExtra("INAPP_CONTACT_ID", -1L)
                                            .putExtra("PHONE_NUMBER", phoneNumber)
                                            .putExtra("DEBUG_MSG", "MainActivity, FAB2")
                                    startActivity(fabButtonIntent)
                                    fabMenu.close(false)
                                }
                            }
                        }
                    } else {
                        break
                    }
                }
                // Closed after the loop, which also covers leaving it early through break.
                cursor?.close()
            }
        }
    }

    private fun dismissDialog(dialog: AlertDialog, view: View) {
        dialog.dismiss()
    }

    /**
     * Appends the photo directory to a contact URI, so .../contacts/42 becomes
     * .../contacts/42/photo, and reads the PHOTO blob from the first row. Returns null when the
     * query gives no cursor, no row or a null blob; use closes the cursor even on the early
     * return.
     */
    private fun openContactPhoto(contactUri: Uri): InputStream? {
        val photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)
        val cursor = contentResolver.query(photoUri, arrayOf(ContactsContract.Contacts.Photo.PHOTO), null, null, null) ?: return null
        cursor.use {
            if (cursor.moveToFirst()) {
                val data = cursor.getBlob(0)
                if (data != null) {
                    return ByteArrayInputStream(data)
                }
            }
        }
        return null
    }

    /**
     * Shown only on M and later when overlay drawing is not yet allowed. The dialog cannot be
     * dismissed: the user either opens the system overlay settings for this package, getting a
     * toast if that screen fails to start, or quits the activity.
     */
    private fun showOverlayPermissionDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                // Warn the user that the overlay won't work until they grant
                // overlay permissions to the app.
                val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                builder.setTitle(getString(R.string.permission_dialog_title))
                builder.setCancelable(false)
                builder.setMessage(getString(R.string.dialog_draw_over_other_apps_text))
                builder.setPositiveButton(getString(R.string.dialog_draw_over_other_apps_button)) { dialog, _ ->
                    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                    try {
                        startActivity(intent)
                    } catch (e: Exception) {
                        Toast.makeText(this, R.string.overlay_permission_failed, Toast.LENGTH_LONG).show()
                        e.printStackTrace()
                    }
                }
                builder.setNegativeButton(getString(R.string.permission_dialog_button_quit)) { dialog, _ ->
                    finish()
                }
                builder.show()
            }
        }
    }

    /**
     * Only missing permissions are requested, so the list is empty when all are held and no
     * request is made. permissionsRequestCode (3) must match the check in onRequestPermissionsResult.
     */
    private fun requestRuntimePermissions() {

        var permissionsToAsk: ArrayList<String> = ArrayList()

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            permissionsToAsk.add(Manifest.permission.READ_CALL_LOG)
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissionsToAsk.add(Manifest.permission.READ_PHONE_STATE)
        }

        // READ_CALENDAR is asked for only when the fields-to-show preference contains the calendar
        // marker; the other four permissions are checked every time.
        val showPref = prefs.getString("data_to_show", Fields2ShowFragment.DEFAULT_DATA_TO_SHOW)!!
        val showCalendarKeys = showPref.contains("[!!calendar!!]")

        if (showCalendarKeys) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                permissionsToAsk.add(Manifest.permission.READ_CALENDAR)
            }
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            permissionsToAsk.add(Manifest.permission.READ_CONTACTS)
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            permissionsToAsk.add(Manifest.permission.WRITE_CONTACTS)
        }

        if (permissionsToAsk.size > 0) {
            ActivityCompat.requestPermissions(this, permissionsToAsk.toTypedArray(), permissionsRequestCode)
        }

    }

    /**
     * Starts an immediate update only when one is available, its priority is at least 5 and the
     * immediate type is allowed. Play priorities run 0 to 5, so only top-priority releases
     * qualify; request code 104 matches onActivityResult and onResume.
     */
    private fun checkAppUpdate() {
        Log.d(logTag, "App update check.")
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener(OnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                    appUpdateInfo.updatePriority() >= 5 /*high prio update*/ &&
                    appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                Log.d(logTag, "App update available.")
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, 104 /*request code*/)
            }
        })
    }
    /**
     * The runOnceUpdateDB flag makes InAppCacheWorker.runNow run on the first launch only. apply
     * writes the flag asynchronously, and every later launch skips the block.
     */
    private fun updateDatabaseOnce() {
        if (!prefs.getBoolean("runOnceUpdateDB", false)) {
            InAppCacheWorker.runNow()
            val editor = prefs.edit()
            editor.putBoolean("runOnceUpdateDB", true)
            editor.apply()
        }
    }

    @Throws
    fun lookupContactUri(phoneNumber: String?): String {
        // Uri.encode escapes characters such as '+' and spaces so the number survives as one path
        // segment of the filter URI.
        val lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber))
        val mPhoneNumberProjection = arrayOf(ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME)
        val cursor: Cursor? = contentResolver.query(lookupUri, mPhoneNumberProjection, null, null, null)

        cursor.use {
            if (cursor != null && cursor.moveToFirst()) {
                val id = cursor.getLong(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID))
                return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id).toString()
            }
        }
        return ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // prefs must be set first: setupViewPager, loadFabCallLog, requestRuntimePermissions and
        // updateDatabaseOnce all read the lateinit. Night mode is set before any layout is
        // inflated.
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        AppCompatDelegate.setDefaultNightMode(getThemeMode(prefs))
        job = Job()

        //Init in-app update manager
        appUpdateManager = AppUpdateManagerFactory.create(this)

        WelcomeHelper(this, MyWelcomeActivity::class.java).show(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)


        setSupportActionBar(findViewById(R.id.toolbar))
        // Must follow setContentView and the binding, because it looks up the pager, tabs and
        // reminder button and reads binding.
        setupViewPager()

        try {
            FirebaseAnalytics.getInstance(this)
        } catch (ex: Exception) {
            crashlytics.recordException(ex)
            ex.printStackTrace()
        }
        // Runs on Main as a child of job, so leaving the activity cancels a changelog that has not
        // finished.
        launch {
            ChangelogDialog(this@MainActivity).showChangelog()
        }

        // Sets up Floating Action Buttons (FAB)
        setupFab()

        // Permission requests come first. The overlay dialog, the one-time cache refresh and the
        // update check follow in the same pass without waiting for the user's answers.
        requestRuntimePermissions()
        showOverlayPermissionDialog()
        updateDatabaseOnce()
        //Check for the available update
        checkAppUpdate()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every coroutine started through this scope, including IO call-log loads still in
        // progress.
        job.cancel()
    }

    /**
     * An open FAB menu takes the back press: it is closed with animation and the activity stays.
     */
    override fun onBackPressed() {
        if (floatingMenu != null && floatingMenu!!.isOpened) {
            floatingMenu!!.close(true)
            return
        }
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_settings -> {
                startActivity(Intent(baseContext, SettingsActivity::class.java))
                return true
            }
            R.id.about -> {

                val dialog = AlertDialog.Builder(this)
                        .setView(R.layout.help_dialog)
                        .setTitle(R.string.about_title)
                        .setCancelable(true).create()
                dialog.show()
                // Looked up only after show(), because the dialog's content view is inflated when
                // it is first shown.
                val tv = dialog.findViewById<TextView>(R.id.TextView01)
                val about: String
                val inputStream: InputStream
                try {
                    inputStream = assets.open("about.html")
                    // available() supplies the buffer size, and the whole asset is read in one
                    // call; an IOException is rethrown unchecked.
                    val bytes = ByteArray(inputStream.available())
                    inputStream.read(bytes)
                    inputStream.close()
                    about = String(bytes)
                } catch (ex: IOException) {
                    throw RuntimeException(ex)
                }

                // The version line is prepended to the HTML, and LinkMovementMethod makes its
                // links clickable.
                val version = "Call Notes v." + getString(R.string.versionName)

                @Suppress("DEPRECATION")
                tv?.text = Html.fromHtml(version + about)
                tv?.movementMethod = LinkMovementMethod.getInstance()
                dialog.findViewById<Button>(R.id.Button01)?.setOnClickListener {
                    dismissDialog(dialog, it)
                }

                return true
            }
            R.id.send_email -> {
                try {
                    val sdk_version = Build.VERSION.SDK_INT
                    val brand = Build.BRAND
                    val device = Build.DEVICE
                    // Builds the subject suffix. For version 3.1, build 45 and SDK 30 it reads
                    // "(3.1r45/30/<brand>/<device>)".
                    val versionName = (getString(R.string.versionName) + "r"
                            + getString(R.string.app_build))
                    val emailIntent = Intent(Intent.ACTION_SEND)
                    emailIntent.data = Uri.parse("mailto:")
                    emailIntent.type = "*/*"
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.support_email)))
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                            "CallNotes Feedback ("
                                    + versionName + "/" + sdk_version + "/" + brand
                                    + "/" + device + ")")
                    // The intent starts only if some activity resolves it; any exception is
                    // recorded to Crashlytics instead of crashing.
                    if (emailIntent.resolveActivity(packageManager) != null) {
                        startActivity(emailIntent)
                    }
                } catch (ex: Exception) {
                    crashlytics.recordException(ex)
                    ex.printStackTrace()
                }
                return true
            }
            R.id.donation -> {
                startActivity(Intent(this, DonationActivity::class.java))
                return true
            }
            R.id.help_articles -> {
                val customTabsIntent = CustomTabsIntent.Builder().build()

                // Opens the help URL in a Custom Tab rather than in a WebView inside the app.
                customTabsIntent.launchUrl(this, Uri.parse(getString(R.string.helpdesk_articles_url)))
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 104 is the request code used by both update-flow starts, so only their failed or
        // cancelled results are logged; every result still goes to super.
        if (requestCode == 104 && resultCode != Activity.RESULT_OK) {
            Log.d(logTag, "Update flow failed! Result code: $resultCode")
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * permissions[i] pairs with grantResults[i]. A denied READ_PHONE_STATE brings up a dialog to
     * ask again or quit, and a granted READ_CALL_LOG fills the FAB menu without a restart. Results
     * for the other permissions are not acted on here.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == permissionsRequestCode) {
            if (permissions.isNotEmpty() && grantResults.isNotEmpty()) {

                for (i in permissions.indices) {
                    if (permissions[i] == Manifest.permission.READ_PHONE_STATE) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                            builder.setTitle(getString(R.string.permission_dialog_title))
                            builder.setCancelable(true)
                            builder.setMessage(getString(R.string.permission_dialog_text))
                            builder.setPositiveButton(getString(R.string.permission_dialog_button_ask_again)) { dialog, which ->
                                requestRuntimePermissions()
                            }
                            builder.setNegativeButton(getString(R.string.permission_dialog_button_quit)) { dialog, which ->
                                finish()
                            }
                            builder.show()
                        }
                    }
                    if (permissions[i] == Manifest.permission.READ_CALL_LOG) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            loadFabCallLog()
                        }
                    }
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        // Resumes an immediate update that is already in progress when the user returns to the
        // activity, using the same request code 104.
        appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                // If an in-app update is already running, resume the update.
                appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        AppUpdateType.IMMEDIATE,
                        this,
                        104)
            }
        }
    }

    /**
     * Keeps two parallel lists that addFragment keeps the same length, so one position indexes
     * both. getItem returns the instance that was added, and setupViewPager adds all three
     * fragments before it attaches the adapter.
     */
    class TabPagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {
        private val fragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()

        override fun getCount(): Int {
            return fragmentList.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return mFragmentTitleList[position]
        }

        override fun getItem(position: Int): Fragment {
            return fragmentList[position]
        }

        fun addFragment(fragment: Fragment, title: String) {
            fragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }
    }

    companion object {
        /**
         * Tag for all Log.d output in this activity.
         */
        private const val logTag = "CNP-MainActivity"
    }

    /**
     * Assigned at the start of onCreate and shared by every helper that reads settings.
     */
    lateinit var prefs: SharedPreferences
    /**
     * Stays null until setupFab runs, which is why the page listener uses safe calls. Outside code
     * can read it but not replace it.
     */
    var floatingMenu: FloatingActionMenu? = null
        private set
}
