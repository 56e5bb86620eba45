/*
 * Hilt fragment component joining the app's FragmentInjector with Hilt's fragment component and
 * default view-model factory entry point.
 */
package com.cybevex.callnotespro;

public abstract class CallNotesFragmentComponent implements FragmentInjector, dagger.hilt.android.components.FragmentComponent,
    dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.FragmentEntryPoint,
    dagger.hilt.internal.GeneratedComponent {
}
