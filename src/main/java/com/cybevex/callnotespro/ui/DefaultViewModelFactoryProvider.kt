/*
 * Adapts a ComponentActivity into a function that returns its default ViewModel factory, so
 * callers obtain the factory at call time.
 */
package com.cybevex.callnotespro.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * Returns activity's default ViewModelProvider.Factory instance.
 */
class DefaultViewModelFactoryProvider(private val activity: ComponentActivity) :
    () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
