/*
 * Wraps setShowDialog so close() can be passed as a method reference.
 */
package com.cybevex.callnotespro.ui

class CloseDialogAction(private val setShowDialog: (Boolean) -> Unit) {
    fun close() {
        setShowDialog(false)
    }
}
