/*
 * Hilt activity-retained component for the app, exposing the activity component builder and the
 * retained-lifecycle entry point to state that outlives configuration changes.
 */
package com.cybevex.callnotespro;

public abstract class CallNotesActivityRetainedComponent implements dagger.hilt.android.components.ActivityRetainedComponent,
    dagger.hilt.android.internal.managers.ActivityComponentManager.ActivityComponentBuilderEntryPoint,
    dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
    dagger.hilt.internal.GeneratedComponent {
}
