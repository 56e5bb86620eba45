/*
 * Wraps a boolean Compose state as a callback that flips its value on each call.
 */
package com.cybevex.callnotespro.ui

import androidx.compose.runtime.MutableState

/** Inverts the given boolean state. */
private class ToggleFlagAction(private val flag: MutableState<Boolean>) : () -> Unit {
    override fun invoke() = toggle()
    private fun toggle() { flag.value = !flag.value }
}
