/*
 * Hilt activity component for the app: an abstract class joining the main, settings and UI
 * activity injectors with Hilt's activity component, view-model factory and fragment-builder entry
 * points.
 */
package com.cybevex.callnotespro;

import com.cybevex.callnotespro.ui.UiActivityInjector;

public abstract class CallNotesActivityComponent implements MainActivityInjector, SettingsActivityInjector, UiActivityInjector,
    dagger.hilt.android.components.ActivityComponent,
    dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.ActivityEntryPoint,
    dagger.hilt.android.internal.managers.FragmentComponentManager.FragmentComponentBuilderEntryPoint,
    dagger.hilt.internal.GeneratedComponent {

}
