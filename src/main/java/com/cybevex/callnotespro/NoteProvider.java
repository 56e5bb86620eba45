/*
 * Builds the styled text shown for a call: contact details for the number, an optional note
 * fetched over HTTP, and user preferences together decide which items appear, in what order, and
 * with what colour, size, length and alignment. The constructor starts the asynchronous server
 * fetch and then loads the contact details synchronously, so details is ready before buildNoteText
 * runs while serverNote may still be empty. buildNoteText reads the preferences, gathers and trims
 * each selected item, and wraps each one in a csize/font HTML fragment through the static helpers.
 * It then joins the fragments with line breaks and turns the HTML into an aligned Spannable. When
 * a server note arrives, the registered ServerNoteCallback is told, so a caller can rebuild the
 * text.
 */
package com.cybevex.callnotespro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;

import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.math.NumberUtils;

import com.github.rjeschke.txtmark.Processor;

/**
 * Each instance is bound to one number and call type; serverNote is written from an OkHttp
 * callback thread while the other fields are set on the constructing thread.
 */
public class NoteProvider {

    /**
     * Contact data for phoneNumber, filled by initNoteData; buildNoteText dereferences it without
     * a null check, so initNoteData must have run first, which the constructor ensures.
     */
    ContactDetails details;
    Context context;
    String phoneNumber;
    Integer callType;
    SharedPreferences prefs;
    /**
     * Body of the last 200 response from the server-note URL; it starts empty, so buildNoteText
     * shows nothing for the server note until a response has arrived.
     */
    String serverNote = "";
    /**
     * Told when a non-empty server note has arrived; it is read when the response lands, so if
     * setListener has not been called by then nobody is notified.
     */
    ServerNoteCallback listener;

    public NoteProvider(Context context, String phoneNumber, Integer callType) {
        this.phoneNumber = phoneNumber;
        this.callType = callType;
        this.context = context;
        // Preferences must be loaded before fetchServerNote, which reads data_to_show, the server
        // URL and the token from them.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // phoneNumber and callType are set above because fetchServerNote fills them into the
        // URL.
        fetchServerNote();
        // Contact lookup runs synchronously on the constructing thread while the request started
        // above continues in the background.
        initNoteData();
    }

    /**
     * Removes the first HTCData element from a contact note, e.g. "<HTCData>x</HTCData>Call back"
     * becomes "Call back". The .*? does not cross line breaks, so a block spanning lines is left
     * in place. Returns null instead of an empty string when nothing else remains, and
     * buildNoteText maps that back to an empty note.
     */
    private static String stripHtcData(String note) {
        String processedNote = note.replaceFirst("<HTCData\\b[^>]*>(.*?)</HTCData>", "");
        if (processedNote.length() == 0) {
            return null;
        }
        return processedNote;
    }

    /**
     * Adds "<br />" so the next section starts on a new line. An empty string gets no break, so
     * the first section has no leading blank line, and text ending in "</p></font>" is returned
     * unchanged; note must not be null.
     */
    public static String appendLineBreak(String note) {
        String processedNote;
        if (note.length() > 0) {
            if(note.endsWith("</p></font>")) {
                processedNote = note;
            } else {
                processedNote = note + "<br />";
            }
        } else {
            processedNote = note;
        }
        return processedNote;
    }

    /**
     * Keeps only the text before the first match, e.g. "Call back---cut---private" with
     * "---cut---" gives "Call back". cutString goes to String.split and is therefore read as a
     * regular expression, so '.', '|' or '*' act as operators. A null or empty note or cut string
     * returns note untouched; a note that begins with the marker becomes empty.
     */
    private static String truncateAfter(String note, String cutString) {
        String processedNote;
        if (note != null && note.length() > 0 && cutString != null && cutString.length() > 0) {
            String[] cutList = note.split(cutString, -1);
            processedNote = cutList[0];
        } else {
            processedNote = note;
        }
        return processedNote;
    }

    /**
     * Cuts to the first maxLength characters, e.g. "abcdef" with 4 gives "abcd", and shorter text
     * passes through; note must be non-null.
     */
    private static String truncateTo(String note, Integer maxLength) {
        String processedNote;
        if (note.length() > maxLength) {
            processedNote = note.substring(0, maxLength);
        } else {
            processedNote = note;
        }
        return processedNote;
    }

    /**
     * Reparses a yyyy-MM-dd date and renders it in the device's default date style, e.g.
     * "1990-04-12" becomes "Apr 12, 1990" under a US English locale. On a ParseException the input
     * is returned as it was, and null or empty input is returned directly. SimpleDateFormat is
     * lenient by default, so month 13 rolls into January of the next year instead of failing.
     */
    public static String formatDate(String date) {
        if (date != null && date.length() > 0) {
            DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd");
            String formatted = date;

            try {
                Date newDate = originalFormat.parse(date);
                Calendar cal = Calendar.getInstance();
                cal.setTime(newDate);
                DateFormat defaultDateFormat = DateFormat.getDateInstance();
                formatted = defaultDateFormat.format(cal.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return formatted;
        }
        return date;
    }

    /**
     * Plain-text form of buildFontSpan: markdown is fixed to false, so the text is always
     * HTML-escaped before wrapping.
     */
    public static String wrapInFont(String note, Boolean escapeNote, String fontSize, Integer fontColor) {
        return buildFontSpan(note, escapeNote, fontSize, fontColor, false);
    }

    /**
     * Wraps one item as "<csize size=N><font color='#RRGGBB' size=N>...</font></csize>". Escaping
     * depends only on the markdown flag: plain text goes through TextUtils.htmlEncode so
     * characters such as < and & display literally, while markdown input is already HTML and is
     * inserted as is.
     */
    public static String buildFontSpan(String note, Boolean escapeNote, String fontSize, Integer fontColor, Boolean markdown) {
        String finalString;
        String checkedNote = note;
        if (!markdown) {
            checkedNote = TextUtils.htmlEncode(note);
        }

        // Masking with 0xFFFFFF drops the alpha byte so the colour is always six hex digits, e.g.
        // the default white 0xFFFFFFFF gives "#FFFFFF" and 0x80FF0000 gives "#FF0000".
        String onlyRGB = String.format("#%06X", 0xFFFFFF & fontColor);
        onlyRGB = "'" + onlyRGB + "'";
        if (checkedNote != null) {
            // Newlines become <br /> only after escaping, so these tags are not themselves
            // escaped; Html.fromHtml would otherwise treat the newlines as plain whitespace and
            // lose the breaks.
            checkedNote = checkedNote.replace("\n", "<br />");
        }
        // csize is not a tag Html.fromHtml handles, so it is passed to the SizeTagHandler supplied
        // in buildNoteText; the same size is also put on the font tag.
        finalString = "<csize size=" + fontSize + "><font color=" + onlyRGB
                + " size=" + fontSize + ">"
                + checkedNote + "</font></csize>";
        return finalString;
    }

    /**
     * Appends one item after a line break and skips it entirely when contactData is null or empty,
     * so no blank line appears for a missing value. Example: appending "Alice" to "" gives just
     * Alice's span; appending "Acme" to that adds "<br />" and then Acme's span.
     */
    public static String appendSection(String note, String contactData, Boolean escapeNote, String fontSize, Integer fontColor) {
        String processedNote;
        if (contactData != null && contactData.length() > 0) {
            processedNote = appendLineBreak(note) + wrapInFont(contactData, escapeNote, fontSize, fontColor);
        } else {
            processedNote = note;
        }
        return processedNote;
    }

    /**
     * In markdown mode the span is appended without a preceding <br />, leaving separation to the
     * HTML that txtmark produced, and an empty item is skipped. Otherwise it behaves exactly like
     * appendSection.
     */
    public static String appendSectionMarkup(String note, String contactData, Boolean escapeNote, String fontSize, Integer fontColor, Boolean markdown) {
        String processedNote = note;
        if (markdown) {
            if (contactData != null && contactData.length() > 0) {
                processedNote += buildFontSpan(contactData, escapeNote, fontSize, fontColor, true);
            }
        } else {
            processedNote = appendSection(note, contactData, escapeNote, fontSize, fontColor);
        }
        return processedNote;
    }

    /**
     * Sets one AlignmentSpan for "left" (ALIGN_NORMAL), "right" (ALIGN_OPPOSITE) or "center"; any
     * other value returns the text without a span, and a null alignment throws. The span runs from
     * 0 to length-1, which is a valid non-empty range only for text longer than one character, the
     * case buildNoteText checks before calling.
     */
    public static Spannable applyAlignment(String alignment, Spannable spanned) {
        if (alignment.equals("left")) {
            spanned.setSpan(
                    new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL),
                    0 /* start */, spanned.length() -1 /* end */,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (alignment.equals("right")) {
            spanned.setSpan(
                    new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE),
                    0 /* start */, spanned.length() -1 /* end */,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (alignment.equals("center")) {
            spanned.setSpan(
                    new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                    0 /* start */, spanned.length() -1 /* end */,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spanned;
    }

    /**
     * Parses a size preference and returns fallback for null or any non-integer text; "16" gives
     * 16, while "16sp" or " 16" give fallback because parseInt neither trims nor ignores suffixes.
     */
    int parseSizeOr(String value, int fallback) {
        if (value == null) return fallback;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    public ContactDetails getNoteData() {
        return details;
    }

    /**
     * Rebuilds the text from current preferences and data on every call, so calling it again after
     * onNoteReady includes the server note. Returns an empty Spannable rather than null when
     * nothing is selected or every selected item is empty.
     */
    public Spannable buildNoteText() {

        // prefs is set in the constructor; this reload only covers the case where it has been
        // cleared since then.
        if(prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // White is the fallback for the base colour and, through it, for every item.
        final int defaultColorFont = Color.parseColor("#FFFFFF");

        // Different font color for each data item
        int nfontcolorPref = prefs.getInt("nfontcolorPref", defaultColorFont);

        Boolean prefFormatNumber = prefs.getBoolean("prefFormatNumber", false);

        int nfontcolorNotePref,
                nfontcolorInAppNotePref,
                nfontcolorCompanyPref,
                nfontcolorTitlePref,
                nfontcolorBirthdayPref,
                nfontcolorGroupPref,
                nfontcolorCalendarPref,
                nfontcolorNamePref,
                nfontcolorLastCallPref,
                nfontcolorNumberTypePref,
                nfontcolorCallTypePref,
                nfontcolorAddressPref,
                nfontcolorEmailPref,
                nfontcolorWebsitePref,
                nfontcolorNumberPref,
                nfontcolorNicknamePref,
                nfontcolorLocationPref,
                nfontcolorCarrierPref,
                nfontcolorRelationPref,
                nfontcolorLastCallHistoryTimePref,
                nfontcolorServerNotePref,
                nfontcolorTagsPref;

        // With custom colours on, each item reads its own key and falls back to the base colour
        // when that key is missing; otherwise every item uses the base colour.
        if(prefs.getBoolean("fontcolorCustomPref", false)) {
            nfontcolorNotePref = prefs.getInt("nfontcolorNotePref", nfontcolorPref);
            nfontcolorInAppNotePref = prefs.getInt("nfontcolorInAppNotePref", nfontcolorPref);
            nfontcolorCompanyPref = prefs.getInt("nfontcolorCompanyPref", nfontcolorPref);
            nfontcolorTitlePref = prefs.getInt("nfontcolorTitlePref", nfontcolorPref);
            nfontcolorBirthdayPref = prefs.getInt("nfontcolorBirthdayPref", nfontcolorPref);
            nfontcolorGroupPref = prefs.getInt("nfontcolorGroupPref", nfontcolorPref);
            nfontcolorCalendarPref = prefs.getInt("nfontcolorCalendarPref", nfontcolorPref);
            nfontcolorNamePref = prefs.getInt("nfontcolorNamePref", nfontcolorPref);
            nfontcolorLastCallPref = prefs.getInt("nfontcolorLastCallPref", nfontcolorPref);
            nfontcolorNumberTypePref = prefs.getInt("nfontcolorNumberTypePref", nfontcolorPref);
            nfontcolorCallTypePref = prefs.getInt("nfontcolorCallTypePref", nfontcolorPref);
            nfontcolorAddressPref = prefs.getInt("nfontcolorAddressPref", nfontcolorPref);
            nfontcolorEmailPref = prefs.getInt("nfontcolorEmailPref", nfontcolorPref);
            nfontcolorWebsitePref = prefs.getInt("nfontcolorWebsitePref", nfontcolorPref);
            nfontcolorNumberPref = prefs.getInt("nfontcolorNumberPref", nfontcolorPref);
            nfontcolorNicknamePref = prefs.getInt("nfontcolorNicknamePref", nfontcolorPref);
            nfontcolorLocationPref = prefs.getInt("nfontcolorLocationPref", nfontcolorPref);
            nfontcolorCarrierPref = prefs.getInt("nfontcolorCarrierPref", nfontcolorPref);
            nfontcolorRelationPref = prefs.getInt("nfontcolorRelationPref", nfontcolorPref);
            nfontcolorLastCallHistoryTimePref = prefs.getInt("nfontcolorLastCallHistoryTimePref", nfontcolorPref);
            nfontcolorServerNotePref = prefs.getInt("nfontcolorServerNotePref", nfontcolorPref);
            nfontcolorTagsPref = prefs.getInt("nfontcolorTagsPref", nfontcolorPref);
        } else {
            nfontcolorNotePref = nfontcolorPref;
            nfontcolorInAppNotePref = nfontcolorPref;
            nfontcolorCompanyPref = nfontcolorPref;
            nfontcolorTitlePref = nfontcolorPref;
            nfontcolorBirthdayPref = nfontcolorPref;
            nfontcolorGroupPref = nfontcolorPref;
            nfontcolorCalendarPref = nfontcolorPref;
            nfontcolorNamePref = nfontcolorPref;
            nfontcolorLastCallPref = nfontcolorPref;
            nfontcolorNumberTypePref = nfontcolorPref;
            nfontcolorCallTypePref = nfontcolorPref;
            nfontcolorAddressPref = nfontcolorPref;
            nfontcolorEmailPref = nfontcolorPref;
            nfontcolorWebsitePref = nfontcolorPref;
            nfontcolorNumberPref = nfontcolorPref;
            nfontcolorNicknamePref = nfontcolorPref;
            nfontcolorLocationPref = nfontcolorPref;
            nfontcolorCarrierPref = nfontcolorPref;
            nfontcolorRelationPref = nfontcolorPref;
            nfontcolorLastCallHistoryTimePref = nfontcolorPref;
            nfontcolorServerNotePref = nfontcolorPref;
            nfontcolorTagsPref = nfontcolorPref;
        }

        Integer fontsize;

        // The catch covers prefs.getString throwing when fontsizePref was stored as a non-string
        // type; an unparseable string is already mapped to 14 by parseSizeOr.
        try {
            fontsize = parseSizeOr(prefs.getString("fontsizePref","14"), 14);
        } catch (Exception e) {
            e.printStackTrace();
            fontsize = 14;
        }

        Boolean fontSizeCustom = prefs.getBoolean("fontsizeCustomPref", false);

        Integer fontsizeNote,
                fontsizeInAppNote,
                fontsizeCompany,
                fontsizeTitle,
                fontsizeBirthday,
                fontsizeGroup,
                fontsizeCalendar,
                fontsizeName,
                fontsizeLastCall,
                fontsizeNumberType,
                fontsizeCallType,
                fontsizeAddress,
                fontsizeEmail,
                fontsizeWebsite,
                fontsizeNumber,
                fontsizeNickname,
                fontsizeLocation,
                fontsizeCarrier,
                fontsizeRelation,
                fontsizeLastCallHistory,
                fontsizeServerNote,
                fontsizeTags;
        // Markdown affects only the contact note and the in-app note; every other item stays
        // escaped plain text.
        Boolean prefMarkdown = prefs.getBoolean("prefMarkdown", false);
        // Per-item keys default to the string "14" when missing, so the global size is used only
        // for stored values that are not integers. Example: global size 18, custom sizes on and
        // fontsizeNotePref unset gives the note 14, not 18.
        if(fontSizeCustom) {
            fontsizeNote = parseSizeOr(prefs.getString("fontsizeNotePref","14"), fontsize);
            fontsizeInAppNote = parseSizeOr(prefs.getString("fontsizeInAppNotePref","14"), fontsize);
            fontsizeCompany = parseSizeOr(prefs.getString("fontsizeCompanyPref","14"), fontsize);
            fontsizeTitle = parseSizeOr(prefs.getString("fontsizeTitlePref","14"), fontsize);
            fontsizeBirthday = parseSizeOr(prefs.getString("fontsizeBirthdayPref","14"), fontsize);
            fontsizeGroup = parseSizeOr(prefs.getString("fontsizeGroupPref","14"), fontsize);
            fontsizeCalendar = parseSizeOr(prefs.getString("fontsizeCalendarPref","14"), fontsize);
            fontsizeName = parseSizeOr(prefs.getString("fontsizeNamePref","14"), fontsize);
            fontsizeLastCall = parseSizeOr(prefs.getString("fontsizeLastCallPref","14"), fontsize);
            fontsizeNumberType = parseSizeOr(prefs.getString("fontsizeNumberTypePref","14"), fontsize);
            fontsizeCallType = parseSizeOr(prefs.getString("fontsizeCallTypePref","14"), fontsize);
            fontsizeAddress = parseSizeOr(prefs.getString("fontsizeAddressPref","14"), fontsize);
            fontsizeEmail = parseSizeOr(prefs.getString("fontsizeEmailPref","14"), fontsize);
            fontsizeWebsite = parseSizeOr(prefs.getString("fontsizeWebsitePref","14"), fontsize);
            fontsizeNumber = parseSizeOr(prefs.getString("fontsizeNumberPref","14"), fontsize);
            fontsizeNickname = parseSizeOr(prefs.getString("fontsizeNicknamePref","14"), fontsize);
            fontsizeLocation = parseSizeOr(prefs.getString("fontsizeLocationPref","14"), fontsize);
            fontsizeCarrier = parseSizeOr(prefs.getString("fontsizeCarrierPref","14"), fontsize);
            fontsizeRelation = parseSizeOr(prefs.getString("fontsizeRelationPref","14"), fontsize);
            fontsizeLastCallHistory = parseSizeOr(prefs.getString("fontsizeLastCallHistoryPref","14"), fontsize);
            fontsizeServerNote = parseSizeOr(prefs.getString("fontsizeServerNotePref","14"), fontsize);
            fontsizeTags = parseSizeOr(prefs.getString("fontsizeTagsPref","14"), fontsize);
        } else {
            fontsizeNote = fontsize;
            fontsizeInAppNote = fontsize;
            fontsizeCompany = fontsize;
            fontsizeTitle = fontsize;
            fontsizeBirthday = fontsize;
            fontsizeGroup = fontsize;
            fontsizeCalendar = fontsize;
            fontsizeName = fontsize;
            fontsizeLastCall = fontsize;
            fontsizeNumberType = fontsize;
            fontsizeCallType = fontsize;
            fontsizeAddress = fontsize;
            fontsizeEmail = fontsize;
            fontsizeWebsite = fontsize;
            fontsizeNumber = fontsize;
            fontsizeNickname = fontsize;
            fontsizeLocation = fontsize;
            fontsizeCarrier = fontsize;
            fontsizeRelation = fontsize;
            fontsizeLastCallHistory = fontsize;
            fontsizeServerNote = fontsize;
            fontsizeTags = fontsize;
        }

        // Tokens stored in data_to_show; their order in that preference is the order in which
        // items appear in the output.
        final String TAG_NOTE = "[!!note!!]";
        final String TAG_IN_APP_NOTE = "[!!inappnote!!]";
        final String TAG_BIRTHDAY = "[!!birthday!!]";
        final String TAG_GROUP = "[!!group!!]";
        final String TAG_COMPANY = "[!!company!!]";
        final String TAG_TITLE = "[!!title!!]";
        final String TAG_CALENDAR = "[!!calendar!!]";
        final String TAG_NAME = "[!!name!!]";
        final String TAG_LASTCALLTIME = "[!!lastcalltime!!]";
        final String TAG_NUMBERTYPE = "[!!numbertype!!]";
        final String TAG_CALLTYPE = "[!!calltype!!]";
        final String TAG_ADDRESS = "[!!address!!]";
        final String TAG_EMAIL = "[!!email!!]";
        final String TAG_WEBSITE = "[!!website!!]";
        final String TAG_NUMBER = "[!!number!!]";
        final String TAG_NICKNAME = "[!!nickname!!]";
        final String TAG_LOCATION = "[!!location!!]";
        final String TAG_CARRIER = "[!!carrier!!]";
        final String TAG_RELATION = "[!!relation!!]";
        final String TAG_LASTHISTORYCALLTIME = "[!!lasthistorycalltime!!]";
        final String TAG_SERVERNOTE = "[!!servernote!!]";
        final String TAG_TAGS = "[!!tags!!]";

        // data_to_show holds the chosen tokens joined by this separator; fetchServerNote repeats
        // these literals, and both must match for the preference to be read the same way.
        final String LIST_SEPARATOR = "OV=#=VO";
        final String DEFAULT_DATA_TO_SHOW = TAG_NOTE + LIST_SEPARATOR + TAG_IN_APP_NOTE;

        String data_to_show = prefs.getString("data_to_show", DEFAULT_DATA_TO_SHOW);

        // If the stored preference is empty, split yields a single empty element, which the check
        // before the build loop treats as nothing to show; entries that match no token are
        // ignored.
        String[] splitDataToShow = data_to_show.split(LIST_SEPARATOR);
        ArrayList<String> dataToShow = new ArrayList<>(Arrays.asList(splitDataToShow));

        Boolean cutNotePref = prefs.getBoolean("cutNotePref", false);
        // NumberUtils.toInt yields 300 for a missing or non-numeric value; this limit applies to
        // both notes, and cutOtherValuePref applies to every other item.
        Integer cutNoteValuePref = NumberUtils.toInt(prefs.getString("cutNoteValuePref", "300"), 300);

        Boolean cutOtherPref = prefs.getBoolean("cutOtherPref", false);
        Integer cutOtherValuePref = NumberUtils.toInt(prefs.getString("cutOtherValuePref", "300"), 300);
        Boolean cutAfterStringPref = prefs.getBoolean("cutAfterStringPref", false);
        // Marker applied by truncateAfter to both notes when cutAfterStringPref is on; it is read
        // as a regular expression.
        String cutStringPref = prefs.getString("cutStringPref", "---cut---");

        String note = "";
        String inAppNote = "";
        String calendar = "";
        String name = "";
        String lastCallTime = "";
        String numberType = "";
        String callType = "";
        String address = "";
        String email = "";
        String website = "";
        String number = "";
        String nickname = "";
        String location = "";
        String carrier = "";
        String relation = "";
        String lastHistoryCallTime = "";
        String serverNote = "";
        String birthday = "";
        String group = "";
        String company;
        String title;
        String tags = "";

        // Contact note order: strip the HTCData block, cut at the marker, then limit the length; a
        // null from the contact or from stripHtcData ends up as an empty string.
        if (dataToShow.contains(TAG_NOTE)) {
            note = details.getNote();
            if (note != null && note.length() > 0) {
                note = stripHtcData(note);
                if(cutAfterStringPref) {
                    note = truncateAfter(note, cutStringPref);
                }
            }
            if (cutNotePref) {
                if (note != null && note.length() > 0) {
                    note = truncateTo(note, cutNoteValuePref);
                }
            }
            if (note == null || note.length() <= 0) {
                note = "";
            }
        }

        // Here the length limit runs before the marker cut, so a marker lying beyond the first
        // cutNoteValuePref characters has already been removed and has no effect.
        if (dataToShow.contains(TAG_IN_APP_NOTE)) {
            inAppNote = details.getInAppNote();
            if (cutNotePref) {
                if (inAppNote != null && inAppNote.length() > 0) {
                    inAppNote = truncateTo(inAppNote, cutNoteValuePref);
                }
            }
            if (inAppNote == null || inAppNote.length() <= 0) {
                inAppNote = "";
            } else {
                if (cutAfterStringPref) {
                    inAppNote = truncateAfter(inAppNote, cutStringPref);
                }
            }
        }

        // Each remaining item follows the same pattern: read the value, map null to empty, then
        // cap its length when cutOtherPref is on.
        if (dataToShow.contains(TAG_CALENDAR)) {
            calendar = orEmpty(CalendarHelper.getEvents(context, details));
            if (cutOtherPref) {
                if (calendar != null && calendar.length() > 0) {
                    calendar = truncateTo(calendar, cutOtherValuePref);
                }
            }
        }

        if (dataToShow.contains(TAG_NAME)) {
            name = orEmpty(details.getName());
            if (cutOtherPref) {
                if (name != null && name.length() > 0) {
                    name = truncateTo(name, cutOtherValuePref);
                }
            }
        }

        if (dataToShow.contains(TAG_LASTCALLTIME)) {
            lastCallTime = orEmpty(details.getLastCallTime());
            if (cutOtherPref) {
                if (lastCallTime != null && lastCallTime.length() > 0) {
                    lastCallTime = truncateTo(lastCallTime, cutOtherValuePref);
                }
            }
        }

        if (dataToShow.contains(TAG_CALLTYPE)) {
            callType = orEmpty(details.getCallType());
            if (cutOtherPref) {
                if (callType != null && callType.length() > 0) {
                    callType = truncateTo(callType, cutOtherValuePref);
                }
            }
        }

        if (dataToShow.contains(TAG_NUMBERTYPE)) {
            numberType = orEmpty(details.getNumberType());
            if (cutOtherPref) {
                if (numberType != null && numberType.length() > 0) {
                    numberType = truncateTo(numberType, cutOtherValuePref);
                }
            }
        }

        if (dataToShow.contains(TAG_ADDRESS)) {
            address = orEmpty(details.getAddress());
            if (cutOtherPref) {
                if (address != null && address.length() > 0) {
                    address = truncateTo(address, cutOtherValuePref);
                }
            }
        }

        if (dataToShow.contains(TAG_EMAIL)) {
            email = orEmpty(details.getEmail());
            if (cutOtherPref) {
                if (email != null && email.length() > 0) {
                    email = truncateTo(email, cutOtherValuePref);
                }
            }
        }

        if (dataToShow.contains(TAG_WEBSITE)) {
            website = orEmpty(details.getWebsite());
            if (cutOtherPref) {
                if (website != null && website.length() > 0) {
                    website = truncateTo(website, cutOtherValuePref);
                }
            }
        }

        if (dataToShow.contains(TAG_NUMBER)) {
            // Uses the number passed to the constructor rather than a value from details.
            number = orEmpty(phoneNumber);
            // libphonenumber parses with the device locale's country as the default region and
            // prints the international form, e.g. "6502530000" under a US locale becomes "+1
            // 650-253-0000"; a number it cannot parse is shown as given.
            if(prefFormatNumber) {
                try {
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    number = phoneUtil.format(phoneUtil.parse(number, Locale.getDefault().getCountry()),
                            PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                } catch (Exception ignored) {
                    // Not a valid number
                }
            }
            if (cutOtherPref) {
                if (number != null && number.length() > 0) {
                    number = truncateTo(number, cutOtherValuePref);
                }
            }
        }

        if (dataToShow.contains(TAG_NICKNAME)) {
            nickname = orEmpty(details.getNickname());
            if (cutOtherPref) {
                if (nickname != null && nickname.length() > 0) {
                    nickname = truncateTo(nickname, cutOtherValuePref);
                }
            }
        }

        if (dataToShow.contains(TAG_LOCATION)) {
            location = orEmpty(details.getLocation());
            if (cutOtherPref) {
                if (location != null && location.length() > 0) {
                    location = truncateTo(location, cutOtherValuePref);
                }
            }
        }

        if (dataToShow.contains(TAG_CARRIER)) {
            carrier = orEmpty(details.getCarrier());
            if (cutOtherPref) {
                if (carrier != null && carrier.length() > 0) {
                    carrier = truncateTo(carrier, cutOtherValuePref);
                }
            }
        }

        if (dataToShow.contains(TAG_RELATION)) {
            relation = orEmpty(details.getRelation());
            if (cutOtherPref) {
                if (relation != null && relation.length() > 0) {
                    relation = truncateTo(relation, cutOtherValuePref);
                }
            }
        }

        if (dataToShow.contains(TAG_LASTHISTORYCALLTIME)) {
            lastHistoryCallTime = orEmpty(details.getLastHistoryCallTime());
            if (cutOtherPref) {
                if (lastHistoryCallTime != null && lastHistoryCallTime.length() > 0) {
                    lastHistoryCallTime = truncateTo(lastHistoryCallTime, cutOtherValuePref);
                }
            }
        }

        if (dataToShow.contains(TAG_SERVERNOTE)) {
            // Reads the field filled by the asynchronous fetch, so this stays empty until a 200
            // response has been stored.
            serverNote = orEmpty(this.serverNote);
            if (cutOtherPref) {
                if (serverNote != null && serverNote.length() > 0) {
                    serverNote = truncateTo(serverNote, cutOtherValuePref);
                }
            }
        }

        if (dataToShow.contains(TAG_BIRTHDAY)) {
            // The birthday goes through formatDate, so a value that is not yyyy-MM-dd is shown
            // unchanged.
            birthday = orEmpty(formatDate(details.getBirthday()));
            if (cutOtherPref) {
                if (birthday != null && birthday.length() > 0) {
                    birthday = truncateTo(birthday, cutOtherValuePref);
                }
            }
        }

        if (dataToShow.contains(TAG_GROUP)) {
            group = orEmpty(details.getGroup());
            if (cutOtherPref) {
                if (group != null && group.length() > 0) {
                    group = truncateTo(group, cutOtherValuePref);
                }
            }
        }

        // Company and title are loaded together when either token is selected, but each is shown
        // only where its own token appears in the loop below.
        if (dataToShow.contains(TAG_COMPANY)
                || dataToShow.contains(TAG_TITLE)) {
            company = orEmpty(details.getCompany());
            title = orEmpty(details.getTitle());
            if (cutOtherPref) {
                if (company != null && company.length() > 0) {
                    company = truncateTo(company, cutOtherValuePref);
                }
                if (title != null && title.length() > 0) {
                    title = truncateTo(title, cutOtherValuePref);
                }
            }

        } else {
            company = "";
            title = "";
        }

        if (dataToShow.contains(TAG_TAGS)) {
            tags = orEmpty(details.getTags());
            if (cutOtherPref) {
                if (tags != null && tags.length() > 0) {
                    tags = truncateTo(tags, cutOtherValuePref);
                }
            }
        }

        Spannable spannable = null;

        // Tokens are handled in their stored order, and a token listed twice adds its item twice.
        if (!dataToShow.get(0).equals("")) {
            String str = "";
            for (String s : dataToShow) {
                if (s.equals(TAG_NOTE)) {
                    if (prefMarkdown) {
                        // txtmark turns the note into HTML; trim drops surrounding whitespace so
                        // buildFontSpan's newline replacement adds no stray <br /> at either end.
                        note = Processor.process(note).trim();
                        str = appendSectionMarkup(str, note, fontSizeCustom, fontsizeNote.toString(), nfontcolorNotePref, true);
                    } else {
                        str = appendSection(str, note, fontSizeCustom, fontsizeNote.toString(), nfontcolorNotePref);
                    }
                }
                if (s.equals(TAG_IN_APP_NOTE)) {
                    if (prefMarkdown) {
                        inAppNote = Processor.process(inAppNote).trim();
                        str = appendSectionMarkup(str, inAppNote, fontSizeCustom, fontsizeInAppNote.toString(), nfontcolorInAppNotePref, true);
                    } else {
                        str = appendSection(str, inAppNote, fontSizeCustom, fontsizeInAppNote.toString(), nfontcolorInAppNotePref);
                    }
                }
                if (s.equals(TAG_COMPANY)) {
                    str = appendSection(str, company, fontSizeCustom, fontsizeCompany.toString(), nfontcolorCompanyPref);
                }
                if (s.equals(TAG_TITLE)) {
                    str = appendSection(str, title, fontSizeCustom, fontsizeTitle.toString(), nfontcolorTitlePref);
                }
                if (s.equals(TAG_BIRTHDAY)) {
                    str = appendSection(str, birthday, fontSizeCustom, fontsizeBirthday.toString(), nfontcolorBirthdayPref);
                }
                if (s.equals(TAG_GROUP)) {
                    str = appendSection(str, group, fontSizeCustom, fontsizeGroup.toString(), nfontcolorGroupPref);
                }
                if (s.equals(TAG_CALENDAR)) {
                    str = appendSection(str, calendar, fontSizeCustom, fontsizeCalendar.toString(), nfontcolorCalendarPref);
                }
                if (s.equals(TAG_NAME)) {
                    str = appendSection(str, name, fontSizeCustom, fontsizeName.toString(), nfontcolorNamePref);
                }
                if (s.equals(TAG_LASTCALLTIME)) {
                    str = appendSection(str, lastCallTime, fontSizeCustom, fontsizeLastCall.toString(), nfontcolorLastCallPref);
                }
                if (s.equals(TAG_CALLTYPE)) {
                    str = appendSection(str, callType, fontSizeCustom, fontsizeCallType.toString(), nfontcolorCallTypePref);
                }
                if (s.equals(TAG_NUMBERTYPE)) {
                    str = appendSection(str, numberType, fontSizeCustom, fontsizeNumberType.toString(), nfontcolorNumberTypePref);
                }
                if (s.equals(TAG_ADDRESS)) {
                    str = appendSection(str, address, fontSizeCustom, fontsizeAddress.toString(), nfontcolorAddressPref);
                }
                if (s.equals(TAG_EMAIL)) {
                    str = appendSection(str, email, fontSizeCustom, fontsizeEmail.toString(), nfontcolorEmailPref);
                }
                if (s.equals(TAG_WEBSITE)) {
                    str = appendSection(str, website, fontSizeCustom, fontsizeWebsite.toString(), nfontcolorWebsitePref);
                }
                if (s.equals(TAG_NUMBER)) {
                    str = appendSection(str, number, fontSizeCustom, fontsizeNumber.toString(), nfontcolorNumberPref);
                }
                if (s.equals(TAG_NICKNAME)) {
                    str = appendSection(str, nickname, fontSizeCustom, fontsizeNickname.toString(), nfontcolorNicknamePref);
                }
                if (s.equals(TAG_LOCATION)) {
                    str = appendSection(str, location, fontSizeCustom, fontsizeLocation.toString(), nfontcolorLocationPref);
                }
                if (s.equals(TAG_CARRIER)) {
                    str = appendSection(str, carrier, fontSizeCustom, fontsizeCarrier.toString(), nfontcolorCarrierPref);
                }
                if (s.equals(TAG_RELATION)) {
                    str = appendSection(str, relation, fontSizeCustom, fontsizeRelation.toString(), nfontcolorRelationPref);
                }
                if (s.equals(TAG_LASTHISTORYCALLTIME)) {
                    str = appendSection(str, lastHistoryCallTime, fontSizeCustom, fontsizeLastCallHistory.toString(), nfontcolorLastCallHistoryTimePref);
                }
                if (s.equals(TAG_SERVERNOTE)) {
                    str = appendSection(str, serverNote, fontSizeCustom, fontsizeServerNote.toString(), nfontcolorServerNotePref);
                }
                if (s.equals(TAG_TAGS)) {
                    str = appendSection(str, tags, fontSizeCustom, fontsizeTags.toString(), nfontcolorTagsPref);
                }
            }

            // The zero-width joiner becomes a single invisible character in the Spanned, so the
            // length > 1 test below means at least one real character was produced.
            String result = "&zwj;" + str;
            // SizeTagHandler receives the csize tags written by buildFontSpan.
            Spanned spanned = Html.fromHtml(result, null, new SizeTagHandler());
            spannable = new SpannableString(spanned);
        }
        // Text holding only the joiner is replaced by an empty Spannable, which also keeps
        // applyAlignment's 0..length-1 range non-empty.
        if (spannable != null && !spannable.equals("") && !TextUtils.isEmpty(spannable) && !spannable.equals("null") && spannable.length() > 1) {
            // textAlignment defaults to left; an unrecognised value leaves the text without an
            // alignment span.
            String alignment = prefs.getString("textAlignment", "left");
            return applyAlignment(alignment, spannable);
        } else {
            Spannable spanned = new SpannableString("");
            return spanned;
        }
    }

    public void setListener(ServerNoteCallback listener) {
        this.listener = listener;
    }

    /**
     * Loads contact data for the stored number and call type; buildNoteText depends on it, and
     * calling this again replaces details with a fresh lookup.
     */
    public void initNoteData() {
        details = ContactHelper.buildContactDetails(context, phoneNumber, callType);
    }

    /**
     * Maps null to empty so every item can be length-tested and concatenated safely into the HTML.
     */
    public static String orEmpty(String value) {
        return value != null ? value : "";
    }

    /**
     * onNoteReady runs on OkHttp's callback thread rather than the main thread, so implementations
     * that touch views have to post to the UI thread themselves.
     */
    interface ServerNoteCallback {
        void onNoteReady();
    }

    /**
     * Starts a background GET of the configured URL only when the servernote token is selected and
     * server_note_url is non-empty; otherwise nothing is sent. It returns at once, always with
     * true, and the result arrives later through onResponse.
     */
    boolean fetchServerNote() {

        final String TAG_SERVERNOTE = "[!!servernote!!]";
        // Must match the literals in buildNoteText so both methods read the same preference
        // identically.
        final String LIST_SEPARATOR = "OV=#=VO";
        final String DEFAULT_DATA_TO_SHOW = "[!!note!!]" + LIST_SEPARATOR + "[!!inappnote!!]";

        String data_to_show = prefs.getString("data_to_show", DEFAULT_DATA_TO_SHOW);
        String[] splitDataToShow = data_to_show.split(LIST_SEPARATOR);
        ArrayList<String> dataToShow = new ArrayList<>(Arrays.asList(splitDataToShow));

        if (dataToShow.contains(TAG_SERVERNOTE)) {
            // A new OkHttpClient is created for each fetch.
            final OkHttpClient client = new OkHttpClient();
            String url = prefs.getString("server_note_url", "");
            // The token is sent as "Bearer " followed by its value even when it is empty.
            String token = prefs.getString("server_access_token", "");
            if (!url.isEmpty()) {
                String filledUrl = fillUrlPlaceholders(url);

                try {
                    // Request.Builder.url throws IllegalArgumentException for a malformed URL; the
                    // catch below records it to Crashlytics so the constructor does not fail.
                    Request request = new Request.Builder()
                            .url(filledUrl)
                            .header("Authorization", "Bearer " + token)
                            .build();

                    Call call = client.newCall(request);

                    call.enqueue(new Callback() {

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The field is replaced only when code() returns 200; otherwise it keeps
                            // its previous value.
                            if (response.code() == 200) {
                                // string() reads the whole body and closes it, so only the non-200
                                // branch closes the response explicitly.
                                serverNote = response.body().string();
                            } else response.close();
                            // A 200 with an empty body, or an error code with no earlier note,
                            // notifies nobody.
                            if (listener != null && !serverNote.isEmpty()) {
                                listener.onNoteReady();
                            }
                        }

                        @Override
                        public void onFailure(Call call, IOException e) {
                            // Network failures are only logged; serverNote keeps its value and the
                            // listener is not called.
                            FirebaseCrashlytics.getInstance().log("I/CNP-FlowNoteData: Data get fail: " + e.getLocalizedMessage());
                        }
                    });
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Replaces every "[phonenumber]" with the form-encoded number and every "[type]" with the call
     * type's integer value, leaving a placeholder in place when its value is null. Example:
     * "...?n=[phonenumber]&t=[type]" with "+15550100" and type 1 gives "...?n=%2B15550100&t=1".
     */
    String fillUrlPlaceholders(String url) {
        if (url != null && phoneNumber != null) {
            try {
                url = url.replace("[phonenumber]", URLEncoder.encode(phoneNumber, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (url != null && callType != null) {
            url = url.replace("[type]", callType.toString());
        }
        return url;
    }

}
