/*
 * Wraps a ComponentActivity as a zero-argument function that yields the activity's default
 * ViewModel factory, read afresh on each call.
 */
package com.cybevex.callnotespro.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * Returns activity's default ViewModelProvider.Factory instance.
 */
class DefaultViewModelFactoryGetter(private val activity: ComponentActivity) :
    () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
