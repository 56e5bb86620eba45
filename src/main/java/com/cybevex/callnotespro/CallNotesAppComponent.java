/*
 * Application-level Hilt component type that joins the app injector with entry points for fragment
 * context handling and for building activity-retained components.
 */
package com.cybevex.callnotespro;

public abstract class CallNotesAppComponent implements
        CallNotesAppInjector,
        dagger.hilt.android.flags.FragmentGetContextFix.FragmentGetContextFixEntryPoint,
        dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
        dagger.hilt.internal.GeneratedComponent
{

}
