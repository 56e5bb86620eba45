/*
 * Assigns the given repository to the editor's mRepository field; nothing else is set.
 */
package com.cybevex.callnotespro.ui;

import app.notes.NoteTagRepository;

/**
 * Sets the editor's injected fields.
 */
public final class ClientsEditorInjector {
    public static void inject(ClientsEditor clientsEditor, NoteTagRepository repository) {
        clientsEditor.mRepository = repository;
    }
}
