/*
 * Hosts the app's settings screen and wires each preference row to an action: Evernote and OneNote
 * login and logout, notebook choice, sync scheduling, JSON backup and restore, CSV export, sharing
 * and a toast preview. onCreate looks up the rows, attaches click listeners and sets the sync
 * rows' enabled state from the current login state; later login, logout and auth callbacks flip
 * the same rows. Backup, restore and export run as AsyncTasks that share the single progressDialog
 * field. On Android M and later these actions first request runtime permissions, and
 * onRequestPermissionsResult resumes them once granted. Chosen notebook IDs and sync intervals
 * live in the default SharedPreferences.
 */
package com.cybevex.callnotespro;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.crashlytics.android.Crashlytics;
import com.evernote.auth.EvernoteAuth;
import com.evernote.auth.EvernoteService;
import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.asyncclient.EvernoteCallback;
import com.evernote.clients.ClientFactory;
import com.evernote.clients.UserStoreClient;
import com.evernote.edam.type.Notebook;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.microsoft.services.msa.LiveAuthClient;
import com.microsoft.services.msa.LiveAuthException;
import com.microsoft.services.msa.LiveAuthListener;
import com.microsoft.services.msa.LiveConnectSession;
import com.microsoft.services.msa.LiveStatus;
import com.cybevex.callnotespro.db.DatabaseHelper;
import com.cybevex.callnotespro.OneNote.API;
import com.cybevex.callnotespro.OneNote.ONNotebook;
import com.cybevex.callnotespro.OneNote.OneNoteConstants;
import com.cybevex.callnotespro.welcome.MyWelcomeActivity;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Used only to log a login event when the user confirms Evernote sign-in.
     */
    FirebaseAnalytics analytics;

    /**
     * Default shared preferences. They hold the sync intervals, the last-sync timestamps and the
     * chosen notebook IDs, and this activity listens to them from onCreate until onDestroy.
     */
    SharedPreferences prefs;
    EvernoteSession evernoteSession;
    /**
     * Looked up by key in onCreate. Login, logout and auth callbacks then toggle the summary and
     * enabled state of the Evernote group or the OneNote group as a unit.
     */
    Preference evernotePref, notebookPref, evernoteSyncNowPref, syncIntervalPref, onenoteLoginPref, onenoteNotebookPref,
            onenoteSyncNowPref, onenoteSyncIntervalPref;
    /**
     * Shared by both services. The Evernote callback and the OneNote picker each write their
     * chosen notebook ID here, then persist it under a separate key.
     */
    String selectedNotebookGuid;
    String logTag = "CNP-Preferences";
    LiveAuthClient liveAuthClient;

    /**
     * Both fields point to this activity once onCreate runs, so anonymous listeners and inner
     * tasks can use them as a context.
     */
    Activity activity;
    Context context;
    /**
     * At most one of BackupTask, CsvExportTask and RestoreTask owns this at a time. Each task
     * overwrites it in onPreExecute and dismisses it in onPostExecute.
     */
    ProgressDialog progressDialog;

    // permission IDs
    int backupPermissionRequest = 134;
    /**
     * Matched by the literal case 140 in onRequestPermissionsResult, which rechecks all three
     * export permissions instead of reading grantResults.
     */
    int exportPermissionRequest = 140;
    /**
     * Matched by case 135 in onRequestPermissionsResult. A grant there calls restoreBackup again.
     */
    int restorePermissionRequest = 135;

    /**
     * Created lazily by whichever logout path runs first, then reused to clear sync data.
     */
    DatabaseHelper dbHelper;


    /**
     * Only the two sync-interval keys are handled; changes to any other key are ignored. The row
     * summary shows the chosen entry's label. The stored value, parsed as an integer, either
     * cancels periodic sync when it is 0 or schedules sync with that value. For example, a stored
     * "0" under pref_key_sync_interval calls EvernoteSync.cancelPeriodicSync.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (key.equals("pref_key_sync_interval")) {
            Preference connectionPref = findPreference(key);
            // Set summary to be the user-description for the selected value
            ListPreference listPref = (ListPreference) connectionPref;
            connectionPref.setSummary(listPref.getEntry());
            // Integer.valueOf throws NumberFormatException on non-numeric text, so every entry
            // value of this list must be an integer string.
            Integer value = Integer.valueOf(listPref.getValue());
            if (value == 0) {
                EvernoteSync.cancelPeriodicSync();
            } else {
                EvernoteSync.schedulePeriodicSync(value);
            }
        }

        // Same handling for the OneNote interval, routed to OneNoteSync instead.
        if (key.equals("pref_key_on_sync_interval")) {
            Preference connectionPref = findPreference(key);
            // Set summary to be the user-description for the selected value
            ListPreference listPref = (ListPreference) connectionPref;
            connectionPref.setSummary(listPref.getEntry());
            Integer value = Integer.valueOf(listPref.getValue());
            if (value == 0) {
                OneNoteSync.cancelPeriodicSync();
            } else {
                OneNoteSync.schedulePeriodicSync(value);
            }
        }

    }

    /**
     * Steps must run in this order. The XML is inflated before any findPreference call. The
     * Evernote session is built before its login state is read. The OneNote rows are looked up
     * before the loginSilent callback, which can fire later, touches them.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // findPreference returns null for any key the XML lacks, and most lookups below are used
        // without a null check.
        addPreferencesFromResource(R.xml.preferences);
        context = this;
        activity = this;

        final CallNotesApp application = (CallNotesApp) getApplication();
        analytics = FirebaseAnalytics.getInstance(this);

        // Registered here and unregistered in onDestroy, so interval changes are handled only
        // while this activity exists.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Set up a listener whenever a key changes
        prefs.registerOnSharedPreferenceChangeListener(this);

        onenoteSyncIntervalPref = this.getPreferenceScreen().findPreference("pref_key_on_sync_interval");

        Preference toastTimePref = this.getPreferenceScreen().findPreference("toasttimePref");
        Preference fontSizePref = this.getPreferenceScreen().findPreference("fontsizePref");

        // Assign Event handlers

        toastTimePref.setOnPreferenceChangeListener(preferenceChangeListener);
        // Both numeric rows share one validator, which rejects anything that is not a positive
        // integer.
        fontSizePref.setOnPreferenceChangeListener(preferenceChangeListener);

        // asSingleton makes this the session that later calls to getEvernoteClientFactory, in
        // onEvernoteLoggedIn and selectEvernoteNotebook, go through.
        evernoteSession = new EvernoteSession.Builder(this)
                .setEvernoteService(EvernoteConfig.EVERNOTE_SERVICE)
                .setSupportAppLinkedNotebooks(true)
                .setSuggestedNotebookName("CallNotesPro")
                .build(EvernoteConfig.CONSUMER_KEY, EvernoteConfig.CONSUMER_SECRET)
                .asSingleton();

        liveAuthClient = application.getAuthClient();
        onenoteLoginPref = this.getPreferenceScreen().findPreference("pref_key_onenote_login");
        notebookPref = this.getPreferenceScreen().findPreference("pref_key_evernote_notebook");
        evernoteSyncNowPref = this.getPreferenceScreen().findPreference("pref_key_evernote_syncnow");
        syncIntervalPref = findPreference("pref_key_sync_interval");
        onenoteNotebookPref = this.getPreferenceScreen().findPreference("pref_key_onenote_notebook");
        // Tapping the OneNote notebook row runs a full interactive login. On success that login
        // opens the notebook picker. Returning false lets default click handling continue.
        onenoteNotebookPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

           @Override
           public boolean onPreferenceClick(Preference preference) {
               loginOneNote();
               return false;
           }
       });
        onenoteSyncNowPref = this.getPreferenceScreen().findPreference("pref_key_onenote_syncnow");
        evernotePref = findPreference("pref_key_evernote");
        // Each tap toggles. When logged in, the tap logs out and clears local sync state;
        // otherwise it asks for confirmation before starting authentication.
        if (evernotePref != null) {
        evernotePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Log.d(logTag, "Starting evernote integration");
                if (evernoteSession.isLoggedIn()) {

                    // delete authentication token on evernote servers
                    final String authToken = evernoteSession.getAuthToken();

                    // revokeLongSession is a network call, so it runs on its own thread. The token
                    // is read beforehand so the thread still has it after logOut below.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                EvernoteAuth evernoteAuth = new EvernoteAuth(EvernoteService.PRODUCTION, authToken);
                                ClientFactory factory = new ClientFactory(evernoteAuth);
                                UserStoreClient userStoreClient = factory.createUserStoreClient();
                                userStoreClient.revokeLongSession();
                            } catch (Exception e) {
                                // Revocation errors are only printed and reported; they never
                                // reach the UI, and the local logout below does not wait for this
                                // thread.
                                try {
                                    e.printStackTrace();
                                    Crashlytics.logException(e);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    });
                    thread.start();
                    // Local logout happens at once, in parallel with the revocation thread.
                    evernoteSession.logOut();
                    evernotePref.setSummary(getString(R.string.evernote_str_login));
                    notebookPref.setEnabled(false);
                    evernoteSyncNowPref.setEnabled(false);
                    syncIntervalPref.setEnabled(false);
                    // Cancels pending Evernote jobs, then clears sync data in the database.
                    EvernoteSync.cancelAllJobs();

                    if (dbHelper == null)
                        dbHelper = new DatabaseHelper(getApplication());

                    dbHelper.clearSyncData();

                } else {
                    AlertDialog.Builder cancelDialog = new AlertDialog.Builder(context);
                    String msg = getResources().getString(R.string.evernote_warning_alpha);

                    cancelDialog.setMessage(msg).setCancelable(true)
                            .setPositiveButton(getResources().getString(R.string.btnYes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "evernote_login");
                                    analytics.logEvent("login", bundle);
                                    // Starts the Evernote login flow. Its result comes back to
                                    // onActivityResult, where the case marked as the Evernote
                                    // login result calls onEvernoteLoggedIn.
                                    evernoteSession.authenticate(activity);
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.btnNo), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = cancelDialog.create();
                    alert.show();
                }
                // Returning true marks the click as handled.
                return true;
            }
        });
        }
        // Sets the initial row state from the stored Evernote session, so a returning user who is
        // already logged in sees the rows enabled.
        boolean isLoggedIn = evernoteSession.isLoggedIn();

        // update the relevant summary text
        if (isLoggedIn) {
            evernotePref.setSummary(getString(R.string.evernote_str_logout));
            notebookPref.setEnabled(true);
            evernoteSyncNowPref.setEnabled(true);
            syncIntervalPref.setEnabled(true);
        } else {
            evernotePref.setSummary(getString(R.string.evernote_str_login));
            notebookPref.setEnabled(false);
            evernoteSyncNowPref.setEnabled(false);
            syncIntervalPref.setEnabled(false);
        }

        notebookPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Lists notebooks in the background. EvernoteNotebookCallback then shows the
                // chooser and saves the pick.
                selectEvernoteNotebook();
                return true;
            }
        });

        evernoteSyncNowPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Reachable only while this row is enabled, which the login handling ties to being
                // logged in to Evernote.
                EvernoteSync.syncNow();
                return true;
            }
        });

        onenoteSyncNowPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                OneNoteSync.syncNow();
                return true;
            }
        });

        Preference backupPref = findPreference("doBackupPref");
        if (backupPref != null) {
            backupPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Before M, storage permission is granted at install, so the task runs
                    // directly. From M on, a missing permission is requested first, and
                    // onRequestPermissionsResult starts BackupTask once it is granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            // requesting permission
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    backupPermissionRequest);
                            Log.d(logTag, "requesting contacts permission");
                        } else {
                            new BackupTask().execute();
                        }
                    } else {
                        new BackupTask().execute();
                    }
                    return true;
                }
            });
        }

        Preference restorePref = findPreference("doRestorePref");

        if (restorePref != null) {
            restorePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Same pattern as backup, but with read permission. A grant later re-enters
                    // restoreBackup.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            // requesting permission
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    restorePermissionRequest);
                            Log.d(logTag, "requesting contacts permission");
                        } else {
                            restoreBackup();
                        }
                    } else {
                        restoreBackup();
                    }
                    return true;
                }
            });
        }

        Preference testtoast = findPreference("showToastPref");
        testtoast.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                PopupToast toast = new PopupToast(getBaseContext());
                toast.isPreview = true;
                toast.show(5000l);
                return true;
            }
        });

        Preference export2CSV = findPreference("export2CSV");

        if (export2CSV != null) {
            export2CSV.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Export needs storage, call log and contacts access. If any one is missing,
                    // all three are requested together, and case 140 rechecks all of them before
                    // exporting.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if ((androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED
                                || androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG)
                                != PackageManager.PERMISSION_GRANTED)
                                || (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                                != PackageManager.PERMISSION_GRANTED)) {
                            // requesting permission
                            requestPermissions(new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_CALL_LOG,
                                    Manifest.permission.READ_CONTACTS},
                                    exportPermissionRequest);
                            Log.d(logTag, "requesting contacts permission");
                        } else {
                            exportCsv();
                        }
                    } else {
                        exportCsv();
                    }

                    return true;
                }
            });
        }

        Preference share = findPreference("sharePref");
        share.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Shares plain text through a chooser with no file attached.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                String sAux = getResources().getString(R.string.share_text);
                intent.putExtra(Intent.EXTRA_TEXT, sAux);
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.feedback_title)));
                return true;
            }
        });

        Preference dataPref = findPreference("dataPref");
        dataPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getBaseContext(), Fields2Show.class);
                startActivity(intent);
                return true;
            }
        });

        Preference welcome = findPreference("welcomePref");
        welcome.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                new com.stephentuso.welcome.WelcomeHelper(activity, MyWelcomeActivity.class).forceShow();
                return true;
            }
        });

        // Set last sync preference text
        String lastSync = prefs.getString("lastSync", "0");
        // Both timestamps are stored as strings of epoch milliseconds, with "0" meaning the
        // service never synced. Long.valueOf throws if either holds non-numeric text.
        String lastSyncOneN = prefs.getString("lastSyncON", "0");
        // One Calendar is reused for both services; it only carries the millisecond value into
        // getRelativeTimeSpanString.
        Calendar sTime = Calendar.getInstance();
        sTime.setTimeInMillis(Long.valueOf(lastSync));
        String value;
        // The string is checked, not the parsed number, so only the exact text "0" shows the
        // never-synced wording. Any other value becomes a span relative to the time the screen
        // opened.
        if (!lastSync.equals("0")) {
            String sAux = getString(R.string.evernote_last_sync)
                    + DateUtils.getRelativeTimeSpanString(sTime.getTimeInMillis());
            value = sAux;
        } else {
            value = getString(R.string.evernote_last_sync) + getString(R.string.sync_str_never);
        }
        evernoteSyncNowPref.setSummary(value);

        sTime.setTimeInMillis(Long.valueOf(lastSyncOneN));
        String value_on;

        // The OneNote summary reuses the Evernote last-sync label string.
        if (!lastSyncOneN.equals("0")) {
            String sAux = getString(R.string.evernote_last_sync)
                    + DateUtils.getRelativeTimeSpanString(sTime.getTimeInMillis());
            value_on = sAux;
        } else {
            value_on = getString(R.string.evernote_last_sync) + getString(R.string.sync_str_never);
        }

        onenoteSyncNowPref.setSummary(value_on);

        try {
            // loginSilent tries to restore a OneNote session without UI. The listener enables or
            // disables the OneNote rows and installs either logout or login as the login row's
            // click action.
            liveAuthClient.loginSilent(OneNoteConstants.scopes, new LiveAuthListener() {
                @Override
                public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {

                    // Only CONNECTED counts as logged in. Any other status gets the same treatment
                    // as an auth error.
                    if (status.equals(LiveStatus.CONNECTED)) {
                        onenoteLoginPref.setSummary(getString(R.string.evernote_str_logout));
                        onenoteNotebookPref.setEnabled(true);
                        onenoteSyncNowPref.setEnabled(true);
                        onenoteSyncIntervalPref.setEnabled(true);

                        // The login row's listener is replaced, not toggled, so every state change
                        // has to install the opposite action again.
                        onenoteLoginPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                logoutOneNote();
                                return true;
                            }
                        });
                    } else {
                        onenoteLoginPref.setSummary(getString(R.string.evernote_str_login));
                        onenoteNotebookPref.setEnabled(false);
                        onenoteSyncNowPref.setEnabled(false);
                        onenoteSyncIntervalPref.setEnabled(false);
                        onenoteLoginPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                loginOneNote();
                                return true;
                            }
                        });
                    }

                    Log.d(logTag, "Auth successful");
                }

                @Override
                public void onAuthError(LiveAuthException exception, Object userState) {

                    onenoteLoginPref.setSummary(getString(R.string.evernote_str_login));
                    onenoteNotebookPref.setEnabled(false);
                    onenoteSyncNowPref.setEnabled(false);
                    onenoteSyncIntervalPref.setEnabled(false);
                    onenoteLoginPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            loginOneNote();
                            return true;
                        }
                    });
                }
            });
        } catch (Exception e) {
            // If starting the silent login throws, the exception is only reported, and the OneNote
            // rows keep the state loaded from the XML.
            Crashlytics.logException(e);
        }
    }

    /**
     * Handles two request codes: 199, from restoreBackup's file chooser, and the Evernote login
     * result. Any other code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 199:
                if (resultCode == RESULT_OK) {

                    // UriPathResolver turns the content URI into a file path. On
                    // URISyntaxException, src stays empty, and RestoreTask then treats the
                    // argument as absent and uses its default path.
                    Uri selectedFile = data.getData();
                    String src = "";
                    try {
                        src = UriPathResolver.getPath(context, selectedFile);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                    final String restorePath = src;

                    AlertDialog.Builder cancelDialog = new AlertDialog.Builder(context);
                    String msg = getString(R.string.restore_question, src);
                    cancelDialog.setMessage(msg)
                            .setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    RestoreTask restoreTask = new RestoreTask();
                                    // Passing the path makes RestoreTask restore from the chosen
                                    // file instead of the default location.
                                    restoreTask.execute(restorePath);
                                }
                            })
                            .setNegativeButton(R.string.btnNo, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                    AlertDialog alert = cancelDialog.create();
                    alert.show();
                }
                break;
            // Evernote login result
            case 14390:
                if (resultCode == Activity.RESULT_OK) {
                    // Only a successful result updates the rows; a cancelled login leaves them as
                    // they were.
                    onEvernoteLoggedIn();
                }
                break;
        }
    }

    /**
     * Enables the Evernote rows and, without asking the user, stores the first notebook returned
     * as the destination. This overwrites any earlier choice in both selectedNotebookGuid and
     * mSelectedNotebookGuid.
     */
    private void onEvernoteLoggedIn() {
        evernotePref.setSummary(getString(R.string.evernote_str_logout));
        notebookPref.setEnabled(true);
        evernoteSyncNowPref.setEnabled(true);
        syncIntervalPref.setEnabled(true);

        // fetch default notebook
        evernoteSession.getEvernoteClientFactory().getNoteStoreClient().listNotebooksAsync(new EvernoteCallback<List<Notebook>>() {

            @Override
            public void onSuccess(List<Notebook> notebooks) {
                storeDefaultNotebook(notebooks);
            }

            public void storeDefaultNotebook(List<Notebook> notebooks) {
                // Precondition: the account has at least one notebook, because get(0) is read
                // unconditionally. The choice follows whatever order the listing returns.
                selectedNotebookGuid = notebooks.get(0).getGuid();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("mSelectedNotebookGuid", selectedNotebookGuid);
                // commit writes synchronously and returns only after the value is stored, unlike
                // apply.
                editor.commit();
            }

            @Override
            public void onException(Exception exception) {
                Crashlytics.log(Log.ERROR, logTag, "Error listing notebooks" + exception.getLocalizedMessage());
                exception.printStackTrace();
                Toast.makeText(getApplicationContext(), "Error listing notebooks", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Passes this activity to the callback, which uses it as the dialog context and as the owner
     * of selectedNotebookGuid and prefs.
     */
    public void selectEvernoteNotebook() {

        // list notebooks and let the user pick one
        evernoteSession.getEvernoteClientFactory().getNoteStoreClient().listNotebooksAsync(new EvernoteNotebookCallback(this));
    }

    /**
     * Shared by the toast-time and font-size rows. Returning false rejects the new value, so it is
     * not saved.
     */
    Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            return validateNumberInput(newValue);
        }
    };

    /**
     * Asks for a period, turns the spinner position into a start and end in epoch milliseconds,
     * and hands both to CsvExportTask. Spinner positions 0 to 4 must stay in the order today,
     * yesterday, last week, last month, all time, or the ranges will not match the labels.
     */
    public void exportCsv() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_export, null);

        final Spinner periodSpinner = (Spinner) dialogView.findViewById(R.id.spinnerPeriod);
        builder.setView(dialogView).setTitle(R.string.dialog_export_to_csv_title).setPositiveButton(R.string.dialog_btn_export,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        int spinnerIndex = periodSpinner.getSelectedItemPosition();

                        // A position outside 0 to 4 leaves both bounds at 0.
                        Long start = 0l;
                        Long end = 0l;
                        Date now = new Date();
                        if (spinnerIndex == 0) {
                            // Today operation range
                            Calendar todayStart = Calendar.getInstance();

                            // reset hour, minutes and seconds
                            todayStart.set(Calendar.HOUR_OF_DAY, 0);
                            todayStart.set(Calendar.MINUTE, 0);
                            todayStart.set(Calendar.SECOND, 0);

                            // For example, at 15:30 the range runs from today's 00:00:00 to the
                            // current moment.
                            start = todayStart.getTimeInMillis();
                            end = now.getTime();
                        } else if (spinnerIndex == 1) {
                            // get from the beginning of yesterday till the end of yesterday day range
                            Calendar yesterdayStart = Calendar.getInstance();

                            // Calendar.add handles month and year boundaries. On the 1st, it lands
                            // on the last day of the previous month.
                            yesterdayStart.add(Calendar.DATE, -1);

                            // reset hour, minutes and seconds
                            yesterdayStart.set(Calendar.HOUR_OF_DAY, 0);
                            yesterdayStart.set(Calendar.MINUTE, 0);
                            yesterdayStart.set(Calendar.SECOND, 0);
                            start = yesterdayStart.getTimeInMillis();

                            // The same calendar is reused for the end bound, now set to 23:59:59
                            // of yesterday.
                            yesterdayStart.set(Calendar.HOUR_OF_DAY, 23);
                            yesterdayStart.set(Calendar.MINUTE, 59);
                            yesterdayStart.set(Calendar.SECOND, 59);

                            end = yesterdayStart.getTimeInMillis();
                        } else if (spinnerIndex == 2) {
                            // get last week range
                            end = now.getTime();
                            // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. This is a rolling window
                            // back from now, not a calendar week.
                            start = new Date(now.getTime() - (7l * 24l * 60l * 60l * 1000l)).getTime();
                        } else if (spinnerIndex == 3) {
                            // get last month range
                            end = now.getTime();
                            // 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms. That exceeds
                            // Integer.MAX_VALUE, so the l suffixes keep the product from
                            // overflowing int.
                            start = new Date(now.getTime() - (30l * 24l * 60l * 60l * 1000l)).getTime();
                        } else if (spinnerIndex == 4) {
                            // get all time range
                            start = 0l;
                            end = now.getTime();
                        }

                        CsvExportTask task = new CsvExportTask();
                        // start and end arrive in doInBackground as param[0] and param[1].
                        task.execute(start, end);

                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Will check for existing backup file and perform the restore. If no default backup file found, will ask user to specify one.
     */
    public void restoreBackup() {

        // Uses the same fixed path that BackupTask writes to and that RestoreTask falls back on.
        final String filepath = Environment.getExternalStorageDirectory().toString()
                + "/callnotes" + File.separator + "call_notes_backup.json";

        // check if file exists
        File restoreFileExist = new File(filepath);

        // With no default file, the user picks one. The result returns to onActivityResult under
        // request code 199.
        if (!restoreFileExist.exists()) {

            Intent chooseFile;
            Intent intent;
            chooseFile = new Intent().setType("*/*").setAction(Intent.ACTION_GET_CONTENT);
            chooseFile.putExtra("android.content.extra.SHOW_ADVANCED", true);
            chooseFile.putExtra("android.intent.extra.LOCAL_ONLY", true);
            intent = Intent.createChooser(chooseFile, getString(R.string.select_file_dialog));
            startActivityForResult(intent, 199);
        } else {
            AlertDialog.Builder cancelDialog = new AlertDialog.Builder(context);
            String msg = getString(R.string.restore_question, filepath);
            cancelDialog.setMessage(msg)
                    .setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            RestoreTask task = new RestoreTask();
                            // Runs with no argument, so RestoreTask uses its own default path,
                            // which equals filepath here.
                            task.execute();
                        }
                    })
                    .setNegativeButton(R.string.btnNo, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            AlertDialog dialog = cancelDialog.create();
            dialog.show();
        }
    }

    /**
     * Accepts only a positive integer without a leading zero, such as "5" or "120". Input such as
     * "0", "05", "-3", "1.5" or "" shows a toast and returns false, which rejects the change.
     */
    private boolean validateNumberInput(Object value) {
        if (!value.toString().equals("") && value.toString().matches("^[1-9]\\d*$")) {
            return true;
        } else {

            Toast.makeText(this, value + " " + getResources().getString(R.string.is_an_invalid_number), Toast.LENGTH_SHORT)
                    .show();
            return false;
        }
    }


    /**
     * Starts the asynchronous logout, but updates the rows, cancels OneNote jobs and clears sync
     * data at once, without waiting for the listener.
     */
    public void logoutOneNote() {
        try {
            liveAuthClient.logout(new LiveAuthListener() {
                @Override
                public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                    if (status.equals(LiveStatus.CONNECTED)) {
                        Log.d(logTag, "Auth successful");
                    }
                }

                @Override
                public void onAuthError(LiveAuthException exception, Object userState) {
                    // Display an error message.
                    Log.d(logTag, "Auth error: " + exception.getLocalizedMessage());
                    Toast.makeText(getApplicationContext(), "Auth error: " + exception.getLocalizedMessage(), Toast.LENGTH_LONG)
                            .show();
                }
            });
            // Re-arms the login row so its next tap starts a login.
            onenoteLoginPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    loginOneNote();
                    return true;
                }
            });
            onenoteLoginPref.setSummary(getString(R.string.evernote_str_login));
            onenoteNotebookPref.setEnabled(false);
            onenoteSyncNowPref.setEnabled(false);
            onenoteSyncIntervalPref.setEnabled(false);
            OneNoteSync.cancelAllJobs();

            if (dbHelper == null)
                dbHelper = new DatabaseHelper(getApplication());

            dbHelper.clearSyncData();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }


    /**
     * Runs an interactive login. On CONNECTED, it enables the OneNote rows, starts
     * NotebookPickerTask with the session's access token, and switches the login row to logout. A
     * status other than CONNECTED that arrives without an error changes nothing.
     */
    public void loginOneNote() {
        try {
            liveAuthClient.login(this, OneNoteConstants.scopes, new LiveAuthListener() {
                @Override
                public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                    if (status.equals(LiveStatus.CONNECTED)) {
                        Log.d(logTag, "Auth successful");

                        onenoteLoginPref.setSummary(getString(R.string.evernote_str_logout));
                        onenoteNotebookPref.setEnabled(true);
                        onenoteSyncNowPref.setEnabled(true);
                        onenoteSyncIntervalPref.setEnabled(true);

                        NotebookPickerTask task = new NotebookPickerTask();
                        // The access token is passed as params[0] and used in the background to
                        // fetch notebooks.
                        task.execute(session.getAccessToken());

                        onenoteLoginPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                logoutOneNote();
                                return true;
                            }
                        });
                    }
                }

                @Override
                public void onAuthError(LiveAuthException exception, Object userState) {
                    // Display an error message.
                    Log.d(logTag, "Auth error: " + exception.getLocalizedMessage());
                    Toast.makeText(getApplicationContext(), "Auth error: " + exception.getLocalizedMessage(), Toast.LENGTH_LONG)
                            .show();
                    onenoteLoginPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            loginOneNote();
                            return true;
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }


    /**
     * Resumes the action that triggered a permission request. Restore and backup each asked for a
     * single permission, so they check only grantResults[0]. Export asked for three and rechecks
     * all three directly, since the user may grant some and deny others.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {
            case 135: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    restoreBackup();
                }
                break;
            }

            case 134: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    BackupTask task = new BackupTask();
                    task.execute();
                }
                break;
            }

            case 140: {
                if ((androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED)
                        && (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG)
                        == PackageManager.PERMISSION_GRANTED)
                        && (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED)) {
                    exportCsv();
                }
                break;
            }
        }
    }

    /**
     * Dismisses the shared dialog so it does not outlive the visible activity. Each task's
     * onPostExecute checks the field for null because it may have been cleared here.
     */
    @Override
    public void onStop() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so preference changes stop reaching this
        // activity once it is destroyed.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Writes the JSON backup to the fixed external-storage path, then shows a dialog with OK and
     * Share buttons.
     */
    private class BackupTask extends AsyncTask<Long, Void, Boolean> {

        String backupPath = "";

        @Override
        protected void onPreExecute() {
            backupPath = Environment.getExternalStorageDirectory().toString()
                    + "/callnotes" + File.separator + "call_notes_backup.json";

            // Stored in the outer field so that onStop and onPostExecute can dismiss it.
            progressDialog = ProgressDialog.show(Preferences.this, "", getString(R.string.dialog_export_process));
        }

        @Override
        protected Boolean doInBackground(Long... param) {
            if (!backupPath.equals("")) {
                // The boolean from BackupHelper.backup decides between the success dialog and the
                // failure dialog.
                return BackupHelper.backup(context, backupPath);
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (success) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(getString(R.string.backup_successful, backupPath));
                builder.setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });
                builder.setNeutralButton(R.string.dialog_btn_share, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // The backup is first copied into app-specific storage, because
                        // FileProvider can only expose files under the paths it is configured for.
                        // Internal files are the fallback when external app storage is
                        // unavailable.
                        String backupPathShare;
                        File storageDir = context.getExternalFilesDir(null);
                        if (storageDir != null) {
                            backupPathShare = storageDir.toString() + File.separator + "call_notes_backup.json";
                        } else {
                            backupPathShare = getFilesDir().toString() + File.separator + "call_notes_backup.json";
                        }

                        try {
                            FileUtils.copyFile(new File(backupPath), new File(backupPathShare));
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/csv");

                            Uri uri = FileProvider.getUriForFile(context,
                                    getString(R.string.file_provider_authority), new File(backupPathShare));
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            // Lets the receiving app read the content URI without holding any
                            // storage permission itself.
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // If no app handles ACTION_SEND, nothing is started and the dialog
                            // just closes.
                            if (intent.resolveActivity(context.getPackageManager()) != null) {
                                context.startActivity(intent);
                            }
                        } catch (IOException e) {
                            // A copy failure is only printed, and the dialog still closes.
                            e.printStackTrace();
                        }

                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.backup_fail);
                builder.setNegativeButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }



    /**
     * Runs CsvExporter over the range param[0] to param[1] and writes calllogwnotes.csv to
     * app-specific external storage, or to internal files as a fallback. It then offers OK or
     * Share.
     */
    private class CsvExportTask extends AsyncTask<Long, Integer, Boolean> {

        String csvPath = "";

        @Override
        protected void onPreExecute() {
            File storageDir = context.getExternalFilesDir(null);

            if (storageDir != null) {
                csvPath = storageDir.toString() + File.separator + "calllogwnotes.csv";
                progressDialog = ProgressDialog.show(Preferences.this, "", getString(R.string.dialog_export_process));
            } else {
                // getExternalFilesDir returns null when external storage is unavailable, so the
                // file goes to internal storage instead.
                csvPath = getFilesDir().toString() + File.separator + "calllogwnotes.csv";
                progressDialog = ProgressDialog.show(Preferences.this, "", getString(R.string.dialog_export_process));
            }
        }

        @Override
        protected Boolean doInBackground(Long... param) {
            if (!csvPath.equals("")) {
                return CsvExporter.export(context, param[0], param[1], csvPath);
            } else {
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Boolean success) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (success) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(getString(R.string.dialog_export_ok) + csvPath);
                builder.setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });
                builder.setNeutralButton(R.string.dialog_btn_share, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/csv");

                        if (Build.VERSION.SDK_INT < 16) {
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + csvPath));

                            startActivity(Intent.createChooser(intent,
                                    getResources().getString(R.string.dialog_btn_share)));
                        } else {
                            Uri uri = FileProvider.getUriForFile(context,
                                    getString(R.string.file_provider_authority), new File(csvPath));
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            if (intent.resolveActivity(context.getPackageManager()) != null) {
                                context.startActivity(intent);
                            }
                        }
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.dialog_export_failed);
                builder.setNegativeButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Restores from the path given to execute, or from the default backup file when no usable path
     * is given. The result is an error message, and an empty string means success.
     */
    private class RestoreTask extends AsyncTask<String, Void, String> {

        String backupPath = "";

        @Override
        protected void onPreExecute() {
            backupPath = Environment.getExternalStorageDirectory().toString()
                    + "/callnotes" + File.separator + "call_notes_backup.json";

            progressDialog = ProgressDialog.show(Preferences.this, "", getString(R.string.dialog_export_process));
        }

        @Override
        protected String doInBackground(String... params) {
            // A non-empty argument takes priority. A missing argument, or the empty string left by
            // a failed lookup in onActivityResult, falls through to the default path.
            if (params.length > 0 && params[0] != null && params[0].length() > 0) {

                return BackupHelper.restore(context, params[0]);
            } else {
                if (backupPath.equals("")) {
                    return "File null";
                } else {
                    return BackupHelper.restore(context, backupPath);
                }
            }
        }

        @Override
        protected void onPostExecute(String success) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // An empty string means success. Any other text is inserted into the restore_fail
            // message.
            if (success.equals("")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(getString(R.string.restore_successful));
                builder.setPositiveButton(R.string.buttonOk, null);
                AlertDialog alert = builder.create();
                alert.show();
                // Runs only after a successful restore, once the success dialog is showing.
                FileUtils.onDataRestored();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(getString(R.string.restore_fail, success));
                builder.setPositiveButton(R.string.buttonOk, null);
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Fetches OneNote notebooks in the background with the access token, then shows a
     * single-choice dialog. OK stores the chosen notebook id under mSelectedOneNoteNotebookGuid.
     */
    class NotebookPickerTask extends AsyncTask<String,Void,Void> {

        /**
         * Filled in doInBackground and read in onPostExecute. AsyncTask runs onPostExecute on the
         * UI thread only after doInBackground returns.
         */
        List<ONNotebook> notebooks;
        CharSequence[] notebookNames;
        /**
         * The row preselected because it matches selectedNotebookGuid. At -1, no row starts
         * checked.
         */
        int currentIndex = -1;
        /**
         * The row the user tapped. It stays -1 if OK is pressed without a tap, which leaves the
         * stored choice unchanged.
         */
        int selectedIndex = -1;
        @Override
        protected Void doInBackground(String... params) {

            try {
            notebooks = API.getNoteBooks(params[0]);

            if (notebooks != null) {

                notebookNames = new CharSequence[notebooks.size()];

                for (int i=0; i < notebooks.size(); i++) {
                    ONNotebook notebook = notebooks.get(i);
                    notebookNames[i] = notebook.name;

                    // The null check is needed because this field stays unset until a notebook has
                    // been picked in this activity.
                    if (Preferences.this.selectedNotebookGuid != null && notebook.id.equals(Preferences.this.selectedNotebookGuid)) {
                        currentIndex = i;
                    }
                }
            }
            } catch (final Exception e) {
                // On any error, notebookNames stays null, so onPostExecute shows no dialog.
                Crashlytics.logException(e);
                // toasts can only be shown from the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Error listing notebooks"+ e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
            // A null array means the fetch failed or returned no list, and no dialog is shown.
            if (notebookNames != null) {
                builder.setSingleChoiceItems(notebookNames, currentIndex, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        selectedIndex = whichButton;
                    }
                }).setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        if (selectedIndex > -1) {
                            // Reuses the field shared with Evernote, but persists the value under
                            // the OneNote-specific key.
                            Preferences.this.selectedNotebookGuid = notebooks.get(selectedIndex).id;
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("mSelectedOneNoteNotebookGuid", Preferences.this.selectedNotebookGuid);
                            editor.commit();
                        }
                        dialog.dismiss();
                    }
                }).create().show();
            }
        }
    }
}
