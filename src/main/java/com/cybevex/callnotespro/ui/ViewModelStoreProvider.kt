/*
 * Exposes an activity's ViewModelStore as a zero-argument function that reads the store each time
 * it is called.
 */
package com.cybevex.callnotespro.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * Returns activity's ViewModelStore instance.
 */
class ViewModelStoreProvider(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
