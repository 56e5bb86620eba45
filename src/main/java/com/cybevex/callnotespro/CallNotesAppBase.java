package com.cybevex.callnotespro;

import android.app.Application;

public abstract class CallNotesAppBase extends Application implements dd.b_2 {
    private final dagger.hilt.android.internal.managers.d_2 componentManager =
            new dagger.hilt.android.internal.managers.d_2(
                    new dagger.hilt.android.internal.managers.e_2() {
                        @Override
                        public Object get() {
                            // The builder runs only inside get(), with this application passed as
                            // context.
                            return DaggerCallNotesComponent.builder()
                                    .contextModule(new cd.a_2(CallNotesAppBase.this))
                                    .build();
                        }
                    });

    public final dagger.hilt.android.internal.managers.d_2 getComponentManager() {
        return componentManager;
    }

    @Override
    public final Object l() {
        return getComponentManager().l();
    }

    @Override
    public void onCreate() {
        ((CallNotesAppInjector) l()).injectCallNotesApp( (CallNotesApp) dd.d_2.a(this) );
        super.onCreate();
    }
}
