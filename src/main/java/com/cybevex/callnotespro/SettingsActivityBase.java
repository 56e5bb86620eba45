package com.cybevex.callnotespro;

import android.content.Context;

import dagger.hilt.android.internal.managers.a_2;

public abstract class SettingsActivityBase extends f.b_2 implements dd.b_2 {
    private final Object componentLock = new Object();
    private volatile a_2 componentManager;
    private boolean injected = false;

    SettingsActivityBase() {
        // Injection is deferred to the listener callback rather than run in the constructor.
        this.registerContextListener();
    }

    private void registerContextListener() {
        this.J(new c.b_2() {
            @Override
            public void a(Context context) {
                SettingsActivityBase.this.inject();
            }
        });
    }

    public final a_2 getComponentManager() {
        // Double-checked locking: volatile publishes a fully built manager, the lock keeps it to
        // one instance.
        if (this.componentManager == null) {
            synchronized(this.componentLock) {
                if (this.componentManager == null) {
                    this.componentManager = this.createComponentManager();
                }
            }
        }

        return this.componentManager;
    }

    protected a_2 createComponentManager() {
        return new a_2(this);
    }

    protected void inject() {
        // Runs at most once per instance; requires this to be a SettingsActivity.
        if (!this.injected) {
            this.injected = true;
            ((SettingsActivityHandler)this.l()).applySettings((SettingsActivity) dd.d_2.a(this));
        }

    }

    @Override
    public final Object l() {
        return this.getComponentManager().l();
    }


    @Override
    public androidx.lifecycle.h0_2.b_2 n() {
        return bd.a_2.a(this, super.n());
    }
}
