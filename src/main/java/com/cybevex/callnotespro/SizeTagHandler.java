/*
 * Lets Html parsing handle a custom csize tag by applying an AbsoluteSizeSpan in dip to the text
 * between the opening and closing tags. On the opening tag it reads the tag attributes from the
 * XML reader through reflection and drops a zero-length marker span at the current end of the
 * output. On the closing tag it finds the latest marker, removes it, and spans the enclosed text
 * with the same size. The attributes map is shared state between the two calls.
 */
package com.cybevex.callnotespro;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.xml.sax.XMLReader;

public class SizeTagHandler implements Html.TagHandler {

    static String LOG_TAG = "CallNotes-FontTagHandler2";
    /**
     * we will use a HashMap to store the attributes of the tag
     */
    final HashMap<String,String> attributes = new HashMap<String,String>();

    /**
     * searching through a Editable text to find out
     * our needed tag
     * @param text Editable text
     * @param kind Class kind
     * @return the last span of that kind marked with SPAN_MARK_MARK, or null
     */
    private Object findSpan(Editable text, Class kind)
    {
        // Spans are searched across the whole text, not just a recent region, so markers from
        // earlier unclosed tags are also candidates.
        Object[] spans = text.getSpans(0, text.length(), kind );

        if ( spans.length == 0 ) {
            return null;
        }

        // Scanning from the end returns the marker nearest the end of the getSpans array. Example:
        // with two open markers A and then B, B is matched first when its tag closes.
        for( int i = spans.length; i > 0; i-- ) {
            // Only an exact SPAN_MARK_MARK flag counts, so finished size spans set with flags 0
            // are skipped.
            if( text.getSpanFlags( spans[i-1] ) == Spannable.SPAN_MARK_MARK ) {
                return spans[i-1];
            }
        }

        return null;
    }

    private void readAttributes(final XMLReader xmlReader)
    {
        try {
            // These field names belong to the parser behind the XMLReader; if any is missing, the
            // exception is logged and the map keeps its earlier entries.
            Field elementField = xmlReader.getClass().getDeclaredField( "theNewElement" );
            elementField.setAccessible( true );
            Object element = elementField.get( xmlReader );
            Field attsField = element.getClass().getDeclaredField( "theAtts" );
            attsField.setAccessible( true );
            Object atts = attsField.get( element );
            Field dataField = atts.getClass().getDeclaredField( "data" );
            dataField.setAccessible( true );
            String[] data = (String[]) dataField.get( atts );
            Field lengthField = atts.getClass().getDeclaredField( "length" );
            lengthField.setAccessible( true );
            int length = (Integer) lengthField.get( atts );

            // every attribute occupies five slots in data: local name at +1, value at +4
            for ( int i = 0; i < length; i++ ) {
                attributes.put( data[i * 5 + 1], data[i * 5 + 4] );
            }
        } catch (Exception e) {
            // Failures are logged at debug level only; the caller then sees no size entry, or a
            // stale one.
            Log.d( LOG_TAG, "Exception: " + e );
        }
    }


    @Override
    public void handleTag(final boolean opening, final String tag, final Editable output, final XMLReader xmlReader) {
        if(tag.equalsIgnoreCase("csize")) {
            // The map is cleared only on the opening tag, so the size read then stays available on
            // the closing tag unless readAttributes replaces it.
            if (opening) attributes.clear();
            readAttributes(xmlReader);
            String size = attributes.get("size");

            if( opening ) {
                // A size such as "18" gives an 18 dip span. A missing or non-numeric size makes
                // Integer.valueOf throw NumberFormatException, which is recorded, and no marker is
                // set.
                try {
                    output.setSpan(
                            new AbsoluteSizeSpan( Integer.valueOf(size), true ),
                            output.length(),
                            output.length(),
                            Spannable.SPAN_MARK_MARK );
                } catch (NumberFormatException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }else {
                Object obj = findSpan( output, AbsoluteSizeSpan.class);
                // The new span starts where the marker was placed and runs to the current end,
                // covering the text added between the two tags.
                int where = output.getSpanStart(obj);
                output.removeSpan(obj);

                // If the size fails to parse here, the marker has already been removed, so the
                // enclosed text ends up with no size span.
                try {
                    output.setSpan(
                            new AbsoluteSizeSpan( Integer.valueOf(size), true ),
                            where,
                            output.length(),
                            0 );
                } catch (NumberFormatException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }

    }

}
