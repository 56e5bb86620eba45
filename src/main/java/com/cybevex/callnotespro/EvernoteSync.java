/*
 * Pushes locally stored call notes to one Evernote notebook, pulls remote changes back, and runs
 * as a WorkManager job that is either enqueued once or scheduled periodically. The static methods
 * enqueue or cancel jobs by tag, and each job enters doWork, which sets the shared context and
 * prefs fields and then calls syncNotes. syncNotes first walks every local record and creates or
 * updates its remote note, then, when the server's update count has risen since the saved one,
 * pages through the notebook and updates or inserts local records. Only after both phases finish
 * does it save the new update count and run timestamp, and any error is turned into a message that
 * is shown as a toast on manual runs.
 */
package com.cybevex.callnotespro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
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

import com.evernote.auth.EvernoteAuth;
import com.evernote.auth.EvernoteService;
import com.evernote.client.android.EvernoteSession;
import com.evernote.clients.ClientFactory;
import com.evernote.clients.NoteStoreClient;
import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.notestore.NotesMetadataResultSpec;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteAttributes;
import com.evernote.thrift.transport.TTransportException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cybevex.callnotespro.db.NoteRecord;
import com.cybevex.callnotespro.db.NotesDatabase;
import com.cybevex.callnotespro.utils.NoteTextUtils;

import org.apache.commons.text.StringEscapeUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A job instance keeps no state between runs, because WorkManager builds a new worker for each
 * execution.
 */
public class EvernoteSync extends Worker {

    /**
     * Application context, assigned in doWork; it stays null until then, so syncNotes and
     * showToast must only run from doWork.
     */
    Context context;
    /**
     * Default shared preferences, read by syncNotes for the saved update count and assigned
     * together with context in doWork.
     */
    SharedPreferences prefs;

    /**
     * Tags that group enqueued jobs, so each kind can be cancelled as a whole without holding
     * request ids.
     */
    static String MANUAL_SYNC_TAG = "EVERNOTE_SYNC_MANUAL";
    static String SCHEDULE_SYNC_TAG = "EVERNOTE_SYNC_SCHEDULE";
    /**
     * Input-data key whose true value marks a manual run; scheduled runs never set it, so it reads
     * as false for them.
     */
    static String MANUAL_KEY = "MANUAL";

    public EvernoteSync(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Cancels only work under the scheduled tag; a manual job already enqueued or running is not
     * affected.
     */
    public static void cancelSync() {
        cancelScheduledSync();
    }


    public static void cancelScheduledSync() {
        WorkManager.getInstance().cancelAllWorkByTag(SCHEDULE_SYNC_TAG);
    }

    /**
     * Enqueues one immediate run that shows toasts for start, completion and errors.
     */
    public static void startManualSync(){
        // Removing any manual job still pending under the tag means repeated taps leave at most
        // one queued manual run.
        WorkManager.getInstance().cancelAllWorkByTag(MANUAL_SYNC_TAG);

        Log.d("CNP-EvernoteSync", "running evernote sync service");

        // Passing true here is what doWork reads back as isManual, which turns on the user-facing
        // toasts.
        Data inputData = new Data.Builder().putBoolean(MANUAL_KEY, true).build();

        OneTimeWorkRequest workInstance = new OneTimeWorkRequest.Builder(EvernoteSync.class)
                .addTag(MANUAL_SYNC_TAG)
                .setInputData(inputData)
                .build();

        WorkManager.getInstance().enqueue(workInstance);
    }

    /**
     * Replaces any existing schedule with a periodic job every given number of seconds;
     * WorkManager raises intervals below its fifteen-minute minimum to that minimum.
     */
    public static void scheduleSync(Integer seconds) {
        // Remove sync tasks already scheduled
        WorkManager.getInstance().cancelAllWorkByTag(SCHEDULE_SYNC_TAG);

        Data data = new Data.Builder().build();

        // The periodic run waits until the device has a network connection and the battery is not
        // low, so it can be deferred past its interval.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build();

        PeriodicWorkRequest periodicAlarm = new PeriodicWorkRequest.Builder(EvernoteSync.class, seconds, TimeUnit.SECONDS)
                .addTag(SCHEDULE_SYNC_TAG)
                .setInputData(data)
                .setConstraints(constraints)
                .build();

        WorkManager.getInstance().enqueue(periodicAlarm);
    }

    /**
     * Entry point WorkManager calls on a background thread; it must set context and prefs before
     * syncNotes uses them.
     */
    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        context = this.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Scheduled requests carry empty input data, so the default false applies and those runs
        // stay silent.
        Boolean isManual = getInputData().getBoolean(MANUAL_KEY, false);
        syncNotes(isManual);
        // Success is returned even when syncNotes hit an error, because syncNotes catches
        // everything itself, so WorkManager never retries a failed run.
        return ListenableWorker.Result.success();
    }

    /**
     * Carries a message meant for the user, such as the missing-notebook case, and is caught
     * separately so it is shown without being sent to Crashlytics.
     */
    class SyncException extends Exception {
        public SyncException(String msg) {
            super(msg);
        }
    }
    /**
     * The alternation tries two-character pairs before single characters, so "a\r\nb" becomes
     * "a<br />b" with one break rather than two.
     */
    String toHtmlLineBreaks(String input) {
        return input.replaceAll("(\r\n|\n\r|\r|\n)", "<br />");
    }
    /**
     * Every failure is caught inside this method; records already written before an error keep
     * their new sync data, while the saved update count stays unchanged.
     */
    void syncNotes(Boolean showMessages) {
        String message = "";
        FirebaseCrashlytics c = FirebaseCrashlytics.getInstance();
        //number of the note being processed, reported on user errors
        String notephone = "";

        try {
            // The default of -1 is below any real update count, so a first run, with nothing
            // saved, always enters the pull phase.
            int lastSyncCount = prefs.getInt("lastSyncENCount", -1);
            Log.i("CNP-EvernoteSync", "Saved sync count from prefs: "+lastSyncCount);
            // Captured before any work so the saved lastSync value marks when this run began, not
            // when it ended.
            Long ts = new Date().getTime();//now as of running sync option
            c.log("I/CNP-EvernoteSync: Start Evernote sync");
            if(showMessages) {
                showToast(context.getString(R.string.syncStarted));
            }
            //get all notes 
            NotesDatabase dbHelper = NotesDatabase.Companion.getInstance(context);
            // All records are loaded once; the pull phase inserts rows later, and this list does
            // not include those.
            List<NoteRecord> notesAll = dbHelper.noteDao().getAll();
            c.log("I/CNP-EvernoteSync: Get all notes");
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            //get notebookGuid
            String notebookGuid = preferences.getString("mSelectedNotebookGuid", "");
            // Without a chosen notebook there is nowhere to push or pull, so the run stops before
            // any network call.
            if (notebookGuid.equals("")) {
                c.log("I/CNP-EvernoteSync: "+context.getString(R.string.syncNoNotebook));
                throw new SyncException(context.getString(R.string.syncNoNotebook));
            }

            // initialize session
            String consumerKey = "YOUR_CONSUMER_KEY";
            String consumerSecret = "YOUR_CONSUMER_SECRET";

            // The session is built and installed as the singleton on every run, and the token read
            // just below comes from it.
            new EvernoteSession.Builder(context)
                    .setEvernoteService(EvernoteConfig.EVERNOTE_SERVICE)
                    .setSupportAppLinkedNotebooks(true)
                    .setForceAuthenticationInThirdPartyApp(true)
                    .build(consumerKey, consumerSecret)
                    .asSingleton();

            // Access the EvernoteSession from anywhere in your application
            EvernoteSession session = EvernoteSession.getInstance();
            // The client factory turns the session token into a note store client used for every
            // remote call in this run.
            EvernoteAuth evernoteAuth = new EvernoteAuth(EvernoteService.PRODUCTION, session.getAuthToken());
            ClientFactory factory = new ClientFactory(evernoteAuth);

            NoteStoreClient noteStore = factory.createNoteStoreClient();

            c.log("I/CNP-EvernoteSync: Note store created");
            //get current update count
            int mCurrentUpdateCount = noteStore.getSyncState().getUpdateCount();
            // This count is read before any push, so it is compared against the count saved by the
            // previous run to decide whether to pull.
            Log.i("CNP-EvernoteSync", "Current update count: "+mCurrentUpdateCount);
            Iterator<NoteRecord> recordIterator = notesAll.iterator();
            //open one by one and sync
            while(recordIterator.hasNext()) {
                NoteRecord record = recordIterator.next();
                notephone = record.getPhoneNumber();
                // Records with a blank phone number are never pushed, since the number is what
                // titles and finds their remote note.
                if(notephone.trim().isEmpty()) continue;
                Long synced = Long.valueOf(record.getTimestamp());
                Long lastSyncClient;
                // A missing lastSync is treated as 0, so a record that was never synced takes the
                // first-time branch below.
                if(record.getLastSync()==null) lastSyncClient = Long.valueOf(0); else
                    lastSyncClient = Long.valueOf(record.getLastSync());
                // First-time push: rather than always creating a note, it looks for a note already
                // titled with this number in the notebook and reuses it.
                if(lastSyncClient == 0){
                    //there is no previous synced ENlink in database, we will check if such already exists and open it
                    c.log("I/CNP-EvernoteSync: sync new notes from DB");
                    NoteFilter prevNoteFilter = new NoteFilter();
                    prevNoteFilter.setNotebookGuid(notebookGuid);
                    // The search phrase uses the trimmed number, e.g. " 555 " gives intitle:"555",
                    // matching how titles are written on creation.
                    prevNoteFilter.setWords("intitle:\"" + record.getPhoneNumber().trim() + "\"");
                    NotesMetadataResultSpec prevResultSpec = new NotesMetadataResultSpec();
                    prevResultSpec.setIncludeTitle(true);
                    // Offset 0 and a maximum of 1 return at most the first match, so duplicate
                    // titles lead to only one of them being updated.
                    NoteList prevNotes = noteStore.findNotes(prevNoteFilter, 0, 1);
                    c.log("I/CNP-EvernoteSync: Requested for the existing note");
                    if(prevNotes.getNotes().size()>0){
                        c.log("I/CNP-EvernoteSync: Founded existed successful!");
                        //note found
                        Note existing = prevNotes.getNotes().get(0);
                        // Text is HTML-escaped, then line breaks become <br />, then it is wrapped
                        // in the ENML envelope, e.g. "a<b\nc" becomes "a&lt;b<br />c" inside
                        // en-note.
                        existing.setContent(ENML_HEADER + 
                                toHtmlLineBreaks(StringEscapeUtils.escapeHtml4(record.getText())) 
                                + ENML_FOOTER);
                        noteStore.updateNote(existing);

                        // lastSync is stamped after the remote update succeeds, so a failure
                        // leaves the record eligible for the next run.
                        record.setLastSync(String.valueOf(new Date().getTime()));
                        record.setEvernoteGuid(existing.getGuid());
                        NoteCache.update(context, record);
                        dbHelper.noteDao().update(record);
                        continue;
                    } else {
                        c.log("I/CNP-EvernoteSync: Creating new note");
                        //create new
                        Note note = new Note();
                        // A failure while looking up the suffix is only logged, and the note is
                        // then titled with the bare number.
                        String companySuffix = "";
                        try {
                            companySuffix = NoteTextUtils.getTitleSuffix(context, record.getPhoneNumber());
                        } catch (Exception e) {
                            // failed to get title suffix
                            e.printStackTrace();
                        }

                        // With number "555" and suffix "Acme" the title is "555 [Acme]"; a null or
                        // empty suffix gives just "555".
                        if (companySuffix != null && companySuffix.length() > 0 ) {
                            note.setTitle(record.getPhoneNumber().trim() + " [" + companySuffix + "]");
                        } else {
                            note.setTitle(record.getPhoneNumber().trim());
                        }
                        note.setContent(ENML_HEADER +
                                toHtmlLineBreaks(StringEscapeUtils.escapeHtml4(record.getText()))
                                + ENML_FOOTER);
                        // Marks the source application on the created note.
                        NoteAttributes attrib = new NoteAttributes();
                        attrib.setSourceApplication("CallNotesPro");
                        note.setAttributes(attrib);
                        //timestamp
                        note.setUpdated(Long.valueOf(record.getTimestamp()));
                        //set notebook
                        note.setNotebookGuid(notebookGuid);

                        // The returned note carries the server-assigned guid, which is stored on
                        // the record for later updates.
                        note = noteStore.createNote(note);
                        c.log("I/CNP-EvernoteSync: Note created in EN");
                        record.setLastSync(String.valueOf(new Date().getTime()));
                        record.setEvernoteGuid(note.getGuid());
                        NoteCache.update(context, record);
                        dbHelper.noteDao().update(record);
                        c.log("I/CNP-EvernoteSync: DB metadata updated");
                    }
                } else //there is the record from previous sync
                    if(synced>lastSyncClient){
                        //need to synchronize
                        c.log("I/CNP-EvernoteSync: Note is more fresh in database");
                        
                        
                        // Reached when lastSync is set and the local timestamp is newer, e.g.
                        // timestamp 2000 and lastSync 1500; when timestamp is not greater nothing
                        // is pushed.
                        Note existing;
                        try {
                            // Content is requested so the note can be rewritten; the notebook is
                            // reset too, moving the note back if it was filed elsewhere.
                            existing = noteStore.getNote(record.getEvernoteGuid(), true, false, false, false);
                            //update note itself
                            existing.setNotebookGuid(notebookGuid);
                            existing.setContent(ENML_HEADER +
                            		toHtmlLineBreaks(StringEscapeUtils.escapeHtml4(record.getText()))
                                    + ENML_FOOTER);
                            noteStore.updateNote(existing);
                        } catch (EDAMNotFoundException e1) {
                            // The stored guid no longer resolves, so the same title search as the
                            // first-time path decides between reusing a note and creating one.
                            c.log("I/CNP-EvernoteSync: No note with such url, trying to search for it.");
                            //check if we should create new note (previous was deleted)
                            NoteFilter prevNoteFilter = new NoteFilter();
                            prevNoteFilter.setNotebookGuid(notebookGuid);
                            prevNoteFilter.setWords("intitle:\"" + record.getPhoneNumber().trim() + "\"");
                            NotesMetadataResultSpec prevResultSpec = new NotesMetadataResultSpec();
                            prevResultSpec.setIncludeTitle(true);
                            NoteList prevNotes = noteStore.findNotes(prevNoteFilter, 0, 1);
                            if(prevNotes.getNotes().size()>0){
                                c.log("I/CNP-EvernoteSync: Found note for this number.");
                                //note found
                                Note existed = prevNotes.getNotes().get(0);
                                existed.setContent(ENML_HEADER +
                                        toHtmlLineBreaks(StringEscapeUtils.escapeHtml4(record.getText()))
                                        + ENML_FOOTER);
                                noteStore.updateNote(existed);
                                // The record is repointed to the found note so later runs update
                                // it by guid.
                                record.setEvernoteGuid(existed.getGuid());
                            } else {
                                c.log("I/CNP-EvernoteSync: Do not found note, creating new.");
                                //create new
                                Note note = new Note();
                                String companySuffix = "";
                                try {
                                    companySuffix = NoteTextUtils.getTitleSuffix(context,
                                             record.getPhoneNumber());
                                } catch (Exception e) {
                                    // failed to get title suffix
                                    e.printStackTrace();
                                }

                                if (companySuffix != null && companySuffix.length() > 0 ) {
                                    note.setTitle(record.getPhoneNumber().trim() + " [" + companySuffix + "]");
                                } else {
                                    note.setTitle(record.getPhoneNumber().trim());
                                }
                                note.setContent(ENML_HEADER +
                                        toHtmlLineBreaks(StringEscapeUtils.escapeHtml4(record.getText()))
                                        + ENML_FOOTER);
                                NoteAttributes attrib = new NoteAttributes();
                                attrib.setSourceApplication("CallNotesPro");
                                note.setAttributes(attrib);
                                //set notebook
                                note.setNotebookGuid(notebookGuid);

                                // The replacement note gets only the guid stored here; lastSync is
                                // set for it together with the other outcomes below.
                                record.setEvernoteGuid(noteStore.createNote(note).getGuid());
                            }

                        }
                        //update timestamp in record
                        //(reached only once the note was pushed; an error leaves it for next run)
                        c.log("I/CNP-EvernoteSync: Finally. Cache update etc..");
                        // Stamping lastSync after the push makes lastSync greater than timestamp,
                        // which is the state the pull phase requires before it overwrites local
                        // text.
                        record.setLastSync(String.valueOf(new Date().getTime()));
                        NoteCache.update(context, record);
                        dbHelper.noteDao().update(record);
                        
                        
                    } 
            }
            //get updated and sync from evernote
            if (mCurrentUpdateCount > lastSyncCount) {
                // Pulling runs only when the server count grew since the last saved run, e.g.
                // saved 40 and current 42; equal counts skip the whole phase.
                c.log("I/CNP-EvernoteSync: Getting all notes from EN");
                NoteFilter filter = new NoteFilter(); // Identifies which notes to fetch
                filter.setNotebookGuid(notebookGuid);
                NotesMetadataResultSpec resultSpec = new NotesMetadataResultSpec();
                resultSpec.setIncludeTitle(true);
                // Notes fetched per request; with 75 notes in the notebook the offsets used are 0,
                // 30 and 60, and the last page holds 15.
                Integer mMaxNotesPerRun = 30;
                // How many notes to fetch in one request round trip
                // Issue remote procedure calls until all accessible notes are fetched.
                int currentRecord = 0;
                // The first page is fetched before the loop to learn the total, and the loop
                // reuses it instead of requesting offset 0 twice.
                NoteList mCurrentNoteList = noteStore.findNotes(filter, 0, mMaxNotesPerRun);
                int totalNotes = mCurrentNoteList.getTotalNotes();
                List<Note> notesDataList;
                while (currentRecord<totalNotes) {
                    c.log("I/CNP-EvernoteSync: Requesting batch of notes.");
                    if(currentRecord!=0) mCurrentNoteList = noteStore.findNotes(filter, currentRecord, mMaxNotesPerRun);
                    notesDataList = mCurrentNoteList.getNotes();
                    // The offset advances by the notes actually returned, not by the page size. An
                    // empty page (notes deleted meanwhile) ends the loop.
                    if (notesDataList.isEmpty()) break;
                    currentRecord += notesDataList.size();
                    //loop through the notes and create records in the database
                    Iterator<Note> noteIter = notesDataList.iterator();

                    NoteRecord record;
                    while(noteIter.hasNext()){
                        Note metaData = noteIter.next();
                        // Remote notes are matched to local rows only by guid, so a remote note
                        // never linked to a record takes the create path.
                        NoteRecord existing = dbHelper.noteDao().findByEvernoteGuid(metaData.getGuid());
                        if(existing != null){
                            // lastSync is parsed as a number here, so the comparison below works
                            // on epoch milliseconds.
                            Long localModification = Long.valueOf(existing.getLastSync()); 
                            Long localTimestamp = Long.valueOf(existing.getTimestamp());
                            Long remoteTimestamp = metaData.getUpdated();
                                                    
                            // Pull only when the local copy has no edits since its last sync
                            // (lastSync after timestamp) and the remote note changed after that
                            // sync. Example: timestamp 1000, lastSync 1500, remote updated 2000
                            // gives a pull; with timestamp 1600 or remote updated 1400 nothing
                            // happens.
                            if((localModification>localTimestamp)&&
                                    (localModification<remoteTimestamp)){
                                //need to sync local copy with remote
                                //get all data from server
                                Note metaNoteData = noteStore.getNote(metaData.getGuid(), true, false, false, false);
                                
                                // The ENML is reduced to plain text, so markup and formatting from
                                // the remote note are not kept locally.
                                String plain = Html.fromHtml(metaNoteData.getContent()).toString();
                                c.log("I/CNP-EvernoteSync: Updating note");
                                existing.setText(plain);
                                String nowTime = String.valueOf(new Date().getTime());
                                // Local timestamp becomes now, and lastSync is set one millisecond
                                // later so lastSync stays greater and the next push pass skips
                                // this record.
                                existing.setTimestamp(nowTime);
                                //sync time set just after the change so it is not pushed back
                                Long modTs = new Date().getTime()+1;
                                existing.setLastSync(String.valueOf(modTs));
                                NoteCache.update(context, existing);
                                dbHelper.noteDao().update(existing);
                            } 
                            // Matched notes never reach the insert below, whether or not they were
                            // updated.
                            continue;
                        } else {
                            //create local copy based on remote
                            c.log("I/CNP-EvernoteSync: Creating new note");
                            // Unknown remote notes become new local records, with the phone number
                            // derived from the note title.
                            Note metaNoteData = noteStore.getNote(metaData.getGuid(), true, false, false, false);
                            String plain = Html.fromHtml(metaNoteData.getContent()).toString();
                            record = new NoteRecord();
                            record.setPhoneNumber(NoteTextUtils.numberFromTitle(metaNoteData.getTitle()));
                            
                            record.setText(plain);
                            // The timestamp here is the remote update time rather than now, so the
                            // record keeps the note's own age while lastSync is still later.
                            String nowTime = String.valueOf(metaData.getUpdated());
                            record.setTimestamp(nowTime);
                            //sync time set just after the change so it is not pushed back
                            Long modTs = new Date().getTime()+1;
                            record.setLastSync(String.valueOf(modTs));
                            record.setEvernoteGuid(metaNoteData.getGuid());
                        }
                        // A failed cache update or insert is only logged, so one bad note does not
                        // stop the remaining notes from being pulled.
                        try {
                            NoteCache.update(context, record);
                            dbHelper.noteDao().insert(record);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            } else {
                c.log("I/CNP-EvernoteSync: No need to get data from EN.");
            }
            // The completion toast appears before the final count is saved, so a failure after it
            // can still add an error toast.
            if (showMessages) {
                showToast(context.getString(R.string.syncCompleted));
            }
            //save update metatimestamp
            int latestUpdateCount = noteStore.getSyncState().getUpdateCount();
            // Reading the count after the pushes includes this run's own changes, so they do not
            // trigger a pull on the next run.
            Log.i("CNP-EvernoteSync", "Latest sync count: "+latestUpdateCount);
            SharedPreferences.Editor editor = preferences.edit();
            //overall sync timestamp
            editor.putString("lastSync", String.valueOf(ts));
            //last synced update count
            editor.putInt("lastSyncENCount", latestUpdateCount);
            // commit writes synchronously, so the values are stored before the worker returns.
            editor.commit();
            c.log("I/CNP-EvernoteSync: End of sync");
            
        } catch (TTransportException e) {
            // Transport and not-found errors show the library message; a not-found here comes from
            // calls outside the inner guid lookup.
            e.printStackTrace();
            message = "Error TT/EDAM: "+e.getMessage();

        } catch (EDAMNotFoundException e) { 
            e.printStackTrace();
            message = "Error TT/EDAM: "+e.getMessage();

        } catch (EDAMUserException e2) {
            e2.printStackTrace();
            // User errors show only the error code, with the phone number of the record being
            // processed appended to help locate it.
            message = "Error EDAM_U: "+e2.getErrorCode()+"";

            if (notephone != null) {
                message = message+" number: "+notephone;
            }
        } catch (EDAMSystemException e3) {
            e3.printStackTrace();
            // Rate-limit errors tell the user how many seconds to wait, taken from the exception.
            if(e3.getErrorCode()==EDAMErrorCode.RATE_LIMIT_REACHED){
                message = "Rate limit reached. " +
                        "Retry your request in " + e3.getRateLimitDuration() + " seconds.";
            }
            else{
                message = "Error EDAM_S: "+e3.getErrorCode()+"";
            }
        } catch (SyncException e) {
            e.printStackTrace();
            // The message was built from string resources when thrown, so it is shown as is.
            message = e.getMessage();
        } catch (Exception e) {
            // Only unexpected exceptions are sent to Crashlytics; the typed cases above are only
            // printed.
            c.recordException(e);
            e.printStackTrace();
            message = e.getMessage();
        } finally {
            // An empty message means success, and scheduled runs never toast, so errors in
            // background runs are silent apart from logs.
            if(showMessages&&(message!=null)&&(message.length()>0)){
                showToast(message);
            }
        }
    }	    
    /**
     * syncNotes runs on a worker thread, while a Toast has to be shown from the main looper, so
     * the call is posted there.
     */
    void showToast(String message){
        final String mess = message;
        // The handler is bound to the main looper of the application context, so the Runnable runs
        // on the UI thread.
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(context, mess, Toast.LENGTH_LONG).show();
            }
        });

    }
    /**
     * XML declaration, ENML doctype and opening en-note tag put before every pushed note body.
     */
    static String ENML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
    +"<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">"
    +"<en-note>";

    /**
     * Closes the en-note element opened by ENML_HEADER; the two are always concatenated around the
     * escaped text.
     */
    static String ENML_FOOTER = "</en-note>";
    
}
