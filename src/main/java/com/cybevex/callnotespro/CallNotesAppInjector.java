package com.cybevex.callnotespro;

public interface CallNotesAppInjector {
    /**
     * Called once from CallNotesAppBase.onCreate(), before the app's own start-up.
     */
    void injectCallNotesApp(CallNotesApp callNotesApp);
}
