/*
 * Two-way sync between the local notes database and one section of a chosen OneNote notebook, run
 * as WorkManager work either once on demand or periodically. The static methods enqueue or cancel
 * work by tag, and doWork obtains an access token through a silent login before calling syncNotes.
 * syncNotes pushes notes that were never synced or were edited since their last sync, then pulls
 * pages from the section that are new or were changed remotely. Each note's update and sync times,
 * stored as millisecond strings, decide which way it moves.
 */
package com.cybevex.callnotespro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.PreferenceManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.microsoft.services.msa.LiveAuthClient;
import com.microsoft.services.msa.LiveAuthException;
import com.microsoft.services.msa.LiveAuthListener;
import com.microsoft.services.msa.LiveConnectSession;
import com.microsoft.services.msa.LiveStatus;
import com.cybevex.callnotespro.OneNote.API;
import com.cybevex.callnotespro.OneNote.BaseVO;
import com.cybevex.callnotespro.OneNote.OneNoteConstants;
import com.cybevex.callnotespro.OneNote.Page;
import com.cybevex.callnotespro.OneNote.Section;
import com.cybevex.callnotespro.db.NoteRecord;
import com.cybevex.callnotespro.db.NotesDatabase;
import com.cybevex.callnotespro.util.NoteTextUtils;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.format.ISODateTimeFormat;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Whitelist;
import org.apache.commons.text.StringEscapeUtils;

public class OneNoteSync extends Worker
{
    /**
     * Name of the section that is looked up in the selected notebook and created there when
     * absent.
     */
    public static String sectionName = "Call Notes Pro";

    private LiveAuthClient liveAuthClient;
    Context context;
    SharedPreferences preferences;
    /**
     * Filled only by the login callback; doWork fails the work while it stays empty.
     */
    String accessToken = "";
    /**
     * Set by the catch blocks of syncNotes and shown as a toast in its finally block for manual
     * runs.
     */
    String lastError = "";

    /**
     * Input-data key that marks a run as user-started, which turns on the toasts in syncNotes.
     */
    static String manualExtraKey = "MANUAL";
    static String manualWorkTag = "ONENOTE_SYNC_MANUAL";
    static String scheduledWorkTag = "ONENOTE_SYNC_SCHEDULE";

    public OneNoteSync(Context context, WorkerParameters params)
    {
        super(context, params);
    }

    public static void cancelSync()
    {
        OneNoteSync.cancelScheduledSync();
    }

    public static void cancelScheduledSync()
    {
        WorkManager.getInstance().cancelAllWorkByTag(scheduledWorkTag);
    }

    public static String toHtmlParagraphs(String _text)
    {
        String output = "";
        String[] parts = _text.split("");

        for (String part : parts) {
            output += "<div>" + part + "</div><br/>";
        }

        return output;
    }

    /**
     * Cancels any pending manual run before enqueuing a new one-time request, so repeated taps
     * leave one queued manual sync carrying the manual flag set to true.
     */
    public static void startManualSync()
    {
        WorkManager.getInstance().cancelAllWorkByTag(manualWorkTag);

        Log.d("CNP-OneNoteSync", "running onenote sync service");

        Data inputData = new Data.Builder()
                .putBoolean(manualExtraKey, true)
                .build();

        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(OneNoteSync.class)
                .addTag(manualWorkTag)
                .setInputData(inputData)
                .build();

        WorkManager.getInstance().enqueue(oneTimeWorkRequest);
    }

    /**
     * Replaces any existing periodic sync with one repeating every _scheduleTime seconds, run only
     * while a network is connected and the battery is not low; it carries no manual flag, so its
     * runs show no toasts.
     */
    public static void scheduleSync(Integer _scheduleTime)
    {
        WorkManager.getInstance().cancelAllWorkByTag(scheduledWorkTag);

        Data inputData = new Data.Builder()
                .build();

        Constraints.Builder builder = new Constraints.Builder();
        builder.setRequiredNetworkType(NetworkType.CONNECTED);
        builder.setRequiresBatteryNotLow(true);
        Constraints constraints = builder.build();

        PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest
                .Builder(OneNoteSync.class, _scheduleTime, TimeUnit.SECONDS)
                .addTag(scheduledWorkTag)
                .setInputData(inputData)
                .setConstraints(constraints)
                .build();

        WorkManager.getInstance().enqueue(periodicWorkRequest);
    }

    /**
     * Returns retry if interrupted while waiting for login and failure if no token was obtained.
     * Otherwise it returns success even when syncNotes failed, because syncNotes catches its own
     * exceptions.
     */
    @Override
    public ListenableWorker.Result doWork()
    {
        context = this.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final Boolean manual = getInputData().getBoolean(manualExtraKey, false);

        JodaTimeAndroid.init(context);
        liveAuthClient = ((CallNotesApp) this.getApplicationContext()).getAuthClient();

        // The login answers asynchronously: the work waits for it and syncs with its token.
        final CountDownLatch loginDone = new CountDownLatch(1);
        // Each callback counts the latch down, so the await below ends after either a completed
        // login or an auth error.
        liveAuthClient.loginSilent(OneNoteConstants.scopes, new LiveAuthListener()
        {
            @Override
            public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState)
            {
                // Any other status comes without a session.
                if (status == LiveStatus.CONNECTED) {
                    accessToken = session.getAccessToken();
                }
                Log.d("CNP-OneNoteSync", "Auth successful");
                loginDone.countDown();
            }

            @Override
            public void onAuthError(LiveAuthException exception, Object userState)
            {
                Log.d("CNP-OneNoteSync", "Auth error: " + exception.getLocalizedMessage());
                FirebaseCrashlytics.getInstance().recordException(exception);
                loginDone.countDown();
            }
        });

        try {
            loginDone.await();
        } catch (InterruptedException e) {
            return ListenableWorker.Result.retry();
        }
        if ((accessToken == null) || accessToken.isEmpty()) {
            return ListenableWorker.Result.failure();
        }
        syncNotes(manual);

        return ListenableWorker.Result.success();
    }

    /**
     * Order matters: the push pass runs before the pull pass and records sync times, so the pull
     * pass sees those fresh values. Any exception ends the whole sync, skips the lastSyncON update
     * and is reported through lastError. When showFeedbackToUser is true, toasts report the start,
     * the completion and any error.
     */
    void syncNotes(Boolean showFeedbackToUser)
    {
        String sectionId = "";

        try {
            Log.d("CNP-OneNoteSync", "OneNote sync started");

            if (showFeedbackToUser) {
                showToast(context.getString(R.string.syncStarted));
            }

            // A missing preference reads as 0, so the first sync is never throttled.
            Long lastSync = Long.valueOf(preferences.getString("lastSyncON", "0"));

            // Throttle of 15 minutes (900,000 ms). For example, with lastSync 1,000,000 and now
            // 1,500,000, the check 1,500,000 < 1,900,000 holds and the sync stops with the delay
            // message.
            if (new Date().getTime() < (lastSync + (15 * 60 * 1000))) {
                throw new Exception(context.getString(R.string.on_sync_15_delay));
            }

            NotesDatabase db = NotesDatabase.Companion.getInstance(context);
            List<NoteRecord> dbNotes = db.noteDao().getAll();

            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
            String notebookId = SP.getString("mSelectedOneNoteNotebookGuid", "");

            if (notebookId.equals("")) {
                throw new Exception(context.getString(R.string.syncNoNotebook));
            }

            // The first section with the matching name is used. If creating one returns null,
            // sectionId stays empty for the rest of the run.
            List<Section> sections = API.getAllSectionsForNotebook(accessToken, notebookId, sectionName);

            if ((sections != null) && (sections.size() > 0)) {
                Log.d("CNP-OneNoteSync", "Call Notes Pro selection exists");
                sectionId = sections.get(0).id;
            } else {
                Log.d("CNP-OneNoteSync", "No selection exists. Creating new.");
                BaseVO r = API.createSection(accessToken, notebookId, sectionName);

                if (r != null) {
                    sectionId = r.id;
                }
            }

//            Looking for notes for update on OneNote
            for (NoteRecord _note : dbNotes) {
                Long dbNoteUpdateTime = Long.valueOf(_note.getUpdateTime());
                Long dbNoteSyncTime = 0L;

                if (_note.getSyncTime() != null) {
                    dbNoteSyncTime = Long.valueOf(_note.getSyncTime());
                }

                String noteAddress = "";

                try {
                    noteAddress = NoteTextUtils.getHumanNoteAddress(context, _note.getTitle());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A sync time that is null or zero means the note has never reached OneNote. A
                // note that was pushed before goes to the update-by-id branch only if it was
                // edited after its last sync.
                if (dbNoteSyncTime == 0) {
                    String pageTitle = "";

                    if ((noteAddress != null) && (noteAddress.length() > 0)) {
                        // The note address, when there is one, is appended to the title, so it
                        // becomes part of the page title sent to OneNote.
                        pageTitle = pageTitle + "" + noteAddress + "]";
                    }

                    // This full document is used only for page creation, where OneNote takes the
                    // title from the head. Updates send the body and title separately.
                    String content = "<html><head><title>" + _note.getTitle() + pageTitle + "</title></head><body>" + toHtmlParagraphs(StringEscapeUtils.escapeHtml4(_note.getText())) + "</body></html>";
                    // A title search may return loosely matching pages, so each result is checked
                    // with titlesMatch before it is reused.
                    List<Page> noteOnServers = API.getAllPagesWithTitleForSection(accessToken, sectionId, _note.getTitle());

                    if ((noteOnServers != null) && (noteOnServers.size() > 0)) {
                        Log.d("CNP-OneNoteSync", "Founded existing note");

                        Boolean appropriateNoteExist = Boolean.FALSE;

                        for (Page page : noteOnServers) {
                            if (titlesMatch(page.title, _note.getTitle())) {
                                Log.d("CNP-OneNoteSync", "Found suited note. Updating.");
                                appropriateNoteExist = Boolean.TRUE;

                                Boolean updated = API.updatePageByID(accessToken, page.id, "<body>" + toHtmlParagraphs(StringEscapeUtils.escapeHtml4(_note.getText())) + "</body>", _note.getTitle() + pageTitle);
                                if (updated) {
                                    // Sync time and OneNote id are stored only when the server
                                    // accepted the update, so a failed update leaves the note
                                    // unsynced for the next run.
                                    _note.setSyncTime(String.valueOf(new Date().getTime()));
                                    _note.setOneNoteId(page.id);
                                    NoteSaveHelper.beforeSave(context, _note);
                                    db.noteDao().update(_note);
                                }

                                // Only the first matching page is used
                                break;
                            }
                        }

                        if (!appropriateNoteExist) {
                            Log.d("CNP-OneNoteSync", "Do not found suited note, creating new.");

                            BaseVO r = API.createPageInSection(accessToken, sectionId, content);
                            if (r != null) {
                                _note.setSyncTime(String.valueOf(new Date().getTime()));
                                _note.setOneNoteId(r.id);
                                NoteSaveHelper.beforeSave(context, _note);
                                db.noteDao().update(_note);
                            }
                        }
                    } else {
                        Log.d("CNP-OneNoteSync", "Adding note");
                        BaseVO r = API.createPageInSection(accessToken, sectionId, content);

                        if (r != null) {
                            _note.setSyncTime(String.valueOf(new Date().getTime()));
                            _note.setOneNoteId(r.id);
                            NoteSaveHelper.beforeSave(context, _note);
                            db.noteDao().update(_note);
                        }
                    }
                } else if (dbNoteUpdateTime > dbNoteSyncTime) {
                    // A note edited since its last sync is pushed by its stored OneNote id. On
                    // success its sync time moves past its update time, so it is not pushed again
                    // until the next local edit.
                    String content = "" + toHtmlParagraphs(StringEscapeUtils.escapeHtml4(_note.getText())) + "</body>";
                    Boolean updated = API.updatePageByID(accessToken, _note.getOneNoteId(), content, _note.getTitle() + (((noteAddress != null) && (noteAddress.length() > 0)) ? "" + noteAddress + "]" : ""));

                    if (updated) {
                        _note.setSyncTime(String.valueOf(new Date().getTime()));
                        NoteSaveHelper.beforeSave(context, _note);
                        db.noteDao().update(_note);
                    }
                }
            }

//            Looking for notes for creation or update from OneNote
            List<Page> pages = API.getAllPagesForSection(accessToken, sectionId, null);

            if (pages != null) {
                for (Page page : pages) {
                    NoteRecord dbNote = db.noteDao().getByOneNoteId(page.id);

                    // The page's last-modified time in epoch milliseconds, parsed from ISO-8601.
                    // It is compared with the local sync time to detect remote edits.
                    Long title_update_time = ISODateTimeFormat.dateTimeParser().parseDateTime(page.lastModifiedTime).toDate().getTime();


                    // Parsed as dbNote == null OR (syncTime > updateTime AND syncTime < page
                    // time). Example: sync 100, update 90, page modified 150 gives true, so the
                    // page is pulled. A local update of 120 gives false, so the local note is left
                    // alone.
                    if (dbNote == null || (Long.valueOf(dbNote.getSyncTime()) > Long.valueOf(dbNote.getUpdateTime())) && Long.valueOf(dbNote.getSyncTime()) < title_update_time) {
                        if (dbNote != null) {
                            Log.d("CNP-OneNoteSync", "Updating note in DB from ON.");
                        } else {
                            Log.d("CNP-OneNoteSync", "Creating new note in DB");
                        }

                        String noteText = API.getPageContent(accessToken, page.contentUrl);

                        if (dbNote != null) {
                            Log.d("CNP-OneNoteSync", "Setting date to: " + (new Date().getTime() + 1));

                            if (noteText != null)
                                dbNote.setText(htmlToPlainText(noteText));

                            dbNote.setUpdateTime(String.valueOf(new Date().getTime()));
                            // The sync time is set 1 ms after the update time, so the note counts
                            // as unedited since sync and the push pass will not send it straight
                            // back.
                            dbNote.setSyncTime(String.valueOf(new Date().getTime() + 1));

                            NoteSaveHelper.beforeSave(context, dbNote);
                            db.noteDao().update(dbNote);
                        } else if (noteText != null) {
                            NoteRecord newNote = new NoteRecord();
                            newNote.setTitle(NoteTextUtils.parsePageTitle(page.title));
                            newNote.setText(htmlToPlainText(noteText));
                            // The new note takes the page's modification time as its update time
                            // and a later sync time, so it also counts as already synced.
                            newNote.setUpdateTime(String.valueOf(title_update_time));
                            newNote.setOneNoteId(page.id);
                            newNote.setSyncTime(String.valueOf(new Date().getTime() + 1));

                            // A failed insert of one page is logged and skipped, so the remaining
                            // pages are still processed.
                            try {
                                NoteSaveHelper.beforeSave(context, newNote);
                                db.noteDao().insert(newNote);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            if (showFeedbackToUser) {
                showToast(context.getString(R.string.syncCompleted));
            }

            // lastSyncON is written only when the whole run finished, which starts the 15-minute
            // throttle window. commit writes synchronously before the work ends.
            SharedPreferences.Editor e = SP.edit();
            e.putString("lastSyncON", String.valueOf(new Date().getTime()));
            e.commit();

            Log.d("CNP-OneNoteSync", "End of sync");

        } catch (IOException e) {
            e.printStackTrace();
            lastError = e.getLocalizedMessage();
        } catch (Exception e) {
            e.printStackTrace();

            // The no-notebook and throttle errors are expected outcomes, compared here by their
            // message text, and are kept out of crash reporting. Any other exception with a
            // message is recorded.
            if (e.getMessage() != null) {
                if (!e.getMessage().equals(context.getString(R.string.syncNoNotebook))
                        && !e.getMessage().equals(context.getString(R.string.on_sync_15_delay))) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            lastError = e.getLocalizedMessage();
        } finally {
            if (showFeedbackToUser) {
                if ((lastError != null) && (lastError.length() > 0)) {
                    showToast(lastError);
                }
            }
        }
    }

    /**
     * Trims both titles and compares them exactly; the first argument is the server page title and
     * gets an extra replacement first.
     */
    boolean titlesMatch(String a, String b)
    {
        a = a.replaceAll("", "").trim();
        b = b.trim();

        return a.equals(b);
    }

    /**
     * Converts page HTML to plain text. It takes the inner HTML of the body's children and turns
     * line breaks followed by whitespace into newlines. Cleaning with an empty whitelist then
     * strips every tag, with pretty-printing off so the newlines survive. Finally it trims the
     * result and unescapes HTML entities.
     */
    public String htmlToPlainText(String html)
    {
        String body = Jsoup.parse(html).select("body").first().children().html();
        body = body.replaceAll("", "");
        body = body.replaceAll("", "");
        body = body.replaceAll("", "\n");
        body = body.replaceAll("(?i)<br[^>]*>\\p{Space}+", "\n");
        Whitelist wl = Whitelist.none();

        Document.OutputSettings os = new Document.OutputSettings();
        os.prettyPrint(false);

        String unescaped = Jsoup.clean(body, "", wl, os);
        unescaped = unescaped.trim();
        unescaped = StringEscapeUtils.unescapeHtml4(unescaped);

        return unescaped;
    }

    /**
     * Worker code runs off the main thread, so the toast is posted to the main looper instead of
     * being shown directly.
     */
    void showToast(String _message)
    {
        final String message = _message;

        Handler mainHandler = new Handler(context.getMainLooper());
        Runnable myRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        };

        mainHandler.post(myRunnable);
    }
}
