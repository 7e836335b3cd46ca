package math

/**
 * A colour: red, green, blue and alpha, each 0..1.
 */
class Color2(val r: Float, val g: Float, val b: Float, val a: Float) {
    /** The components by index: r, g, b, a. */
    operator fun get(index: Int): Float = when (index) {
        // Any index other than 0 to 2 returns alpha, with no range check.
        0 -> r
        1 -> g
        2 -> b
        else -> a
    }
    /** r, g, b, a. */
    fun toArray(): FloatArray = floatArrayOf(r, g, b, a)

    /**
     * A new array is made on each call.
     */
    fun rgba(): FloatArray = toArray()
}
