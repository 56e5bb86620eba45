/*
 * Maps each NoteColor to a fixed Color, choosing a lighter shade when dark is true and a stronger
 * one otherwise.
 */
package com.cybevex.callnotespro.ui

import androidx.compose.ui.graphics.Color

fun NoteColor.toColor(dark: Boolean) = when (this) {
    NoteColor.Default -> if (dark) Color(0xFFFFFFFF) else Color(0xFF000000)
    NoteColor.Blue -> if (dark) Color(0xFF90CAF9) else Color(0xFF2196F3)
    NoteColor.Green -> if (dark) Color(0xFFA5D6A7) else Color(0xFF43A047)
    NoteColor.Pink -> if (dark) Color(0xFFF48FB1) else Color(0xFFE91E63)
    NoteColor.Purple -> if (dark) Color(0xFFBB86FC) else Color(0xFF6200EE)
    NoteColor.Red -> if (dark) Color(0xFFCF6679) else Color(0xFFB00020)
    // Gray ignores dark and uses one shade in both themes.
    NoteColor.Gray -> Color(0xFF9E9E9E)
    NoteColor.Yellow -> if (dark) Color(0xFFFFF59D) else Color(0xFFFFEB3B)
}
