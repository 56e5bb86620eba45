package com.cybevex.callnotespro;

/**
 * Called once per activity instance from SettingsActivityBase.inject().
 */
public interface SettingsActivityInjector {
    void injectSettings(SettingsActivity activity);
}
