/*
 * Maps each note color constant to a lowercase string, which its value property keeps.
 */
package com.cybevex.callnotespro.ui

/**
 * Available note colors.
 */
enum class NoteColor(val value: String) {
    Default(""),
    Blue("blue"),
    Green("green"),
    Pink("pink"),
    Purple("purple"),
    Red("red"),
    Yellow("yellow"),
    Gray("gray")
}
