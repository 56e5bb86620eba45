/*
 * Holds a 2-D velocity in one Long as two Float bit patterns, x in the high half and y in the low
 * half. plus and minus work per component and return a new Velocity; for example (1, 2) minus
 * (0.5, 3) gives (0.5, -1).
 */
package ui.measure

@JvmInline
value class Velocity constructor(val packedValue: Long) {

    // x component, stored in the upper 32 bits
    val dx: Float
        get() = Float.fromBits(
            (packedValue shr 32).toInt()
        )

    // y component, stored in the lower 32 bits
    val dy: Float
        get() = Float.fromBits(
            (packedValue and 0xffffffffL).toInt()
        )

    fun minus(other: Velocity): Velocity {
        val x1 = dx
        val y1 = dy
        val x2 = other.dx
        val y2 = other.dy
        return Velocity(x1 - x2, y1 - y2)
    }

    fun plus(other: Velocity): Velocity {
        val x1 = dx
        val y1 = dy
        val x2 = other.dx
        val y2 = other.dy
        return Velocity(x1 + x2, y1 + y2)
    }

    override fun toString(): String {
        return "($dx, $dy) px/sec"
    }

    companion object {
        val zero: Velocity = Velocity(0f, 0f)
    }
}
