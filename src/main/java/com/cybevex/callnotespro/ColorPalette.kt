/*
 * Maps objects to colors from a fixed list. A non-null object always gets the entry picked by its
 * hash code, so equal hash codes share a color, while null gets a random entry. Instances come
 * only from create, and the companion's init builds the shared defaultPalette.
 */
package com.cybevex.callnotespro

import java.util.Random

class ColorPalette private constructor(private val colors: List<Int>) {
    /** create a color palette with your custom colors  */
    companion object Factory {
        /** default material color palette  */
        lateinit var defaultPalette: ColorPalette

        init {
            val colors = listOf(
                    -957596,
                    -686759,
                    -416706,
                    -1784274,
                    -9977996,
                    -10902850,
                    -14642227,
                    -5414233,
                    -8366207
            )
            Factory.create(colors)
            val color_rainbows = listOf(
                    -1739917,
                    -1023342,
                    -4560696,
                    -6982195,
                    -8812853,
                    -10177034,
                    -11549705,
                    -11677471,
                    -11684180,
                    -8271996,
                    -5319295,
                    -30107,
                    -2825897,
                    -10929,
                    -18611,
                    -6190977,
                    -7297874
            )
            // defaultPalette holds 17 colors and is set here, when the companion is first loaded.
            defaultPalette = Factory.create(color_rainbows)
        }

        fun create(colors: List<Int>): ColorPalette {
            return ColorPalette(colors)
        }
    }

    // returns a color for the object based on its hash code
    fun colorFor(o: Any?): Int {
        return if (o != null) {
            // Example with defaultPalette: a hash code of -20 becomes 20, and 20 % 17 gives index
            // 3.
            colors.get(Math.abs(o.hashCode()) % colors.size)
        } else randomColor()
    }

    // getting a random color.
    private val random = Random(System.currentTimeMillis())
    /**
     * The generator is seeded from the clock when the palette is built, so colors picked for null
     * differ between runs.
     */
    private fun randomColor(): Int {
        return colors.get(random.nextInt(colors.size))
    }
}
