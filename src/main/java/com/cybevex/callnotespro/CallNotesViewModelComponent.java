/*
 * Abstract Hilt view-model component type that also exposes the entry point used by view model
 * factories.
 */
package com.cybevex.callnotespro;

public abstract class CallNotesViewModelComponent implements dagger.hilt.android.components.ViewModelComponent,
        dagger.hilt.android.internal.lifecycle.HiltViewModelFactory.ViewModelFactoriesEntryPoint,
        dagger.hilt.internal.GeneratedComponent
{

}
