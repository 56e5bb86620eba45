/*
 * Gives the application a Hilt component that is built once, on first request, from an
 * application-context module wrapping this instance. onCreate asks for that component and injects
 * the app through CallNotesAppInjector, so the component exists before anything else runs.
 */
package com.cybevex.callnotespro;

import android.app.Application;

public abstract class CallNotesAppBase extends Application implements dagger.hilt.internal.GeneratedComponentManager<Object> {
    private final dagger.hilt.android.internal.managers.ApplicationComponentManager componentManager =
            new dagger.hilt.android.internal.managers.ApplicationComponentManager(
                    new dagger.hilt.android.internal.managers.ComponentSupplier() {
                        @Override
                        public Object get() {
                            return DaggerCallNotesComponent.builder()
                                    .appModule(new dagger.hilt.android.internal.modules.ApplicationContextModule(CallNotesAppBase.this))
                                    .build();
                        }
                    });

    public final dagger.hilt.android.internal.managers.ApplicationComponentManager getComponentManager() {
        return componentManager;
    }

    @Override
    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }

    @Override
    public void onCreate() {
        ((CallNotesAppInjector) generatedComponent()).injectCallNotesApp(dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
        super.onCreate();
    }
}
