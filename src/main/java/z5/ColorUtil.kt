package z5

/**
 * Colour conversions.
 */
object ColorUtil {
    /** 0xRRGGBB from components 0 to 1. */
    fun rgbToColor(r: Float, g: Float, b: Float): Int {
        // Clamped to 0..1 and then rounded: 0.5 gives 128 (127.5 + 0.5), 1 gives 255.
        fun channel(c: Float) = (c.coerceIn(0f, 1f) * 255f + 0.5f).toInt()
        return (channel(r) shl 16) or (channel(g) shl 8) or channel(b)
    }
}
