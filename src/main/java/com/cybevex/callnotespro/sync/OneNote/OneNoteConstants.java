package com.cybevex.callnotespro.sync.OneNote;

import java.util.Arrays;

public class OneNoteConstants {
    /**
     * What the app asks the Microsoft account sign-in for: sign-in, staying signed in, and writing
     * to OneNote.
     */
    public static final Iterable<String> scopes = Arrays.asList("wl.signin", "wl.offline_access", "office.onenote_update");
}
