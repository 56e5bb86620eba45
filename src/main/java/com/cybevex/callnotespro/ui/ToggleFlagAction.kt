package com.cybevex.callnotespro.ui

import k0.o0_2

/** Inverts the given boolean state. */
private class ToggleFlagAction(private val flag: o0_2<Boolean>) : () -> Unit {
    override fun invoke() = toggle()
    /**
     * Reads the current value, then writes its negation, so two calls restore it.
     */
    private fun toggle() = ClientsEditor.writeFlag(flag, !ClientsEditor.readFlag(flag))
}
