/*
 * Base activity that injects SettingsActivity, such as its repository, once through a lazily
 * created Hilt activity component. Injection is triggered by a context-available listener
 * registered at construction, and the injected flag prevents a second run. A Hilt-aware factory
 * supplies view models.
 */
package com.cybevex.callnotespro;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

public abstract class SettingsActivityBase extends AppCompatActivity implements GeneratedComponentManager<Object> {
    private final Object componentLock = new Object();
    private volatile ActivityComponentManager componentManager;
    private boolean injected = false;

    SettingsActivityBase() {
        this.registerContextListener();
    }

    private void registerContextListener() {
        // Because the listener is registered at construction, injection happens during onCreate
        // rather than later in the lifecycle.
        this.addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                SettingsActivityBase.this.inject();
            }
        });
    }

    public final ActivityComponentManager getComponentManager() {
        // The lock is taken only while the manager is still null, so later calls return the
        // volatile field without synchronizing.
        if (this.componentManager == null) {
            synchronized(this.componentLock) {
                if (this.componentManager == null) {
                    this.componentManager = this.createComponentManager();
                }
            }
        }

        return this.componentManager;
    }

    protected ActivityComponentManager createComponentManager() {
        return new ActivityComponentManager(this);
    }

    protected void inject() {
        // The flag is set first, so a failing injectSettings call is not repeated. The cast
        // requires the instance to be a SettingsActivity.
        if (!this.injected) {
            this.injected = true;
            ((SettingsActivityInjector)this.generatedComponent()).injectSettings((SettingsActivity) UnsafeCasts.unsafeCast(this));
        }

    }

    @Override
    public final Object generatedComponent() {
        return this.getComponentManager().generatedComponent();
    }


    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
    }
}
