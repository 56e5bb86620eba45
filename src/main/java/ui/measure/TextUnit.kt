/*
 * Wraps a Long that names a text unit; toString matches it against the three companion constants
 * and prints Invalid for any other value.
 */
package ui.measure

@JvmInline
value class TextUnit constructor(val packedValue: Long) {

    override fun toString(): String {
        return when (this) {
            unspecified -> "Unspecified"
            sp -> "Sp"
            em -> "Em"
            else -> "Invalid"
        }
    }

    companion object {
        val unspecified: TextUnit = TextUnit(0x0L)
        val sp: TextUnit = TextUnit(0x100000000L)
        val em: TextUnit = TextUnit(0x200000000L)
    }
}
