/*
 * Receives a call type and phone number in its start intent, loads the note data for that number
 * off the main thread, and shows an in-call overlay when the preferences allow it. Once the
 * overlay is up, it watches the call with a PhoneStateListener, or with a phone-state broadcast
 * receiver when the dual-SIM preference is on. It also polls the call state in both modes.
 * Coroutines run on the main dispatcher under a SupervisorJob that is created in onCreate and
 * cancelled in onDestroy. The prefs and telephonyManager fields are set in onStartCommand, so any
 * code that uses them depends on that call having run first.
 */
package com.cybevex.callnotespro

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Parcel
import android.provider.ContactsContract
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CallNotesService : Service(), CoroutineScope {
    /**
     * Id for the foreground notification posted in onCreate; stopForeground(true) removes it
     * again.
     */
    private val notificationId = 7788
    private var channelId = "cnp_service"
    lateinit var prefs: SharedPreferences
    /**
     * Set from the "phonenumber" extra in onStartCommand; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var number: String
    lateinit var job: Job
    lateinit var mContext: Context
    /**
     * Assigned only in showNote, before registerCallMonitor runs, so the listener and receiver
     * that read its fields find it initialized.
     */
    lateinit var overlay: InCallNoteOverlay
    private var stateListener: CallStateListener? = null
    private lateinit var telephonyManager: TelephonyManager
    private lateinit var mCallEndReceiver: BroadcastReceiver
    private val crashlytics = FirebaseCrashlytics.getInstance()
    private val binder = CallNotesBinder()

    /**
     * Reads job, so a launch before onCreate would throw; every plain launch therefore runs on the
     * main thread.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job


    /**
     * The listener and the receiver are mutually exclusive, chosen by prefDualSIM (default false),
     * but the polling coroutine is started in both cases.
     */
    private fun registerCallMonitor() {
        val useDual = prefs.getBoolean("prefDualSIM", false)
        if (!useDual) {
            stateListener = CallStateListener()
            telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_CALL_STATE)
        } else {
            mCallEndReceiver = CallEndReceiver()
            val intentFilter = IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            mContext.registerReceiver(mCallEndReceiver, intentFilter)
        }
        scheduleCallStatusCheck()
    }


    // Waits about 500 ms unless the delay is disabled
    private fun pause(removeDelay: Boolean) {
        if (!removeDelay) {
            val timeout = System.currentTimeMillis() + 500
            // The remaining time is recomputed on each pass, so an interrupted sleep, whose
            // exception is swallowed, resumes until the 500 ms deadline. A negative argument to
            // sleep makes it throw, and that exception is caught too; the service's monitor is
            // held while sleeping.
            while (System.currentTimeMillis() < timeout) {
                synchronized(this) {
                    try {
                        Thread.sleep(timeout - System.currentTimeMillis())
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }

    /**
     * The foreground state is dropped only on O and later, matching where onCreate starts it. The
     * broadcast receiver is not unregistered here; its callers and onDestroy handle that.
     */
    private fun stopCallService() {
        Log.d(logTag, "Stop service")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            stopForeground(true)
        unregisterListener()
        stopSelf()
    }


    /**
     * Waits 3000 ms, then checks every 1750 ms. Any state above idle, whether ringing or off-hook,
     * keeps it waiting. For example, a call that ends right after a check is noticed up to 1750 ms
     * later, and the service then stops. The loop dies with job in onDestroy.
     */
    private fun scheduleCallStatusCheck() {
        launch {
            delay(3000)
            while (true) {
                if (telephonyManager.callState > TelephonyManager.CALL_STATE_IDLE)
                    delay(1750)
                else {
                    stopCallService()
                    break
                }
            }
        }
    }

    /**
     * Stops the service if the number is filtered out. Otherwise it shows the overlay either
     * through checkOverlayAndShow, when showDTCPref is set, or through showWithDelay with a
     * user-set time. It then starts call monitoring even if displaying threw.
     */
    private fun showNote(noteData: NoteProvider, number: String, type: Int?) {
        if (!isNumberInFilterGroups(number)) {
            val showDTC = prefs.getBoolean("showDTCPref", true)
            overlay = InCallNoteOverlay(this, number, type, noteData)
            if (showDTC) {
                try {
                    overlay.checkOverlayAndShow()
                } catch (e: Exception) {
                    crashlytics.recordException(e)
                }
            } else {
                // Stays 3500 when the preference text is not a number, for example "abc" throws
                // NumberFormatException, which is caught here.
                var displayTime: Long? = 3500
                val displayTimeString = prefs.getString("toasttimePref", "3500")!!
                try {
                    displayTime = displayTimeString.toLong()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    overlay.showWithDelay(displayTime)
                } catch (e: Exception) {
                    crashlytics.recordException(e)
                }
            }
            registerCallMonitor()
        } else
            stopCallService()
    }

    // Returns true when the note must not be shown for this number
    private fun isNumberInFilterGroups(number: String): Boolean {
        val selectedGroups = prefs.getStringSet("selectFilterGroups", null)
        // With showForGroupsOnly, the selected groups act as an allow list; without it, they act
        // as a block list. If no group is selected or READ_CONTACTS is not granted, the method
        // returns false and the note is shown. Example: the selected groups are {"5"} and the
        // contact is in ["3","5"]: the allow-list mode returns false (shown) and the block-list
        // mode returns true (hidden). An unknown number yields an empty list, which is hidden in
        // allow-list mode and shown in block-list mode.
        if (prefs.getBoolean("showForGroupsOnly", false)) {
            if (selectedGroups != null && selectedGroups.size > 0 && ContextCompat.checkSelfPermission(
                    mContext,
                    android.Manifest.permission.READ_CONTACTS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                val groupIds = getContactGroupIds(number)
                return groupIds.none { it in selectedGroups }
            }
        } else {
            if (selectedGroups != null && selectedGroups.size > 0 && ContextCompat.checkSelfPermission(
                    mContext,
                    android.Manifest.permission.READ_CONTACTS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                val groupIds = getContactGroupIds(number)
                return groupIds.any { it in selectedGroups }
            }
        }
        return false
    }

    /**
     * Detaches only the PhoneStateListener by listening with LISTEN_NONE; failures are logged and
     * reported to Crashlytics.
     */
    fun unregisterListener() {
        Log.d(logTag, "unregister listener")
        if (telephonyManager != null && stateListener != null) {
            try {
                telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_NONE)
            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    /**
     * Runs two queries: PhoneLookup resolves the number to the first matching contact id, then
     * that contact's GroupMembership data rows give their GROUP_ROW_ID values. The values are
     * returned as strings so they compare with the string set stored in prefs. It returns an empty
     * list when there is no match or the lookup cursor is null.
     */
    fun getContactGroupIds(number: String?): ArrayList<String> {
        val contactGroupIds = ArrayList<String>()
        val contactUri = Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(number)
        )
        val projection = arrayOf(ContactsContract.PhoneLookup._ID)
        val cursor = contentResolver.query(contactUri, projection, null, null, null)

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val contactIdIdx =
                    cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID)
                val contactId = cursor.getString(contactIdIdx)
                val groupMembershipCursor = contentResolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    null,
                    ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                    arrayOf(contactId, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE),
                    null
                )

                while (groupMembershipCursor!!.moveToNext()) {
                    val groupRowId =
                        groupMembershipCursor.getLong(groupMembershipCursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID))
                    contactGroupIds += groupRowId.toString()
                }
                groupMembershipCursor.close()
            }
            cursor.close()
        }

        return contactGroupIds
    }


    /**
     * Single-SIM mode. When the phone goes off-hook on an incoming call (callType 0) with
     * hideOnAnswer set, a visible overlay with a floating button is left as is, while an overlay
     * without the button ends the service. Idle always stops the service; ringing only reaches the
     * superclass.
     */
    inner class CallStateListener : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            when (state) {
                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    if (overlay.hideOnAnswer && !overlay.minimized && overlay.callType == 0 && overlay.showFab) {
                        super.onCallStateChanged(state, incomingNumber)
                        return
                    } else
                        if (overlay.hideOnAnswer && overlay.callType == 0 && !overlay.showFab) {
                            // The receiver is set only in dual-SIM mode, so the check keeps an
                            // uninitialized lateinit from throwing.
                            if (this@CallNotesService::mCallEndReceiver.isInitialized)
                                try {
                                    mContext.unregisterReceiver(mCallEndReceiver)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            stopCallService()
                        }
                }
                TelephonyManager.CALL_STATE_IDLE -> {
                    stopCallService()
                }
            }
            super.onCallStateChanged(state, incomingNumber)
        }
    }

    /**
     * Dual-SIM mode. It reads the current call state from TelephonyManager rather than from the
     * broadcast's extras. On answer it minimizes an overlay that has the floating button instead
     * of leaving it up.
     */
    inner class CallEndReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            when (tm.callState) {
                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    if (overlay.hideOnAnswer && !overlay.minimized && overlay.callType == 0 && overlay.showFab) {
                        overlay.minimize()
                        return
                    } else
                        if (overlay.hideOnAnswer && overlay.callType == 0 && !overlay.showFab) {
                            if (mCallEndReceiver != null)
                                try {
                                    mContext.unregisterReceiver(mCallEndReceiver)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            stopCallService()
                        }
                }
                // Unregisters itself before stopping; a receiver that is already unregistered
                // makes unregisterReceiver throw IllegalArgumentException, which is caught.
                TelephonyManager.CALL_STATE_IDLE -> {
                    try {
                        mContext.unregisterReceiver(mCallEndReceiver)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    stopCallService()
                }
            }
        }
    }

    /**
     * The returned binder only delegates to Binder's default transaction handling.
     */
    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * On O and later, it creates a low-importance channel and enters the foreground with an
     * untitled notification before any start command is handled; below O the service never runs in
     * the foreground.
     */
    override fun onCreate() {
        mContext = this
        job = SupervisorJob()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                channelId,
                getString(R.string.notification_service_title),
                NotificationManager.IMPORTANCE_LOW
            )
            val manager = getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager
            manager.createNotificationChannel(serviceChannel)
            val notification = NotificationCompat.Builder(this, channelId)
                .setSubText("")
                .setContentTitle("")
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.status_bw_48)
                .build()
            startForeground(notificationId, notification)
        }
    }

    /**
     * Cancels the job first, so the polling loop and any pending note load stop. It then repeats
     * the listener and receiver cleanup, because the service can also be destroyed without going
     * through the paths that call stopCallService.
     */
    override fun onDestroy() {
        job.cancel()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            stopForeground(true)
        unregisterListener()
        if (this::mCallEndReceiver.isInitialized)
            try {
                mContext.unregisterReceiver(mCallEndReceiver)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        super.onDestroy()
    }

    /**
     * Needs both "call_type" and "phonenumber" extras, otherwise it stops. The try/catch covers
     * only the setup, because launch returns at once; exceptions inside the coroutine are not
     * caught here.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(logTag, "Service: onStartCommand")
        // Refreshed on every start, before anything that polls or listens uses it.
        telephonyManager = mContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        prefs = PreferenceManager.getDefaultSharedPreferences(this)

        try {
            if (intent != null && intent.hasExtra("call_type") && intent.hasExtra("phonenumber")) {
                val showEditButtonAlways = prefs.getBoolean("showEditButtonAlwaysPref", true)
                val removeDelay = prefs.getBoolean("prefRemoveDelay", true)

                val bundle = intent.extras!!
                val type = bundle.getInt("call_type")
                number = bundle.getString("phonenumber")!!
                launch(Dispatchers.Main) {
                    // The note text is built on the IO dispatcher, and the decision to show it is
                    // made back on the main thread.
                    val noteData = withContext(Dispatchers.IO) { NoteProvider(mContext, number, type) }
                    when {

                        // Type 0 is gated by showIncomingPref and type 1 by showOutgoingPref; both
                        // also need showtoastPref. Any other type stops the service.
                        type == 0 && prefs.getBoolean(
                            "showtoastPref",
                            true
                        ) && prefs.getBoolean(
                            "showIncomingPref",
                            true
                        ) -> {
                            // The note is shown when it has text, or when showEditButtonAlwaysPref
                            // is set even though it is empty; otherwise the service stops.
                            if (noteData.buildNoteText().toString() != "") {
                                // Runs on the main thread, so a 500 ms pause blocks it.
                                pause(removeDelay = removeDelay)
                                showNote(noteData, number, 0)
                            } else
                                if (showEditButtonAlways) {
                                    pause(removeDelay)
                                    showNote(noteData, number, 0)
                                } else
                                    stopCallService()
                        }

                        type == 1 && prefs.getBoolean(
                            "showtoastPref",
                            true
                        ) && prefs.getBoolean(
                            "showOutgoingPref",
                            true
                        ) -> {
                            Log.i(logTag, "Outgoing - show toast")
                            if (noteData.buildNoteText().toString() != "") {
                                pause(removeDelay = removeDelay)
                                showNote(noteData, number, 1)
                            } else
                                if (showEditButtonAlways) {
                                    pause(removeDelay)
                                    showNote(noteData, number, 1)
                                } else
                                    stopCallService()
                        }
                        else -> stopCallService()
                    }
                }

            } else {
                stopCallService()
            }

        } catch (e: Exception) {
            e.printStackTrace()
            crashlytics.recordException(e)
            stopCallService()
        }
        // After the process is killed, the service is not recreated without a new start intent.
        return START_NOT_STICKY
    }


    class CallNotesBinder : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            return super.onTransact(code, data, reply, flags)
        }
    }


    companion object {
        /**
         * Shared by every log call in this service, including those from the inner classes.
         */
        private var logTag = "CNP-CallNotesService"
    }

}
