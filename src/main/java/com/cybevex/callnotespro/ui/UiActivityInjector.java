package com.cybevex.callnotespro.ui;

/**
 * Lets the activity component inject the client editor; called once per editor instance from
 * ClientsEditorBase.inject().
 */
public interface UiActivityInjector {
    void injectEditor(ClientsEditor clientsEditor);
}
