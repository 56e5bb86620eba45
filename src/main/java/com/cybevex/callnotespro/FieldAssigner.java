package com.cybevex.callnotespro;

import app.notes.NoteTagRepository;

/**
 * Stores target in the fragment's repository field; nothing else is set.
 */
public final class FieldAssigner {
    public static void bindListener(InAppNotesFragment source, NoteTagRepository target) {
        source.mRepository = target;
    }
}
