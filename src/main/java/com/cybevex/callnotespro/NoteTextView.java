package com.cybevex.callnotespro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The note text of the in-call window (layout incall_dialog, id noteText), which InCallNoteOverlay
 * fills, scrolls and links.
 */
public class NoteTextView extends TextView {

    public NoteTextView(Context context) {
        super(context);
    }

    public NoteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
