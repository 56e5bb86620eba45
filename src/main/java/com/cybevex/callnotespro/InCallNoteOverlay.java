/*
 * Displays a call note as a floating system overlay window during a phone call, can shrink it into
 * a bubble, and tears both down when the call ends. Construction reads preferences and registers a
 * broadcast receiver for note reloads. showInCall, reached through checkOverlayAndShow or
 * showWithDelay, then shows either the window or the bubble and starts watching call state:
 * through a PhoneStateListener normally, or through a phone-state broadcast receiver when the
 * dual-SIM preference is set. minimize, restoreFromBubble and the bubble click switch between
 * window and bubble using the shared isShowing and minimized flags. Background tasks reload note
 * data, wait for the call to go idle, or wait a fixed delay, and the last two end in dismiss,
 * which tolerates repeated calls.
 */
package com.cybevex.callnotespro;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TouchDelegate;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import bubble.BubbleAction;
import bubble.BubbleConfig;
import bubble.BubbleController;
import bubble.BubbleListener;
import com.cybevex.callnotespro.ui.ClientsEditor;

public class InCallNoteOverlay {
    Context context;
    String phoneNumber;
    /**
     * Set only by the four-argument constructor; the off-hook handlers call equals on it, so it
     * must be non-null whenever call-state watching is active.
     */
    Integer callType;

    LinearLayout rootView;

    /**
     * Pre-O devices get TYPE_SYSTEM_ERROR and newer ones TYPE_APPLICATION_OVERLAY. NOT_TOUCH_MODAL
     * lets touches outside the note reach the dialer behind it, NOT_FOCUSABLE keeps key focus away
     * from the note, and SHOW_WHEN_LOCKED lets it appear over the lock screen. x and y are
     * overwritten in showWindow and while dragging.
     */
    WindowManager.LayoutParams expandedParams =
            new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT
                    , WindowManager.LayoutParams.WRAP_CONTENT,Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_SYSTEM_ERROR: WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    , WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

    WindowManager windowManager;
    CallNotification callNotification;
    SharedPreferences prefs=null;
    /**
     * The callType value that the hide-on-answer rule treats as an incoming call.
     */
    int incomingCallType = 0;

    /**
     * Replaced by each showMinimized call; showMinimized itself does not remove an earlier bubble.
     */
    BubbleController bubble;

    /**
     * Null when the one-argument constructor was used.
     */
    public NoteProvider note;
    /**
     * Cleared by hideView, dismiss and minimize once the window is removed; dismiss and minimize
     * only try to remove rootView while this is true.
     */
    boolean isShowing=false;
    /**
     * In preview mode the note text comes from the sample-note preferences, and showInCall starts
     * no call-end task and no call-state watching.
     */
    boolean preview = false;
    boolean dualSim=false;
    /*
         * Ensures CallNotification.updateAfterCall() runs only once
         */
    boolean callbackPending = true;
    /**
     * dismiss removes the bubble only while this is true; restoreFromBubble acts only while it is
     * true.
     */
    Boolean minimized = false;
    /**
     * Set when dismiss schedules a delayed removal, so a second dismiss before the delay runs out
     * removes the window at once instead of scheduling again.
     */
    Boolean delayedClose = false;
    /*
        Preferences
     */
    Boolean showEditButton;
    Boolean showCloseButton;
    Boolean showCalendarButton;
    Boolean lockToast=false;
    Boolean lockMinimize=false;
    Boolean showFab = false;
    Boolean closeOnDoubleTap = false;
    /**
     * Background tint when backgroundColorName is empty; its alpha also decides the window
     * elevation in showWindow.
     */
    Integer noteColor;
    Integer buttonsColor;

    static String TAG = "CNP-FlowNote";

    /**
     * Internal codes returned by getOrientation, not Surface rotation constants.
     */
    private static int PORTRAIT_ROTATION = 0;
    private static int LANDSCAPE_ROTATION = 1;
    /**
     * The orientation at the time the window was shown; a dragged position is saved on touch-up
     * only if the screen still has this orientation.
     */
    private int orientation;
    /**
     * Current window offset, loaded from preferences in showWindow and changed while dragging.
     */
    private Integer xPosition;
    private Integer yPosition;

    /**
     * Null when the one-argument constructor was used; showInCall uses it for the single-SIM
     * listener.
     */
    TelephonyManager telephonyManager;
    /*
    Phone state listener for Single SIM devices
     */
    CallStateListener phoneListener;

    private BroadcastReceiver updateReceiver;

    /**
     * Set only on the dual-SIM path in showInCall; dismiss does not unregister it, the off-hook
     * and idle branches of the call-state handlers do.
     */
    private BroadcastReceiver phoneReceiver;

    /**
     * Same window type and flags as expandedParams but spanning the screen width; once showWindow
     * assigns it to expandedParams, both fields refer to this one object.
     */
    WindowManager.LayoutParams fullWidthParams =
            new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT
                    , WindowManager.LayoutParams.WRAP_CONTENT,Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_SYSTEM_ERROR: WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    , WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

    /**
     * Empty means the window uses noteColor; otherwise the name is turned into a colour by
     * ContactHelpersKt.getNoteColor.
     */
    String backgroundColorName = "";
    /*
        Hide the note when the call is answered
     */
    Boolean hideOnAnswer = false;

    /**
     * This constructor leaves note, callNotification and telephonyManager null. An overlay built with it has
     * to be put in preview mode before it is shown, because outside preview the note text and
     * call-state watching use them.
     */
    public InCallNoteOverlay(Context context) {
        this.context = context;
        prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        loadPreferences();
        // preview still holds its default false here, so the update receiver is registered even
        // for an overlay switched to preview later.
        registerUpdateReceiver();
    }

    public InCallNoteOverlay(Context context, String number, Integer callType, NoteProvider note) {
        this.context = context;
        phoneNumber = number;
        this.callType=callType;
        // note is dereferenced here, so it must be non-null and already hold note data.
        backgroundColorName = note.getNoteData().getColorName();
        prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        loadPreferences();
        // Notified at most once, from dismiss, through updateAfterCall.
        callNotification = new CallNotification(context, phoneNumber);
        registerUpdateReceiver();
        this.note = note;
        // Must follow the assignment of this.note, because checkNoteUpdates attaches its listener
        // to that field.
        checkNoteUpdates();
        hideOnAnswer = prefs.getBoolean("prefHideOnCallAnswer", false);
        // Needed by showInCall, which registers the single-SIM listener on it.
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private void registerUpdateReceiver(){
        // The "status" extra chooses the reload mode.
        if (!preview) {
            IntentFilter filter = new IntentFilter("com.example.callnotespro.update");
            BroadcastReceiver contactReceiver = new BroadcastReceiver(){
                @Override
                public void onReceive(Context context, Intent intent) {
                    String s = intent.getStringExtra("status");

                    // "contact_updated" reloads and brings the window back from the bubble;
                    // "just_reload" reloads but leaves a bubble in place; any other status does
                    // nothing.
                    if (s.equals("contact_updated"))
                        new NoteReloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
                    else if (s.equals("just_reload"))
                        new NoteReloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
                }
            };
            // Kept so dismiss and the call-state handlers can unregister it. Unregistering a
            // receiver twice throws, so those callers catch the exception.
            this.updateReceiver = contactReceiver;
            context.registerReceiver(contactReceiver, filter);
        }

    }

    private void setupButtons() {
        ImageButton editButton = rootView.findViewById(R.id.editNote);
        ImageButton closeButton = rootView.findViewById(R.id.buttonClose);
        ImageButton calendarButton = rootView.findViewById(R.id.buttonAddToCalendar);

        // Each call posts work that runs after layout; see expandTouchArea.
        try{
            expandTouchArea(rootView, editButton, 30);
            expandTouchArea(rootView, closeButton, 30);
            expandTouchArea(rootView, calendarButton, 30);
        }catch(Exception e){
            e.printStackTrace();
        }
        // GONE also removes the button's space from the layout, so the remaining buttons close up.
        if (!showEditButton){
            editButton.setVisibility(View.INVISIBLE);
            editButton.setVisibility(View.GONE);
        }

        if (!showCloseButton){
            closeButton.setVisibility(View.INVISIBLE);
            closeButton.setVisibility(View.GONE);
        }

        if (!showCalendarButton){
            calendarButton.setVisibility(View.INVISIBLE);
            calendarButton.setVisibility(View.GONE);
        }

        // SRC_ATOP keeps each icon's shape and replaces its colour with buttonsColor.
        if (buttonsColor!=null){
            Drawable closeIcon = context.getResources().getDrawable(R.drawable.ic_action_cancel_incall);
            closeIcon.setColorFilter(buttonsColor, PorterDuff.Mode.SRC_ATOP);
            closeButton.setImageDrawable(closeIcon);

            Drawable calendarIcon = context.getResources().getDrawable(R.drawable.ic_action_calendar_day_incall);
            calendarIcon.setColorFilter(buttonsColor,PorterDuff.Mode.SRC_ATOP);
            calendarButton.setImageDrawable(calendarIcon);

            Drawable editIcon = context.getResources().getDrawable(R.drawable.ic_action_edit);
            editIcon.setColorFilter(buttonsColor,PorterDuff.Mode.SRC_ATOP);
            editButton.setImageDrawable(editIcon);
        }

        // With all three buttons hidden, the divider would separate nothing, so it is hidden too.
        if (!showCalendarButton&&!showCloseButton&&!showEditButton){
            ImageView dividerIncall = rootView.findViewById(R.id.dividerIncall);
            dividerIncall.setVisibility(View.INVISIBLE);
            dividerIncall.setVisibility(View.GONE);
        }

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor opens on top of the call, so the note is minimized rather than left
                // covering it.
                context.startActivity(createEditIntent());
                minimize();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the floating bubble enabled, close shrinks the note into the bubble instead
                // of ending it; the bubble can later restore it.
                if (showFab){
                    minimize();
                }
                else {
                    dismiss();
                }
            }
        });
        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The catch covers devices with no app that handles an ACTION_EDIT event intent,
                // where startActivity throws.
                try{
                    context.startActivity(createCalendarIntent());
                }catch (Exception e){e.printStackTrace();}

            }
        });

        // Runs after the buttons are set up, since updateNoteText does nothing until rootView
        // exists.
        updateNoteText();

    }

    private void showMinimized(){
        minimized = true;
        // A new controller is built from the current preferences and note text on every call.
        bubble = new BubbleController(context, buildBubble());
        bubble.show();
    }

    private void updateNoteText(){
        // rootView is null until showWindow has run, so a reload that finishes while the window
        // has never been shown changes nothing here.
        if (rootView!=null) {
            TextView noteText = rootView.findViewById(R.id.noteText);

            if (prefs.getBoolean("prefMaxWidth",false)){
                try{
                    TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
                    // Converts 10 dp to pixels; at density 2.0 this gives 20 px on every side.
                    int tenDpInPx = (int) (10 * context.getResources().getDisplayMetrics().density);
                    params.setMargins(tenDpInPx,tenDpInPx,tenDpInPx,tenDpInPx);
                    noteText.setLayoutParams(params); //causes layout update
                }catch (Exception e){e.printStackTrace();FirebaseCrashlytics.getInstance().recordException(e);}
            }


            if (prefs.getBoolean("prefScrolling",false)){
                int lines = 10;
                // The line limit is stored as a string; "5" gives 5 lines, while a non-numeric
                // value such as "abc" throws and the default of 10 stays.
                try{ lines = Integer.valueOf(prefs.getString("prefScrollingMaxLines","10"));}catch (NumberFormatException e) {e.printStackTrace();}
                noteText.setVerticalScrollBarEnabled(true);
                noteText.setMaxLines(lines);
                noteText.setMovementMethod(new ScrollingMovementMethod());

                // The double-tap detector is attached to the text itself here, because in
                // scrolling mode the text view receives the touches that would otherwise reach the
                // window.
                if (closeOnDoubleTap) {
                    final GestureDetector gesture = new GestureDetector(context,
                            new DoubleTapListener());
                    noteText.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return gesture.onTouchEvent(event);
                        }
                    });
                }
            }else{
                noteText.setVerticalScrollBarEnabled(false);
            }

            if (prefs.getBoolean("prefLinkify", false)){
                // The mask must be set before setText so that setText creates URLSpans, which
                // linkifyUrls then swaps for ClickableSpans.
                noteText.setAutoLinkMask(android.text.util.Linkify.WEB_URLS);
            }

            noteText.setText(buildNoteSpannable(), TextView.BufferType.SPANNABLE);
            if (prefs.getBoolean("prefLinkify", false))  linkifyUrls(noteText);
        }
    }

    private List<BubbleAction> buildBubbleActions(){

        List<BubbleAction> bubbleActions  = new ArrayList<>();

        // All three share request code 0 and flags 0; they stay distinct PendingIntents because
        // their intents differ in target class or action.
        PendingIntent contentAction = PendingIntent.getActivity(context, 0, createEditIntent(), 0);

        PendingIntent calendarAction = PendingIntent.getActivity(context, 0, createCalendarIntent(), 0);

        PendingIntent planAction = PendingIntent.getActivity(context, 0, createPlanIntent(), 0);

        bubbleActions.add(new BubbleAction(context.getDrawable(R.drawable.ic_edit_black_24dp), context.getString(R.string.bubble_create_note), contentAction));

        bubbleActions.add(new BubbleAction(context.getDrawable(R.drawable.ic_event_black_24dp), context.getString(R.string.bubble_create_appointment), calendarAction));

        bubbleActions.add(new BubbleAction(context.getDrawable(R.drawable.ic_add_alert_black_24dp), context.getString(R.string.bubble_create_reminder), planAction));

        return bubbleActions;
    }

    private BubbleConfig buildBubble(){
        // Starts as an expandable bubble that offers the three actions; a note with non-empty text
        // replaces this with a bubble whose tap restores the window.
        BubbleConfig bubbleConfig  = new BubbleConfig(androidx.core.content.ContextCompat.getColor(context, R.color.colorPrimary), buildBubbleActions());
        bubbleConfig.setExpandable(true);
        // lockMinimize pins the bubble where it appears.
        if (lockMinimize) bubbleConfig.setDraggable(false);
        bubbleConfig.setSnapToEdges(prefs.getBoolean("snapToScreenEdgesPref", false));
        if (note!=null) {
            if (note.buildNoteText()!=null) {
                if (!note.buildNoteText().toString().equals("")) {
                    bubbleConfig.setExpandable(false);
                    bubbleConfig.setBubbleListener(new BubbleListener(){
                        @Override
                        public void onBubbleClick() {
                            // The bubble is removed before the window is rebuilt, so the two are
                            // never shown together.
                            if (bubble!=null) bubble.remove();
                            minimized = false;
                            showWindow();
                        }
                    });
                }
            }
        }

        // The stored bubble colour defaults to white.
        bubbleConfig.setBubbleColor(prefs.getInt("bubbleColor", Color.parseColor("#FFFFFF")));
        return bubbleConfig;
    }

    private Intent createCalendarIntent() {

        Intent calendarIntent = new Intent(Intent.ACTION_EDIT);
        calendarIntent.setType("vnd.android.cursor.item/event");
        if (note != null && note.getNoteData()!=null){
            if (note.getNoteData().getEmail()!=null)
                calendarIntent.putExtra(Intent.EXTRA_EMAIL, note.getNoteData().getEmail().split("\n")[0]);
        }

        // NEW_TASK is needed because context may not be an activity; MULTIPLE_TASK lets a further
        // calendar task open beside an existing one.
        calendarIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

        return calendarIntent;
    }

    private Intent createEditIntent() {

        Intent editIntent = new Intent(context, ClientsEditor.class);
        editIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        editIntent.putExtra("NOTE_TYPE", 3);
        editIntent.putExtra("PHONE_NUMBER", phoneNumber);
        editIntent.putExtra("DEBUG_MSG","FlowNote");

        return editIntent;
    }

    private Spannable buildNoteSpannable(){
        if (preview) {
            // Preview renders the sample note with the same font and alignment preferences a real
            // note would use, so settings can be tried without a call.
            String fullText = prefs.getString("customTestNote",context.getResources().getString(R.string.test_note_settings));
            int color = prefs.getInt("nfontcolorPref", Color.parseColor("#FFFFFF")); //default
            // The note-specific font colour falls back to the general font colour, which itself
            // defaults to white.
            int nColor = prefs.getInt("nfontcolorNotePref",color);
            String fontSize = prefs.getString("fontsizePref", "14");
            String alignment = prefs.getString("textAlignment", "left");
            Boolean overrideNFontsize = prefs.getBoolean("fontsizeCustomPref", false);
            prefs.getBoolean("fontcolorCustomPref", false);
            // The note-specific size replaces the general size only when the custom-size switch is
            // on; both default to "14".
            fontSize = overrideNFontsize ? prefs.getString("fontsizeNotePref", "14") : fontSize;

            CharSequence spannable = NoteProvider.buildFontSpan(fullText, overrideNFontsize, fontSize, nColor, false);
            Spanned spanText = Html.fromHtml("&zwj;"+spannable, null, new SizeTagHandler());
            return NoteProvider.applyAlignment(alignment, new SpannableString(spanText));

        }else
            return note.buildNoteText();
    }

    private int getOrientation() {

        WindowManager wm = (WindowManager) (context.getSystemService(Context.WINDOW_SERVICE));

        int rotation = wm.getDefaultDisplay().getRotation();

        // Rotations of 0 and 180 degrees count as portrait, 90 and 270 as landscape.
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            return PORTRAIT_ROTATION;
        } else {
            //rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270
            return LANDSCAPE_ROTATION;
        }
    }

    private void loadPreferences(){
        // Read once per overlay; preference changes made while the note is showing do not reach
        // these fields, except the ones updateNoteText and showWindow read directly from prefs.
        dualSim = prefs.getBoolean("prefDualSIM", false);
        noteColor = prefs.getInt("ncolorPref", Color.parseColor("#FFC107")); //default yellow
        buttonsColor =  prefs.getInt("nbuttonsColorPref", Color.parseColor("#FFFFFF"));

        showEditButton = prefs.getBoolean("showEditButtonPref", true);
        showCloseButton = prefs.getBoolean("showCloseButtonPref", true);
        showCalendarButton = prefs.getBoolean("showAddToCalendarButtonPref", false);
        lockToast = prefs.getBoolean("lockToastPref", false);
        lockMinimize = prefs.getBoolean("lockMinimizePref", false);
        // Defaults to true, so close and double tap minimize rather than dismiss unless the user
        // turns the bubble off.
        showFab = prefs.getBoolean("showFAB", true);
        // The double-tap setting is stored under the "closeOnLongClick" key.
        closeOnDoubleTap = prefs.getBoolean("closeOnLongClick",false);

    }

    private Intent createPlanIntent() {
        // Started from the bubble's reminder action with the call's phone number.
        Intent planIntent = new Intent(context, PlanActivity.class);
        planIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        planIntent.putExtra("PHONE_NUMBER", phoneNumber);
        return planIntent;
    }
    private void hideView(){
        try {
            // Cleared before the removal attempt, so the flag is false even if removal throws.
            isShowing = false;
            if (windowManager != null) {
                // A view has a window token only while attached, so this skips removal when the
                // window is already gone.
                if (rootView != null && rootView.getWindowToken() != null) {
                    windowManager.removeViewImmediate(rootView);
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    void checkNoteUpdates(){
        // When the note provider reports fresh data, the note is reloaded and the window is
        // restored from the bubble if needed.
        note.setListener(new NoteProvider.ServerNoteCallback() {
            @Override
            public void onNoteReady() {
                Log.d(TAG, "Need update");
                new NoteReloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
            }
        });
    }

    public void restoreFromBubble() {
        // Does nothing unless the bubble is showing, so a window is not inflated twice.
        if (minimized) {
            if (bubble!=null) bubble.remove();
            minimized = false;
            showWindow();
        }
    }

    public void setPreview(boolean preview){
        this.preview = preview;
    }

    public void checkOverlayAndShow(){
        // From Android M on, the note appears only if overlay permission has been granted; without
        // it nothing is shown and no call watching starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(context)) {
                showInCall();
            }
        } else
            showInCall();
    }

    /*
        Shows the note window or the bubble and starts watching the call state
     */
    public void showInCall(){
        // showMinimizedPref forces the bubble. Otherwise, with prefMinimizeIfNoData on (the
        // default), a note whose text is empty starts as a bubble; a null note or null text still
        // shows the window.
        Boolean minimizePref = prefs.getBoolean("showMinimizedPref", false);
        Boolean minimizeIfNoDataPref = prefs.getBoolean("prefMinimizeIfNoData", true);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        if (minimizePref) showMinimized();
        else if (minimizeIfNoDataPref)
            if (note != null && note.buildNoteText() != null && note.buildNoteText().toString().equals("")) showMinimized();
            else showWindow();
        else showWindow();

        // Started with execute, which uses AsyncTask's serial executor. The reload and
        // delayed-dismiss tasks use the thread pool, so they are not queued behind this
        // long-running wait.
        if(!preview)new CallEndWaitTask().execute();

        if (!preview) {
            // Single-SIM setups get a PhoneStateListener; dual-SIM setups get a phone-state
            // broadcast receiver instead.
            if (!dualSim) {
                phoneListener = new CallStateListener();
                telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            }else {
                phoneReceiver = new CallStateReceiver();
                IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
                context.registerReceiver(phoneReceiver, filter);
            }
        }
    }

    public void showWithDelay(Long delayMillis){
        checkOverlayAndShow();
        // Whichever comes first ends the note: this timer, the call-end task or a call-state
        // change; the repeated dismiss calls that follow are harmless.
        new DelayedDismissTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, delayMillis);
    }

    public void showWindow(){
        int yOffset=0;
        int xOffset=0;
        isShowing = true;
        // After this assignment, expandedParams and fullWidthParams are the same object, so later
        // position changes apply to both.
        if (prefs.getBoolean("prefMaxWidth",false)) expandedParams = fullWidthParams;
        if (getOrientation() == PORTRAIT_ROTATION){
            // Stored as strings that must parse as integers; the "horizontal" key supplies y and
            // the "vertical" key supplies x, and both default to 0.
            yPosition = Integer.valueOf(prefs.getString ("horizontalPortraitMarginPref",  String.valueOf(yOffset)));
            xPosition = Integer.valueOf(prefs.getString("verticalPortraitMarginPref", String.valueOf(xOffset)));
            orientation = PORTRAIT_ROTATION;
        }
        else{
            yPosition = Integer.valueOf(prefs.getString("horizontalLandscapeMarginPref",  String.valueOf(yOffset)));
            xPosition = Integer.valueOf(prefs.getString("verticalLandscapeMarginPref", String.valueOf(xOffset)));
            orientation = LANDSCAPE_ROTATION;
        }
        expandedParams.x = xPosition;
        expandedParams.y = yPosition;

        LayoutInflater layoutInflater
                = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a fresh view, so the previous rootView must already be removed, as
        // minimize does before the bubble is shown.
        rootView = (LinearLayout)layoutInflater.inflate(R.layout.incall_dialog, null);

        // SRC_IN recolours the background shape with the chosen colour while keeping its outline.
        if (backgroundColorName.length() > 0) rootView.getBackground().setColorFilter(ContactHelpersKt.getNoteColor(context, backgroundColorName), PorterDuff.Mode.SRC_IN);
        else rootView.getBackground().setColorFilter(noteColor, PorterDuff.Mode.SRC_IN);

        // The elevation choice follows noteColor's alpha even when the background came from
        // backgroundColorName; for example, alpha 128 gives elevation 0 and alpha 255 gives 50.
        if (Color.alpha(noteColor)<255){
            ViewCompat.setElevation(rootView, 0);
        }else ViewCompat.setElevation(rootView, 50);

        final GestureDetector gesture = new GestureDetector(context,
                new DoubleTapListener());

        if (!lockToast) {

            // Dragging is allowed unless lockToast is set; the window follows the finger and the
            // final position is saved on release.
            rootView.setOnTouchListener(new View.OnTouchListener() {
                int touchOffsetX=0;
                int touchOffsetY=0;

                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Remembers where inside the window the finger landed; with the window
                            // at x=100 and a touch at raw x=150, the offset is 50, so moving to
                            // raw x=200 puts the window at x=150.
                            touchOffsetX=((int) event.getRawX())-xPosition;
                            touchOffsetY=((int) event.getRawY())-yPosition;
                            break;
                        case MotionEvent.ACTION_UP:
                            int currentOrientation = getOrientation();
                            // The position is saved under the keys of the orientation the window
                            // was shown in, and only if the screen has not rotated since, so a
                            // portrait position is never stored as a landscape one.
                            if (currentOrientation==  PORTRAIT_ROTATION && currentOrientation == orientation) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("verticalPortraitMarginPref", String.valueOf(xPosition));
                                editor.putString("horizontalPortraitMarginPref", String.valueOf(yPosition));
                                // commit writes synchronously, so the saved position is on disk
                                // before the next touch.
                                editor.commit();
                            }
                            else if (currentOrientation == LANDSCAPE_ROTATION && currentOrientation == orientation) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("verticalLandscapeMarginPref", String.valueOf(xPosition));
                                editor.putString("horizontalLandscapeMarginPref", String.valueOf(yPosition));
                                editor.commit();
                            }

                            break;

                        case MotionEvent.ACTION_MOVE:
                            WindowManager.LayoutParams wmParams
                                    = expandedParams;
                            // Updates the shared layout params and the fields, so a later
                            // showWindow or a save on release uses the dragged position.
                            wmParams.x = ((int) event.getRawX())-touchOffsetX;
                            wmParams.y = ((int) event.getRawY())-touchOffsetY;
                            xPosition = ((int) event.getRawX())-touchOffsetX;
                            yPosition = ((int) event.getRawY())-touchOffsetY;

                            //update view layout
                            windowManager.updateViewLayout(view, wmParams);
                            break;
                    }
                    // The gesture detector sees these touches only when closeOnDoubleTap is set.
                    if (closeOnDoubleTap) return gesture.onTouchEvent(event);
                    return false;

                }});

        } else if (closeOnDoubleTap){
            // With lockToast on, the window cannot move, but it can still be closed by double tap
            // when that option is enabled.
            rootView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gesture.onTouchEvent(event);
                }
            });}

        // Buttons and text are prepared before the view is attached.
        setupButtons();
        // Throws if the window type is not permitted, which checkOverlayAndShow guards against on
        // Android M and later.
        windowManager.addView(rootView, expandedParams);
    }

    /*
    Listeners to close on double tap
     */
    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Returning true consumes the double tap.
            if (showFab) minimize();
            else dismiss();

            return true;
        }
    }

    /**
     * Safe to call repeatedly, as the call-end task, the delayed-dismiss task and the idle
     * handlers all do: every step checks or clears its own flag, and failing unregistrations are
     * caught.
     */
    public void dismiss() {
        if (isShowing) {
            Boolean enableDelay = prefs.getBoolean("prefDelayBeforeClose",false);

            try {
                if (enableDelay && !delayedClose) {
                    // The delay is stored in seconds; the default of 5 becomes 5000 ms.
                    Long delay = prefs.getInt("prefDelayBeforeCloseTime", 5)*1000L; //seconds to millis
                    // Cleared so that close or double tap during the delay dismisses instead of
                    // minimizing into a bubble.
                    showFab = false;
                    delayedClose = true;
                    // The Handler binds to the calling thread's looper, so dismiss must run on a
                    // thread with a looper, such as the main thread.
                    new Handler().postDelayed(this::hideView, delay);
                }else{
                    windowManager.removeViewImmediate(rootView);
                    isShowing = false;
                }
            }
            catch (Exception e){
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        if (minimized) {
            try{bubble.remove();}catch (Exception e){e.printStackTrace();}
            minimized = false;

        }
        if (updateReceiver!=null) {
            try{context.unregisterReceiver(updateReceiver);}catch (Exception e){e.printStackTrace();}
        }
        if (callbackPending) {
            callbackPending = false;
            // callbackPending is cleared first, so later dismiss calls skip updateAfterCall.
            if (callNotification!=null) callNotification.updateAfterCall();
        }

        Log.d(TAG, "unregister listener");
        // Stops the single-SIM listener; the dual-SIM receiver is unregistered by its own
        // handlers, not here.
        if (telephonyManager!=null&&phoneListener!=null)  try{(telephonyManager).listen(phoneListener, PhoneStateListener.LISTEN_NONE);}
        catch (Exception e){e.printStackTrace(); FirebaseCrashlytics.getInstance().recordException(e);}
    }

    /**
     * Registered on the single-SIM path; it reacts only to off-hook and idle, and ringing is
     * ignored.
     */
    class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String number) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Hide-on-answer applies only when callType equals incomingCallType (0). The
                    // !minimized check matters because minimize builds a new bubble on every call,
                    // so a repeated off-hook callback would otherwise add a second bubble.
                    if (hideOnAnswer &&!minimized && callType.equals(incomingCallType) && showFab){
                       minimize();
                    }
                    else if (hideOnAnswer && callType.equals(incomingCallType) && !showFab) {
                        // Without the bubble, answering ends the note completely, and the
                        // receivers are unregistered as well.
                        dismiss();
                        if (updateReceiver != null) {
                            try {
                                context.unregisterReceiver(updateReceiver);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (phoneReceiver != null) try {
                                context.unregisterReceiver(phoneReceiver);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                // Idle means the call has ended; dismiss has already unregistered the update
                // receiver, so the second attempt throws and is caught.
                case TelephonyManager.CALL_STATE_IDLE:
                    dismiss();
                    if (updateReceiver!=null) try{context.unregisterReceiver(updateReceiver);}catch (Exception e){e.printStackTrace();}
                    break;
            }
            super.onCallStateChanged(state, number);
        }

    }

    class CallEndWaitTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Obtained when the task is created, on the thread that calls showInCall.
         */
        final TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        @Override
        protected Boolean doInBackground(Void... params) {
            return waitForCallEnd();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dismiss();
        }

        Boolean waitForCallEnd() {
            try {
                // The initial 5 s wait avoids reading the call as idle before the call state has
                // switched away from idle.
                Thread.sleep(5000);

                // Polls every 1750 ms while the state is ringing or off-hook, both of which are
                // above CALL_STATE_IDLE. For a call ending at 10 s, checks fall at 5, 6.75, 8.5
                // and 10.25 s, so dismiss follows within about 1.75 s of the call ending.
                while (telephony.getCallState() > TelephonyManager.CALL_STATE_IDLE)
                    Thread.sleep(1750);

            } catch (java.lang.InterruptedException e) {
                // An interrupt ends the wait early, and onPostExecute still dismisses.
                Log.e(TAG, e.toString());
            }
            return true;
        }
    }

    private class NoteReloadTask extends AsyncTask<Boolean, Integer, Boolean> {
        Boolean restoreWindow = true; //restore the note window from the bubble when true
        @Override
        protected Boolean doInBackground(Boolean... flags) {
            // The flag comes from the caller: true from the contact-update broadcast and the
            // server callback, false for "just_reload".
            restoreWindow = flags[0];
            // Note data is loaded on the worker thread; only onPostExecute touches views.
            if (note!=null) note.initNoteData();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try{
                // Runs on the main thread, so it may rebuild the window and set the text.
                if (restoreWindow) restoreFromBubble();
                updateNoteText();
          } catch(Exception e){e.printStackTrace(); FirebaseCrashlytics.getInstance().recordException(e);}
        }

        @Override
        protected void onProgressUpdate(Integer... progress) { }
    }

    class DelayedDismissTask extends AsyncTask<Long, Void, Boolean> {
        Long delayMillis = 0L;

        @Override
        protected Boolean doInBackground(Long... delay) {
            delayMillis = delay[0];
            // The delay is passed as the task's argument because AsyncTask parameters reach
            // doInBackground only as varargs.
            return waitForDelay();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dismiss();
        }

        Boolean waitForDelay() {
            try {
                Thread.sleep(delayMillis);

            } catch (java.lang.InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        }
    }

    public class CallStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The current state is read from TelephonyManager rather than from the broadcast's
            // extras.
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            switch (telephony.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Same rules as the single-SIM listener's off-hook branch.
                    if (hideOnAnswer  &&!minimized && callType.equals(incomingCallType) && showFab){
                        minimize();
                    }
                    else if (hideOnAnswer && callType.equals(incomingCallType) && !showFab) {
                        dismiss();
                        if (updateReceiver != null) {
                            try {context.unregisterReceiver(updateReceiver);} catch (Exception e) {e.printStackTrace();}
                            if (phoneReceiver != null) {
                                try {
                                    context.unregisterReceiver(phoneReceiver);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    // After the call ends, both the update receiver and this receiver are
                    // unregistered, but phoneReceiver only when updateReceiver is non-null.
                    dismiss();
                    if (updateReceiver!=null){
                        try{context.unregisterReceiver(updateReceiver);}catch (Exception e){e.printStackTrace();}
                        if (phoneReceiver!=null) {
                            try{context.unregisterReceiver(phoneReceiver);}catch (Exception e){e.printStackTrace();}
                        }
                    }
                    break; } } }

    public void minimize(){
        // Set before the window is removed, so a later dismiss removes the bubble. If overlay
        // permission has been revoked on M or later, no bubble appears but the flag stays true.
        minimized = true;
        if (isShowing) {
            try {
                windowManager.removeViewImmediate(rootView);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            isShowing = false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (Settings.canDrawOverlays(context)) {
            showMinimized();
        }
    } else showMinimized();
    }

    /*
    Expand a child view's touch area inside its parent
     */
    void expandTouchArea(final View bigView, final View smallView, final int extraPadding) {

        // Posted so the hit rectangle is read after layout, when the child has its real bounds.
        bigView.post(new Runnable() {

            @Override
            public void run() {

                Rect bigRect = new Rect();

                smallView.getHitRect(bigRect);

                // Grows the hit area by extraPadding pixels on each side; a 48x48 button at (0,0)
                // with 30 becomes (-30,-30) to (78,78).
                bigRect.top -= extraPadding;
                bigRect.left -= extraPadding;
                bigRect.right += extraPadding;
                bigRect.bottom += extraPadding;

                // A view holds one TouchDelegate at a time, so each call replaces any delegate set
                // before on bigView.
                bigView.setTouchDelegate(new TouchDelegate(bigRect, smallView));
            }
        });
    }
    /*
    Substitute URLSpan with ClickableSpan
    */
    protected void replaceUrlSpan(SpannableStringBuilder ssb, URLSpan span) {
        // Start, end and flags are read before the URLSpan is removed, so the ClickableSpan covers
        // exactly the same text.
        final int start = ssb.getSpanStart(span);
        final int end = ssb.getSpanEnd(span);
        final int flags = ssb.getSpanFlags(span);
        ClickableSpan myActivityLauncher = new ClickableSpan() {
            public void onClick(View view) {
                // NEW_TASK is needed to start an activity from a context that may not be an
                // activity.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(span.getURL()));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        };
        ssb.setSpan(myActivityLauncher, start, end, flags);
        // Removed after the new span is set, so the text never has a URL range without a span.
        ssb.removeSpan(span);
    }

    protected void linkifyUrls(TextView noteText) {
        CharSequence text = noteText.getText();
        // The displayed text is copied into a builder so its spans can be changed before being set
        // back.
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);

        URLSpan[] urlSpans = ssb.getSpans(0, text.length(), URLSpan.class);

        // With no links, the text and movement method are left as they are.
        if (urlSpans == null || urlSpans.length <= 0)
            return;

        for (URLSpan urlSpan: urlSpans)
            replaceUrlSpan(ssb, urlSpan);

        noteText.setText(ssb);
        // LinkMovementMethod delivers clicks to the ClickableSpans; it extends
        // ScrollingMovementMethod, so the scrolling set up in updateNoteText keeps working.
        noteText.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
