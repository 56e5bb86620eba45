package com.cybevex.callnotespro;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.fragment.app.Fragment;

import dagger.hilt.android.internal.managers.f_2;

public abstract class CallNotesFragmentBase extends Fragment implements dd.b_2 {
    private ContextWrapper componentContext;
    private boolean contextChecked;
    private final Object componentLock = new Object();
    private volatile f_2 componentManager;
    private boolean injected = false;

    CallNotesFragmentBase() {
    }

    /**
     * Wraps only once; later calls keep the first wrapper.
     */
    private void initContext() {
        if (this.componentContext == null) {
            this.componentContext = f_2.b(super.P(), this);
            this.contextChecked = yc.a_2.a(super.P());
        }

    }

    @Override
    public Context P() {
        // Returns null only when the superclass has no context and contextChecked is false;
        // otherwise returns the wrapper.
        if (super.P() == null && !this.contextChecked) {
            return null;
        } else {
            this.initContext();
            return this.componentContext;
        }
    }

    @Override
    public void R0(Activity activity) {
        super.R0(activity);
        ContextWrapper currentContext = this.componentContext;
        // The condition holds on the first attach, or when f_2.d of the existing wrapper is this
        // same activity.
        dd.c_2.c(currentContext == null || f_2.d(currentContext) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        this.initContext();
        // R0 and S0 both call inject; the injected flag makes the second call a no-op.
        this.inject();
    }

    @Override
    public void S0(Context context) {
        super.S0(context);
        this.initContext();
        this.inject();
    }

    @Override
    public LayoutInflater e1(Bundle savedInstanceState) {
        LayoutInflater inflater = super.e1(savedInstanceState);
        return LayoutInflater.from(f_2.c(inflater, this));
    }

    @Override
    public final Object l() {
        return this.getComponentManager().l();
    }

    @Override
    public androidx.lifecycle.h0_2.b_2 n() {
        return bd.a_2.b(this, super.n());
    }

    public final f_2 getComponentManager() {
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

    protected f_2 createComponentManager() {
        return new f_2(this);
    }

    protected void inject() {
        if (!this.injected) {
            // The flag is set before injecting, so a repeated call cannot inject twice; requires
            // an InAppNotesFragment.
            this.injected = true;
            ((FragmentInjector)this.l()).injectInAppNotesFragment((InAppNotesFragment) dd.d_2.a(this));
        }

    }
}
