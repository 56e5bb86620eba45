/*
 * Writes the given NoteTagRepository straight into a SettingsActivity's mRepository field,
 * replacing any earlier value.
 */
package com.cybevex.callnotespro;

import app.notes.NoteTagRepository;

public final class SettingsActivityBinder {
    public static void injectRepository(SettingsActivity settingsActivity, NoteTagRepository repository) {
        settingsActivity.mRepository = repository;
    }
}
