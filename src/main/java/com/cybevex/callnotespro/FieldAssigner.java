package com.cybevex.callnotespro;

import app.notes.NoteTagRepository;

/**
 * Stores the repository in the fragment's repository field; nothing else is set.
 */
public final class FieldAssigner {
    public static void injectRepository(InAppNotesFragment instance, NoteTagRepository repository) {
        instance.mRepository = repository;
    }
}
