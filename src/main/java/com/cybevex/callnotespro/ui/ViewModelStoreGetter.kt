/*
 * Adapts a ComponentActivity into a function that returns its ViewModelStore, looked up on each
 * call.
 */
package com.cybevex.callnotespro.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * Returns activity's ViewModelStore instance.
 */
class ViewModelStoreGetter(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
