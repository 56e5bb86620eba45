/*
 * Base fragment that wires a Hilt fragment component into the Android fragment lifecycle. On
 * attach it wraps the host context once in a component-aware ContextWrapper and injects the
 * fragment a single time. getContext and the layout inflater hand out that wrapper in place of the
 * raw context. The component manager is created lazily and thread-safely, and view models go
 * through a Hilt-aware factory. A subclass that overrides inject or createComponentManager takes
 * over these steps.
 */
package com.cybevex.callnotespro;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.Preconditions;
import dagger.hilt.internal.UnsafeCasts;

public abstract class CallNotesFragmentBase extends Fragment implements GeneratedComponentManager<Object> {
    /**
     * Created once in initContext and kept after detach; getContext returns it instead of the raw
     * context.
     */
    private ContextWrapper componentContext;
    /**
     * Holds whether the fragment getContext fix is disabled. While it is false, getContext returns
     * null once the fragment has no host context.
     */
    private boolean contextChecked;
    private final Object componentLock = new Object();
    /**
     * Volatile so the unlocked null check in getComponentManager sees a fully built manager
     * published by another thread.
     */
    private volatile FragmentComponentManager componentManager;
    /**
     * Guards inject so the component's inject call happens at most once per instance, even though
     * both onAttach overloads call it.
     */
    private boolean injected = false;

    CallNotesFragmentBase() {
    }

    /**
     * The wrapper and the flag are computed only when no wrapper exists yet, so a later attach
     * keeps the first wrapper.
     */
    private void initContext() {
        if (this.componentContext == null) {
            this.componentContext = FragmentComponentManager.createContextWrapper(super.getContext(), this);
            this.contextChecked = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }

    }

    @Override
    public Context getContext() {
        // Example: with the fix enabled (contextChecked false) and no host attached yet, this
        // returns null. If the fix is disabled, the saved wrapper is returned even after detach.
        if (super.getContext() == null && !this.contextChecked) {
            return null;
        } else {
            this.initContext();
            return this.componentContext;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The condition holds on the first attach, or when findActivity of the existing wrapper is this
        // same activity.
        Preconditions.checkState(this.componentContext == null || FragmentComponentManager.findActivity(this.componentContext) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        this.initContext();
        // Both onAttach calls run inject; the injected flag makes the second call a no-op.
        this.inject();
    }

    @Override
    public void onAttach(Context context) {
        // The wrapper is built on this path too, so a caller that only reaches the Context
        // overload still injects with a wrapped context.
        super.onAttach(context);
        this.initContext();
        this.inject();
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
        // Wrapping the inflater gives views inflated by this fragment a context tied to the
        // fragment component.
        return LayoutInflater.from(FragmentComponentManager.createContextWrapper(inflater, this));
    }

    @Override
    public final Object generatedComponent() {
        return this.getComponentManager().generatedComponent();
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    public final FragmentComponentManager getComponentManager() {
        // Double-checked locking. The first check skips the lock once a manager exists, and the
        // second check stops two racing threads from each creating one.
        if (this.componentManager == null) {
            synchronized(this.componentLock) {
                if (this.componentManager == null) {
                    this.componentManager = this.createComponentManager();
                }
            }
        }

        return this.componentManager;
    }

    protected FragmentComponentManager createComponentManager() {
        return new FragmentComponentManager(this);
    }

    protected void inject() {
        // The flag is set before the inject call, so if that call throws, later attach calls will
        // not retry it.
        if (!this.injected) {
            this.injected = true;
            ((FragmentInjector)this.generatedComponent()).inject(UnsafeCasts.unsafeCast(this));
        }

    }
}
