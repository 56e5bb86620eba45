package com.cybevex.callnotespro;

/**
 * Abstract with no members; everything comes from the listed interfaces.
 */
public abstract class CallNotesAppComponent implements
        CallNotesAppInjector,
        dagger.hilt.android.flags.FragmentGetContextFix.FragmentGetContextFixEntryPoint,
        dagger.hilt.android.internal.managers.ActivityRetainedComponentManager.ActivityRetainedComponentBuilderEntryPoint,
        dagger.hilt.internal.GeneratedComponent
{

}
