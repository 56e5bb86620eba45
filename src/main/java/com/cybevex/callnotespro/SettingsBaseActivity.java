package com.cybevex.callnotespro;

import com.cybevex.callnotespro.ui.UiActivityInjector;

/**
 * Abstract base with no members; subclasses must implement every listed interface.
 */
public abstract class SettingsBaseActivity implements MainActivityInjector, SettingsActivityHandler, UiActivityInjector, xc.a_2,
    bd.a_2.a_3, dagger.hilt.android.internal.managers.f_2.a_2, dd.a_2 {

}
