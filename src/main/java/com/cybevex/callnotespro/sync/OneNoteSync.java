/*
 * Syncs the app's locally stored call notes with a OneNote section as a WorkManager job, run
 * either once on request or periodically. The static methods enqueue or cancel work by tag, and
 * WorkManager then calls doWork. doWork signs in silently and waits for the token, then calls
 * performSync. performSync pushes new or edited notes to OneNote pages, pulls newer or unknown
 * pages back into the database, and records the sync time in shared preferences. Toasts are shown
 * only for manual runs and are posted to the main thread.
 */
package com.cybevex.callnotespro.sync;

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

import com.microsoft.services.msa.LiveAuthClient;
import com.microsoft.services.msa.LiveAuthException;
import com.microsoft.services.msa.LiveAuthListener;
import com.microsoft.services.msa.LiveConnectSession;
import com.microsoft.services.msa.LiveStatus;
import com.cybevex.callnotespro.CallNotesApp;
import com.cybevex.callnotespro.R;
import com.cybevex.callnotespro.db.NotesDatabase;
import app.notes.NoteRecord;
import com.cybevex.callnotespro.AlarmManagerKt;
import com.cybevex.callnotespro.sync.OneNote.API;
import com.cybevex.callnotespro.sync.OneNote.BaseVO;
import com.cybevex.callnotespro.sync.OneNote.OneNoteConstants;
import com.cybevex.callnotespro.sync.OneNote.Page;
import com.cybevex.callnotespro.sync.OneNote.Section;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.format.ISODateTimeFormat;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.apache.commons.text.StringEscapeUtils;

public class OneNoteSync extends Worker {


    /**
     * Application context, assigned in doWork before performSync or showToast use it.
     */
    Context context;

    /**
     * Input-data key that marks a run as manual; periodic runs carry empty data, so they read the
     * default false.
     */
    static String manualKey = "MANUAL";

    SharedPreferences prefs;

    /**
     * Tags let the cancel calls target manual and scheduled work separately.
     */
    static String manualSyncTag = "ONENOTE_SYNC_MANUAL";
    static String scheduleSyncTag = "ONENOTE_SYNC_SCHEDULE";

    private LiveAuthClient authClient;


    /**
     * Filled only by the silent-login callback on CONNECTED; while it is still empty or null,
     * doWork fails without syncing.
     */
    String accessToken = "";
    /**
     * Title used both to look up the notebook section and to create it when none exists.
     */
    public static String sectionName = "Call Notes Pro";

    /**
     * Message of the last caught exception; the finally block of performSync shows it on manual
     * runs.
     */
    String lastError = "";


    public OneNoteSync(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }



    public static void disableScheduledSync()
    {
        cancelScheduledSync();
    }

    public static void cancelScheduledSync()
    {
        WorkManager.getInstance().cancelAllWorkByTag(scheduleSyncTag);
    }

    /**
     * Splits the already escaped text into single characters and wraps each one as
     * "<div>c</div><br/>", so "ab" becomes "<div>a</div><br/><div>b</div><br/>". An empty string
     * still yields one empty div, because split returns one empty element.
     */
    public static String wrapCharsInDivs(String text) {

        String result = "";

        for (String letter : text.split("")) {
            result += "<div>" + letter + "</div><br/>";
        }

        return result;

    }

    /**
     * Cancels any earlier manual request first, so repeated taps do not stack queued manual runs
     * from this method.
     */
    public static void startManualSync()
    {
        WorkManager.getInstance().cancelAllWorkByTag(manualSyncTag);

        Log.d("CNP-OneNoteSync","running onenote sync service");

        // building the work parameters
        Data.Builder builder = new Data.Builder();
        // Marks the run as manual so doWork shows start, finish and error toasts.
        builder.putBoolean(manualKey, true);

        Data data = builder.build();

        // building one-time request
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(OneNoteSync.class)
                .addTag(manualSyncTag)
                .setInputData(data)
                .build();



        WorkManager.getInstance().enqueue(request);
    }

    /**
     * The interval is unboxed, so it must not be null; WorkManager raises intervals below its
     * fifteen-minute minimum.
     */
    public static void schedulePeriodicSync(Integer intervalInSeconds)
    {
        // removing previously added
        WorkManager.getInstance().cancelAllWorkByTag(scheduleSyncTag);

        // building empty input data
        Data data = new Data.Builder().build();

        // defining constraints
        Constraints.Builder builder = new Constraints.Builder();
        // Periodic runs wait for a network connection and for a battery that is not low; manual
        // runs have no constraints.
        builder.setRequiredNetworkType(NetworkType.CONNECTED);
        builder.setRequiresBatteryNotLow(true);

        Constraints constraints = builder.build();

        // creating periodic request
        PeriodicWorkRequest request  = new PeriodicWorkRequest.Builder(OneNoteSync.class, intervalInSeconds, TimeUnit.SECONDS)
                .addTag(scheduleSyncTag)
                .setInputData(data)
                .setConstraints(constraints)
                .build();

        WorkManager.getInstance().enqueue(request);

    }




    @Override
    public ListenableWorker.Result doWork() {


        // getting options from preferences and inputData
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Data inputData = getInputData();
        // Scheduled requests carry empty data, so they read false and stay silent.
        final Boolean manual = inputData.getBoolean(manualKey, false);

        context = getApplicationContext();

        // initializing we will need data
        JodaTimeAndroid.init(context);
        // The API helper is set up here, before performSync makes any of its calls.
        API.init(context);


        // performing silent login
        CallNotesApp app = (CallNotesApp) getApplicationContext();
        authClient = app.getAuthClient();


        // the login answers asynchronously: the work waits for it and syncs with its token
        final CountDownLatch loginDone = new CountDownLatch(1);
        // loginSilent reports back through a callback. Both callbacks count the latch down, so the
        // await below returns on success and on error alike.
        authClient.loginSilent(OneNoteConstants.scopes, new LiveAuthListener() {
            @Override
            public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {

                // any other status comes without a session
                if (status == LiveStatus.CONNECTED) accessToken = session.getAccessToken();
                Log.d("CNP-OneNoteSync", "Auth successful");
                loginDone.countDown();
            }

            @Override
            public void onAuthError(LiveAuthException exception, Object userState) {
                Log.d("CNP-OneNoteSync", "Auth error: " + exception.getLocalizedMessage());
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(exception);
                loginDone.countDown();
            }
        });

        try {
            // Waits without a timeout; an interrupt asks WorkManager to retry the work.
            loginDone.await();
        } catch (InterruptedException e) {
            return ListenableWorker.Result.retry();
        }
        if (accessToken == null || accessToken.isEmpty()) return ListenableWorker.Result.failure();
        // performSync catches its own exceptions, so once a token exists the work reports success
        // even when the sync hit an error.
        performSync(manual);

        return ListenableWorker.Result.success();
    }

    // Primary sync method
    void performSync(Boolean manual)
    {

        try {

            Log.d("CNP-OneNoteSync", "OneNote sync started");

            // Start sync message
            if (manual) {
                showToast(context.getString(R.string.syncStarted));
            }

            // checking if fifteen minutes has elapsed from the last sync execution
            Long lastOneNoteSync = Long.valueOf(prefs.getString("lastSyncON", "0"));
            Date today = new Date();

            // 900000 ms is fifteen minutes: with the last sync at 1,000,000 a run at 1,600,000
            // throws the delay message, while one at 1,900,000 or later goes ahead.
            if (today.getTime() < (lastOneNoteSync + 900000)) {
                throw new Exception(context.getString(R.string.on_sync_15_delay));
            }

            NotesDatabase db = NotesDatabase.Companion.getDatabase(context);

            List<NoteRecord> notes = db.getNotesDao().getAllNotes();

            String selectedNotebookGuid;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            selectedNotebookGuid = prefs.getString("mSelectedOneNoteNotebookGuid", "");

            // Without a chosen notebook the sync stops here; the catch block below sees this
            // message as expected and does not report it.
            if (selectedNotebookGuid.equals("")) {
                throw new Exception(context.getString(R.string.syncNoNotebook));
            }

            // get our section id

            List<Section> sections = API.getAllSectionsForNotebook(accessToken, selectedNotebookGuid, sectionName);

            String sectionId = "";

            // The first section with the matching name is reused; otherwise one is created. If
            // creation returns null, sectionId stays empty.
            if (sections != null && sections.size() > 0) {
                sectionId = sections.get(0).id;
                Log.d("CNP-OneNoteSync", "Call Notes Pro selection exists");
            } else {
                Log.d("CNP-OneNoteSync", "No selection exists. Creating new.");
                BaseVO section = API.createSection(accessToken, selectedNotebookGuid, sectionName);
                if (section != null) {
                    sectionId = section.id;
                }
            }


            // pushing local notes to OneNote
            for (NoteRecord note : notes) {


                // Note edit and sync dates are epoch-millisecond strings; a null sync date reads
                // as 0, meaning the note was never pushed.
                Long noteEditTime = Long.valueOf(note.getEditdate());
                Long noteSyncTime = 0L;

                if (note.getOnSyncdate() != null) noteSyncTime = Long.valueOf(note.getOnSyncdate());

                String contactName = "";
                // A failed contact lookup leaves the name empty and the note is still pushed.
                try {
                    contactName = app.ui.ContactUtilsKt.getContactName(context, note.getNumber());
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // A never-synced note may already have a page with its number as title, so pages
                // are searched before a new one is created.
                if (noteSyncTime == 0) {


                    String noteNameSuffix = "";
                    if (contactName != null && contactName.length() > 0) {
                        // The title becomes the number, followed by the contact name and a closing
                        // "]" when a name was found.
                        noteNameSuffix += contactName + "]";
                    }

                    String htmlWrapped = "<html><head>" +
                            "<title>" + note.getNumber() + noteNameSuffix + "</title>" +
                            "</head>" +
                            "<body>" + wrapCharsInDivs(StringEscapeUtils.escapeHtml4(note.getNote())) + "</body></html>";


                    // check if we already have such note
                    List<Page> pagesWithTitle = API.getAllPagesWithTitleForSection(accessToken, sectionId, note.getNumber());
                    if (pagesWithTitle != null && pagesWithTitle.size() > 0) {
                        Log.d("CNP-OneNoteSync", "Founded existing note");
                        Boolean found = false;
                        for (Page onpage : pagesWithTitle) {
                            // Only the first page whose trimmed title equals the trimmed number is
                            // updated, and the loop ends there whether or not the update
                            // succeeded.
                            if (titlesMatch(onpage.title, note.getNumber())) {
                                // found our page / update!
                                Log.d("CNP-OneNoteSync", "Found suited note. Updating.");
                                found = true;

                                String html = wrapCharsInDivs(StringEscapeUtils.escapeHtml4(note.getNote()));

                                // An update sends only the body, and the title goes as a separate
                                // argument.
                                htmlWrapped = "<body>" + html + "</body>";

                                if (API.updatePageByID(accessToken, onpage.id, htmlWrapped, note.getNumber() + noteNameSuffix)) {

                                    // writing page uuid to our note and save it.
                                    note.setOnSyncdate(String.valueOf(new Date().getTime()));
                                    note.setOnGuid(onpage.id);

                                    AlarmManagerKt.scheduleAlarm(context);
                                    db.getNotesDao().updateNote(note);

                                }
                                break;
                            }
                        }

                        if (!found) {
                            // in case we do not have appropriate page for note.

                            Log.d("CNP-OneNoteSync", "Do not found suited note, creating new.");
                            // When title search returned pages but none matched exactly, the full
                            // HTML with its title is posted as a new page.
                            BaseVO page = API.createPageInSection(accessToken, sectionId, htmlWrapped);
                            if (page != null) {
                                note.setOnSyncdate(String.valueOf(new Date().getTime()));
                                note.setOnGuid(page.id);

                                AlarmManagerKt.scheduleAlarm(context);
                                db.getNotesDao().updateNote(note);
                            }

                        }
                    } else {

                        Log.d("CNP-OneNoteSync", "Adding note");

                        // we do not have such page in section

                        BaseVO page = API.createPageInSection(accessToken, sectionId, htmlWrapped);
                        if (page != null) {
                            note.setOnSyncdate(String.valueOf(new Date().getTime()));
                            note.setOnGuid(page.id);

                            AlarmManagerKt.scheduleAlarm(context);
                            db.getNotesDao().updateNote(note);
                        }
                    }

                } else if (noteEditTime > noteSyncTime) {

                    String html = wrapCharsInDivs(StringEscapeUtils.escapeHtml4(note.getNote()));

                    html = "" + html + "</body>";

                    if (API.updatePageByID(accessToken, note.getOnGuid(), html, note.getNumber() + (contactName != null && contactName.length() > 0 ? contactName + "]" : ""))) {

                        note.setOnSyncdate(String.valueOf(new Date().getTime()));

                        AlarmManagerKt.scheduleAlarm(context);
                        db.getNotesDao().updateNote(note);
                    }

                }
            }

            // Fetching pages from OneNote
            List<Page> pages = API.getAllPagesForSection(accessToken, sectionId, null);
            if (pages != null) {
                for (Page page : pages) {

                    NoteRecord noteWithPage = db.getNotesDao().getByOneNoteId(page.id);

                    // Parses the page's ISO-8601 modification time into epoch milliseconds so it
                    // can be compared with the stored note dates.
                    Long lastMod = ISODateTimeFormat.dateTimeParser().parseDateTime(page.lastModifiedTime).toDate().getTime();


                    // Pulls the page only when the note has no local edits since its last sync and
                    // OneNote changed it after that sync: sync 1000, edit 900 and page 2000 pull,
                    // but edit 1100 skips.
                    if (noteWithPage != null && Long.valueOf(noteWithPage.getOnSyncdate()) > Long.valueOf(noteWithPage.getEditdate()) && Long.valueOf(noteWithPage.getOnSyncdate()) < lastMod) {

                        Log.d("CNP-OneNoteSync", "Updating note in DB from ON.");

                        // updating db version from ON
                        String html = API.getPageContent(accessToken, page.contentUrl);

                        Log.d("CNP-OneNoteSync", "Setting date to: " + String.valueOf(new Date().getTime() + 1));

                        if (html != null) noteWithPage.setNote(htmlToPlainText(html));
                        noteWithPage.setEditdate(String.valueOf(new Date().getTime()));
                        // The sync date is set one millisecond after the edit date, so the push
                        // loop on the next run sees no newer local edit and does not send the note
                        // back.
                        noteWithPage.setOnSyncdate(String.valueOf(new Date().getTime() + 1));

                        AlarmManagerKt.scheduleAlarm(context);
                        db.getNotesDao().updateNote(noteWithPage);


                    } else if (noteWithPage == null) {
                        Log.d("CNP-OneNoteSync", "Creating new note in DB");
                        // creating new note from ONE

                        String html = API.getPageContent(accessToken, page.contentUrl);

                        if (html != null) {
                            NoteRecord newNote = new NoteRecord();

                            newNote.setNumber(com.cybevex.callnotespro.utils.ContactUtils.getNumberFromTitle(page.title));
                            newNote.setNote(htmlToPlainText(html));
                            // The edit date is the page's modification time and the sync date is
                            // now plus one millisecond. Because the sync date is later, the new
                            // note is not pushed back as an edit.
                            newNote.setEditdate(String.valueOf(lastMod));
                            newNote.setOnGuid(page.id);

                            //new +1 millisecond for onenote record
                            newNote.setOnSyncdate(String.valueOf(new Date().getTime() + 1));
                            // A failed insert is only printed, so one bad page does not stop the
                            // remaining pages.
                            try {
                                AlarmManagerKt.scheduleAlarm(context);
                                db.getNotesDao().insertNote(newNote);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }

                }
            }

            if (manual) {
                showToast(context.getString(R.string.syncCompleted));
            }

            // update synchronization time
            SharedPreferences.Editor editor = prefs.edit();
            // Written only after both passes complete; any exception skips it, so the
            // fifteen-minute check does not apply after a failed run.
            editor.putString("lastSyncON", String.valueOf(new Date().getTime()));
            editor.commit();

            Log.d("CNP-OneNoteSync", "End of sync");

        }
        catch (IOException ioException)
        {
            ioException.printStackTrace();
            // Network errors are only recorded for the manual toast and are not sent to
            // Crashlytics.
            lastError = ioException.getLocalizedMessage();

        }
        catch (Exception e) {
            e.printStackTrace();

            // not reporting expected errors
            if (e.getMessage() != null)
            if (!e.getMessage().equals(context.getString(R.string.syncNoNotebook)))
            {
                // The two expected messages, missing notebook and the fifteen-minute delay, are
                // matched by their text and not reported; any other exception with a message is
                // recorded in Crashlytics.
                if (!e.getMessage().equals(context.getString(R.string.on_sync_15_delay)))
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            }

            lastError = e.getLocalizedMessage();
        }
        finally
        {
            //displaying last error (if it's length > 0) on manual call
            if (manual)
            if (lastError != null && lastError.length() > 0)
                showToast(lastError);
        }

    }

    // do our best to match titles
    boolean titlesMatch(String first, String second)
    {
        // Both titles are compared after trimming, so surrounding whitespace in the page title
        // does not prevent a match.
        return first.replaceAll("", "").trim().equals(second.trim());
    }

    public String htmlToPlainText(String html) {
        // Jsoup.parse always creates a body element, so first() returns an element even for a
        // fragment.
        Document document = Jsoup.parse(html);

        Element element = document.select("body").first();
        String raw = element.children().html();

        // small cleanup
        raw = raw.replaceAll("", "");
        raw = raw.replaceAll("", "");
        raw = raw.replaceAll("", "\n");
        // A br tag followed by whitespace becomes one newline, so "a<br/>\n b" turns into "a\nb",
        // keeping line breaks before the tags are stripped.
        raw = raw.replaceAll("(?i)<br[^>]*>\\p{Space}+", "\n");


        // getting back plain text
        Whitelist safelist = Whitelist.none();
        Document.OutputSettings outputSettings = new Document.OutputSettings();

        // Pretty-printing is off so that clean keeps the inserted newlines instead of reformatting
        // them.
        outputSettings.prettyPrint(false);


        // The empty safelist strips every tag and keeps only text, which clean returns
        // entity-escaped, so unescaping restores characters such as "&" and "<".
        return StringEscapeUtils.unescapeHtml4(Jsoup.clean(raw, "", safelist, outputSettings).trim());
    }

    // since we are running on background, passing our toast message to main thread for execution.
    void showToast(final String message) {
        // posting this to main thread
        Handler mainHandler = new Handler(context.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context,message, Toast.LENGTH_LONG).show();
            }
        };
        mainHandler.post(myRunnable);
    }

}
