package com.cybevex.callnotespro;

/**
 * One callback that receives the SettingsActivity instance to act on.
 */
public interface SettingsActivityHandler {
    void injectSettings(SettingsActivity activity);
}
